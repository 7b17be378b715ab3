/*
 * Forwards a dialog's show callback, with the captured dialog, index, spinner and two text fields,
 * to CppShell.inputShown, so work that needs the dialog already shown runs there.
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
    public OpenInputShowListener(AlertDialog dialog, int index, Spinner spinner, EditText firstField, EditText secondField) {
        this.dialog = dialog;
        this.index = index;
        this.spinner = spinner;
        this.firstField = firstField;
        this.secondField = secondField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Passes the callback's own DialogInterface last, next to the stored dialog.
        CppShell.inputShown(this.dialog, this.index, this.spinner, this.firstField, this.secondField, dialogInterface);
    }
}
