/*
 * Decides on construction whether to block the given activity by comparing two strings kept in its
 * private preferences. When they are missing or differ, it shows a full-width dialog that back
 * presses and outside touches cannot dismiss. Both dialog controls close the dialog and finish the
 * activity.
 */
package app.zallanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.lantevik.lk.R;

public final class ZallaNex {

    public final Activity activity;
    public Dialog dialog;

    /**
     * Acts only while the dialog is showing, so a second tap after dismissal does not call finish
     * again.
     */
    private void onCloseClicked(View v) {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            activity.finish();
        }
    }

    private void onCancelClicked(View v) {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            activity.finish();
        }
    }

    public ZallaNex(Activity activity) {
        this.activity = activity;
        if (isApiKeyChanged()) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_bug);

            dialog.findViewById(R.id.iv_close).setOnClickListener(this::onCloseClicked);
            dialog.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClicked);
            // With both cancel paths disabled, the close and cancel views are the only exits.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_nemo;
            dialog.show();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    // True unless both stored keys are present and equal
    public final Boolean isApiKeyChanged() {
        boolean isApiKeyChanged = true;
        try {
            SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.envato_market), Context.MODE_PRIVATE);
            String apikey = pref.getString(activity.getString(R.string.apikey), "");
            String apikey_test = pref.getString(activity.getString(R.string.apikey_test), "");

            // Example: stored values "a" and "a" give false, "a" and "b" give true, and any empty
            // value keeps the default true.
            if(!apikey.isEmpty() && !apikey_test.isEmpty()){
                isApiKeyChanged = !apikey.equals(apikey_test);
            }
        }catch (Exception e){
            // Any failure, such as a missing string resource, is rethrown unchecked, so
            // construction fails instead of deciding.
            throw new RuntimeException(e);
        }
        return isApiKeyChanged;
    }
}
