/*
 * Builds a bottom-anchored input dialog with five controls: the body field, a style cycler, the
 * recipient field, and send and cancel buttons. The controls are laid out from a JSON design given
 * in authored units and rescaled to the host activity's width. Edits, submission and cancellation
 * are reported to CppShell under the caller's token, and the done callback receives the leftover
 * draft when the dialog closes. create checks the design before building any view. Its listeners
 * share state through single-element arrays.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileComposer {
    static Dialog create(Activity a, int token, String initial, String recipient, int max,
                         boolean receiver, boolean lockRecipient, String[] options, int selectedIndex,
                         String design, Consumer<String> done) {
        final JSONObject source;
        try {
            // Malformed JSON is rethrown as IllegalArgumentException, so callers see one exception
            // type for every design problem.
            source = new JSONObject(design);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid composer design", error);
        }
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final float authored = (float) source.optDouble("width");
        // Every scaled size divides by this authored width, so it must be positive.
        if (!(authored > 0f)) throw new IllegalArgumentException("Invalid composer width");
        JSONArray elements = source.optJSONArray("elements");
        // Exactly five elements are required because element i styles controls[i] in onMeasure.
        if (elements == null || elements.length() != 5) {
            throw new IllegalArgumentException("Invalid composer elements");
        }
        EditText body = new EditText(a);
        body.setSingleLine(true);
        body.setText(initial);
        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        body.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND);
        // A max of zero or less leaves the body length unlimited.
        if (max > 0) body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        EditText to = new EditText(a);
        to.setSingleLine(true);
        to.setText(recipient);
        to.setEnabled(!lockRecipient);
        to.setHint("Recipient");
        to.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        to.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        to.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
        Button style = new Button(a); Button send = new Button(a); Button cancel = new Button(a);
        View[] controls = {body, style, to, send, cancel};
        // Clamps the start index into the options. With no options, min gives -1 and max lifts it
        // to 0, and the style label is then empty. The array wrapper lets the lambdas update it.
        int[] selected = {Math.max(0, Math.min(selectedIndex, options.length - 1))};
        style.setText(options.length == 0 ? "" : options[selected[0]] + " ▾");
        send.setText("✓"); cancel.setText("×");
        // Cycles and wraps, so index 2 of three options goes to 0. The button is hidden below for
        // fewer than two options, so the modulo never sees zero.
        style.setOnClickListener(v -> {selected[0] = (selected[0] + 1) % options.length; style.setText(options[selected[0]] + " ▾");});
        // Controls are placed from the authored design, scaled to the measured width.
        FrameLayout content = new FrameLayout(a) { protected void onMeasure(int ws,int hs){
            // Example: an authored width of 400 measured at 1080 px gives a scale of 2.7. A rect x
            // of 10 then becomes a 27 px left margin, and font 16 becomes 43.2 px.
            float scale = MeasureSpec.getSize(ws) / authored;
            // The rect is read as left, top, width and height in authored units, in the same order
            // as controls.
            for (int i = 0; i < controls.length; i++) { JSONObject e = elements.optJSONObject(i); JSONArray r = e.optJSONArray("rect"); View v = controls[i];
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                p.leftMargin = Math.round((float) r.optDouble(0) * scale); p.topMargin = Math.round((float) r.optDouble(1) * scale);
                // Sizes are floored at 1 px, so a tiny rect never rounds to zero.
                p.width = Math.max(1, Math.round((float) r.optDouble(2) * scale)); p.height = Math.max(1, Math.round((float) r.optDouble(3) * scale)); v.setLayoutParams(p);
                // The cast holds because EditText and Button are both TextView subclasses. Text
                // colour defaults to white and font size to 16 authored units.
                TextView t = (TextView) v; t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) e.optDouble("font", 16) * scale); t.setTextColor(e.optInt("text", Color.WHITE));
                // The two text fields (indices 0 and 2) are start-aligned and the buttons are
                // centred.
                t.setGravity(Gravity.CENTER_VERTICAL | (i == 0 || i == 2 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
                // Only the text fields get scaled side padding. Clearing the minimum sizes keeps
                // the widgets' default minimums from overriding the scaled rects.
                v.setPadding(i == 0 || i == 2 ? Math.round(10 * scale) : 0, 0, 0, 0); v.setMinimumWidth(0); v.setMinimumHeight(0);
                // The stroke stays at least 1 px wide even when the scale is below 1.
                GradientDrawable d = new GradientDrawable(); d.setColor(e.optInt("fill")); d.setCornerRadius((float) e.optDouble("radius") * scale); d.setStroke(Math.max(1, Math.round(scale)), e.optInt("stroke")); v.setBackground(d);
            } super.onMeasure(ws, hs);}};
        // The 1x1 params are placeholders that onMeasure casts and overwrites on every pass.
        for (int i = 0; i < 5; ++i) content.addView(controls[i], new FrameLayout.LayoutParams(1, 1));
        style.setVisibility(options.length > 1 ? View.VISIBLE : View.GONE);
        to.setVisibility(receiver ? View.VISIBLE : View.GONE);
        // Blocks a second submit after success and tells the dismiss listener whether to report a
        // draft.
        final boolean[] accepted = {false};
        // A "0" line prefix in the error reply points at the recipient field.
        Runnable accept = () -> {if (accepted[0]) return;
            // The option index is sent as 0 when there are no options. A null reply means success.
            // Any other reply is an error: "0\nUnknown name" puts "Unknown name" on the recipient
            // field, while a reply without a newline goes whole onto the body.
            String r = CppShell.inputSubmit(token, options.length == 0 ? 0 : selected[0], to.getText().toString(), body.getText().toString());
            // Clears the reported draft before dismissing, so the dismiss listener, seeing
            // accepted, passes an empty string.
            if (r == null) {accepted[0] = true; CppShell.inputChanged(token, ""); dialog.dismiss();}
            else {int i = r.indexOf('\n'); boolean recipientError = i >= 0 && r.substring(0, i).equals("0"); (recipientError ? to : body)
                    .setError(i >= 0 ? r.substring(i + 1) : r);}};
        send.setOnClickListener(v -> accept.run());
        // Cancel leaves accepted false, so done still receives the current body text.
        cancel.setOnClickListener(v -> {CppShell.inputCancel(token); dialog.dismiss();});
        body.setOnEditorActionListener((v, actionId, event) -> {
            // Submits on the IME send action or on an Enter key-down. Returning true consumes the
            // event.
            boolean submit = actionId == EditorInfo.IME_ACTION_SEND || event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (submit) accept.run();
            return submit;
        });
        to.setOnEditorActionListener((v, actionId, event) -> {
            // The recipient's Next action moves focus straight to the body.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                body.requestFocus();
                return true;
            }
            return false;
        });
        body.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            // Each change forwards the whole current body text, not just the edit.
            public void onTextChanged(CharSequence s,int a,int b,int c){CppShell.inputChanged(token, s.toString());}
            public void afterTextChanged(Editable s){}});
        // Touches outside the dialog do not dismiss it.
        dialog.setContentView(content); dialog.setCanceledOnTouchOutside(false);
        // Passes an empty string after a successful submit, and otherwise whatever draft remains
        // in the body.
        dialog.setOnDismissListener(d -> done.accept(accepted[0] ? "" : body.getText().toString()));
        // Makes the window transparent and undimmed. Clearing FLAG_ALT_FOCUSABLE_IM keeps the soft
        // keyboard able to attach to the fields.
        Window w = dialog.getWindow(); w.setBackgroundDrawableResource(android.R.color.transparent); w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // NOT_TOUCH_MODAL lets touches outside the dialog reach the activity behind it.
        // ADJUST_RESIZE with ALWAYS_VISIBLE keeps the keyboard up with the bar resting above it.
        w.addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL); w.setGravity(Gravity.BOTTOM); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Matches the activity width and keeps the design's aspect ratio: a design height of 60
        // over a width of 400 gives 162 px at 1080 px. Focus goes to the recipient only when it is
        // shown, editable and empty; otherwise it goes to the body with the cursor at the end.
        dialog.setOnShowListener(d->{ int width = a.getWindow().getDecorView().getWidth(); w.setLayout(width, Math.round((float) source.optDouble("height") * width / authored));
            (receiver && !lockRecipient && recipient.isEmpty() ? to : body).requestFocus(); body.setSelection(body.length());});
        return dialog;
    }
}
