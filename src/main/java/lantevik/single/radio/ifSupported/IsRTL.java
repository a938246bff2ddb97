package lantevik.single.radio.ifSupported;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import lantevik.single.radio.constant.Constant;

/**
 * Lays the screen out right to left when Constant.isRTL is set.
 */
public class IsRTL {

    public static void ifSupported(Activity mContext) {
        if (Constant.isRTL) {
            Window window = mContext.getWindow();
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
