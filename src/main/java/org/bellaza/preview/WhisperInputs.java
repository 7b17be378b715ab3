/*
 * The two fields of a private-message composer. bind caps the recipient at 20 and the message at
 * 128 characters, makes the keyboard's send key on the message press the dialog's positive button
 * (so whatever click listener the caller set last runs), and with a fixed recipient disables that
 * field and puts the cursor in the message. checked reads a field through GameLog.checked and, when
 * the text is refused, marks the field with the reason before throwing, so the dialog stays open.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

final class WhisperInputs {
    private WhisperInputs() {}

    static void bind(AlertDialog dialog, EditText recipient, EditText message, boolean recipientFixed) {
        recipient.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        recipient.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        message.setImeOptions(EditorInfo.IME_ACTION_SEND);
        message.setOnEditorActionListener((view, action, event) -> {
            boolean send = action == EditorInfo.IME_ACTION_SEND || event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (send && positive != null) positive.performClick();
            return send;
        });
        recipient.setEnabled(!recipientFixed);
        (recipientFixed || recipient.getText().length() > 0 ? message : recipient).requestFocus();
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    static String checked(EditText field, int limit) throws IOException {
        try {
            return GameLog.checked(field.getText().toString(), limit);
        } catch (IOException refused) {
            field.setError(refused.getMessage());
            throw refused;
        }
    }
}
