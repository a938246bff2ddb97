/*
 * Builds a confirmation for stopping a sleep timer. The constructor makes the view and wires both
 * buttons, but nothing appears until showDialog is called, so an instance can be built ahead and
 * shown later. Stop dismisses the dialog and then calls the OnTimerCancelListener; cancel only
 * dismisses.
 */
package lantevik.single.radio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import lantevik.single.radio.R;

/**
 * Asks whether to stop the running sleep timer; the listener runs only when the user stops it.
 */
public class TimerCancelDialog {

    private final Dialog dialog;

    public TimerCancelDialog(Context context, OnTimerCancelListener listener) {
        dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_time_cancel);

        dialog.findViewById(R.id.tv_stop_timer).setOnClickListener(view -> {
            dialog.dismiss();
            // Runs after dismiss, so the listener acts with the dialog already closed; the
            // listener must not be null, since it is called unchecked.
            listener.onTimerCancel();
        });
        // Keeps the timer running
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(view -> dialog.dismiss());
    }

    public void showDialog() {
        Window window = dialog.getWindow();
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Sized after show(), as in ExitDialog, giving a full-width dialog as tall as its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public interface OnTimerCancelListener {
        void onTimerCancel();
    }
}
