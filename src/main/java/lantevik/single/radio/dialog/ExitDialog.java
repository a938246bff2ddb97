/*
 * Builds a full-width, untitled exit confirmation over an activity and shows it at once, so
 * creating an instance is the whole call.
 */
package lantevik.single.radio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import lantevik.single.radio.R;

/**
 * Asks before leaving the app; shows itself on creation. Exit finishes the activity, cancel only
 * closes the dialog.
 */
public class ExitDialog {

    private final Dialog dialog;

    public ExitDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.ThemeDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_exit);

        dialog.findViewById(R.id.tv_do_exit).setOnClickListener(view -> {
            // Dismissed before finish() so the dialog is closed while its activity's window still
            // exists.
            dialog.dismiss();
            activity.finish();
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(view -> dialog.dismiss());

        Window window = dialog.getWindow();
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Sized after show(), so the window is laid out full width and as tall as its content once
        // it is on screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
