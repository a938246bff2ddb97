package lantevik.single.radio.ifSupported;

import android.app.Activity;
import android.view.WindowManager;

import lantevik.single.radio.constant.Constant;

/**
 * Blocks screenshots and screen recording of the screen when Constant.isScreenshot is set.
 */
public class IsScreenshot {

    public static void ifSupported(Activity mContext) {
        if (Constant.isScreenshot) {
            mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
