/*
 * The Java side of the native host. An activity makes one shell, creates the native side through
 * loginCreate or worldCreate (the native side keeps the shell to call back) and copies the
 * returned handle into handle; 0 means there is no native side. The activities forward their
 * lifecycle as event codes (0 created, 1 start, 2 stop, 3 back, 5 trim, 6 pause, 7 resume, 9 world
 * created); the shell adds 8, one frame with the milliseconds since the previous one, sent on every
 * Choreographer frame between startFrames and stopFrames and once by syncNow, and 4, sent by
 * destroy, after which the handle is 0. rootInfo describes the drawing area as
 * {width, height, left, top, right, bottom} in pixels, the last four being the insets of system
 * bars and cutouts. The shell also opens the native side's text prompt (openInput) and holds the
 * clan image picker, whose activity results it hands on. Its natives live in openko_preview.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

final class CppShell {
    static {System.loadLibrary("openko_preview");}
    /** Logs non-move touches as the login activity dispatches them. */
    static final boolean DEBUG_TOUCH = false;
    private static final int DESTROY = 4, FRAME = 8;

    static native long loginCreate(CppShell shell, int[] root, float density, int touchSlop, int doubleTapTimeout);
    static native long worldCreate(CppShell shell, int[] root, float density, int touchSlop, int doubleTapTimeout);
    static native void event(long handle, int code, int value);
    static native void refresh(long handle, int[] root);
    static native void worldResult(long handle, boolean returned, String exit);
    static native void crashInit(String path, int versionCode, String versionName);
    static native void crashNote(String value);
    static native String crashTrace();
    static native void clanImageResult(int token, byte[] bytes, String error);
    static native void inputChanged(int token, String text);
    /** Returns null when the input is accepted, otherwise the error, "0\n" marking the first field. */
    static native String inputSubmit(int token, int option, String first, String second);
    static native void inputCancel(int token);

    long handle;
    private final Activity activity;
    /** The login root; the world screen (world true) has none and measures its window instead. */
    private final View root;
    private final boolean world;
    final ClanImagePicker clanImage;
    private boolean framing;
    private long lastFrame;
    private AlertDialog input;
    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override public void doFrame(long time) {
            if (!framing || handle == 0) return;
            step(lastFrame == 0 ? 0 : (time - lastFrame) / 1_000_000L);
            lastFrame = time;
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    /** Installs the crash report's hooks first, so they are in place before any native code runs. */
    CppShell(Activity activity, View root, boolean world) {
        CrashLog.init(activity);
        this.activity = activity;
        this.root = root;
        this.world = world;
        clanImage = new ClanImagePicker(this, activity);
    }

    int[] rootInfo() {
        View view = world || root == null ? activity.getWindow().peekDecorView() : root;
        int[] info = new int[6];
        if (view == null || view.getWidth() == 0) {
            info[0] = activity.getResources().getDisplayMetrics().widthPixels;
            info[1] = activity.getResources().getDisplayMetrics().heightPixels;
        } else {
            info[0] = view.getWidth();
            info[1] = view.getHeight();
        }
        WindowInsets insets = view == null ? null : view.getRootWindowInsets();
        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            info[2] = safe.left; info[3] = safe.top; info[4] = safe.right; info[5] = safe.bottom;
        }
        return info;
    }

    private void step(long millis) { if (handle != 0) event(handle, FRAME, (int) Math.min(millis, Integer.MAX_VALUE)); }

    /** Runs one frame now instead of waiting for the next vsync. */
    void syncNow() { step(0); }

    void startFrames() {
        if (framing || handle == 0) return;
        framing = true;
        lastFrame = 0;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    void stopFrames() {
        framing = false;
        Choreographer.getInstance().removeFrameCallback(frame);
    }

    boolean clanImageActivityResult(int request, int result, Intent data) { return clanImage.result(request, result, data); }

    /** Ends the native side once; later forwards see handle 0. */
    void destroy() {
        stopFrames();
        clanImage.destroy();
        if (input != null) input.dismiss();
        if (handle != 0) event(handle, DESTROY, 0);
        handle = 0;
    }

    /** Hides the system bars; a swipe shows them for a moment. */
    static void immersive(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController bars = activity.getWindow().getDecorView().getWindowInsetsController();
            if (bars == null) return;
            bars.hide(WindowInsets.Type.systemBars());
            bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    static int touchSlop(Context context) { return ViewConfiguration.get(context).getScaledTouchSlop(); }

    /**
     * Called by the native side: a prompt under token with a title, a choice among options
     * (none shown for fewer than two), a first field and, when second is not null, a second one.
     * OK is wired once the dialog is shown, so a refused input keeps it open; cancelling or
     * backing out reports inputCancel.
     */
    void openInput(int token, String title, String[] options, int selected, String first, String second) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            Spinner spinner = null;
            if (options != null && options.length > 1) {
                spinner = new Spinner(activity);
                spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, options));
                spinner.setSelection(Math.max(0, Math.min(selected, options.length - 1)));
                content.addView(spinner);
            }
            EditText firstField = new EditText(activity);
            firstField.setSingleLine(true);
            firstField.setText(first == null ? "" : first);
            content.addView(firstField);
            EditText secondField = null;
            if (second != null) {
                secondField = new EditText(activity);
                secondField.setText(second);
                content.addView(secondField);
            }
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(content)
                    .setPositiveButton("Tamam", null)
                    .setNegativeButton("İptal", (d, which) -> inputCancel(token))
                    .setOnCancelListener(d -> inputCancel(token)).create();
            dialog.setOnShowListener(new OpenInputShowListener(dialog, token, spinner, firstField, secondField));
            dialog.setOnDismissListener(d -> { if (input == d) input = null; });
            input = dialog;
            dialog.show();
        });
    }

    /**
     * The prompt's show work: OK submits the choice and both fields under token (index), closes
     * the dialog when the native side accepts and otherwise puts the error on the field it names;
     * the cursor goes to the end of the first field.
     */
    static void inputShown(AlertDialog dialog, int index, Spinner spinner, EditText firstField,
                           EditText secondField, DialogInterface shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String reply = inputSubmit(index, spinner == null ? 0 : spinner.getSelectedItemPosition(),
                    firstField.getText().toString(), secondField == null ? "" : secondField.getText().toString());
            if (reply == null) { shown.dismiss(); return; }
            int line = reply.indexOf('\n');
            EditText target = line >= 0 && reply.substring(0, line).equals("0") || secondField == null ? firstField : secondField;
            target.setError(line >= 0 ? reply.substring(line + 1) : reply);
            target.requestFocus();
        });
        firstField.requestFocus();
        firstField.setSelection(firstField.length());
    }
}
