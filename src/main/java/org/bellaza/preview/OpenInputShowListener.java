/*
 * Forwards a dialog's show callback, with the captured dialog, index, spinner and two text fields,
 * to CppShell._lambda$openInput$21, so work that needs the dialog already shown runs there.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

public final class OpenInputShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final int index;
    public final Spinner spinner;
    public final EditText firstField;
    public final EditText secondField;

    /**
     * Only stores references, and nothing runs until the dialog is shown.
     */
    public OpenInputShowListener(AlertDialog alertDialog, int i, Spinner spinner2, EditText editText, EditText editText2) {
        this.dialog = alertDialog;
        this.index = i;
        this.spinner = spinner2;
        this.firstField = editText;
        this.secondField = editText2;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Passes the callback's own DialogInterface last, next to the stored dialog.
        CppShell._lambda$openInput$21(this.dialog, this.index, this.spinner, this.firstField, this.secondField, dialogInterface);
    }
}
