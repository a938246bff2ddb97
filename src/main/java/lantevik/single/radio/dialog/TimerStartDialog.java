package lantevik.single.radio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import lantevik.single.radio.R;

/**
 * Picks the sleep timer's length in hours and minutes and hands it to the listener on start.
 */
public class TimerStartDialog {

    private final Dialog dialog;

    public TimerStartDialog(Context context, OnTimerSetListener listener) {
        dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_time_pickers);

        NumberPicker hours = dialog.findViewById(R.id.hours_picker);
        NumberPicker minutes = dialog.findViewById(R.id.minute_picker);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);

        dialog.findViewById(R.id.tv_start_timer).setOnClickListener(view -> {
            // A timer of 0 h 0 m would stop the radio at once, so the dialog stays open
            if (hours.getValue() == 0 && minutes.getValue() == 0) {
                return;
            }
            dialog.dismiss();
            listener.onTimerSet(hours.getValue(), minutes.getValue());
        });
        dialog.findViewById(R.id.tv_cancel_timer).setOnClickListener(view -> dialog.dismiss());
    }

    public void showDialog() {
        Window window = dialog.getWindow();
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public interface OnTimerSetListener {
        void onTimerSet(int hourOfDay, int minute);
    }
}
