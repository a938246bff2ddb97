/*
 * Checks, under Robolectric, that constructing ZallaNex on a live activity puts up a dialog that
 * blocks until the user leaves. The blocked helper confirms the dialog is on screen, and each test
 * then drives one way out: the close view with no saved keys, or the cancel view after two
 * differing values have been written to the preferences. The preferences must be written before
 * construction, because the constructor alone is expected to decide whether the dialog appears.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import androidx.lantevik.lk.R;
import app.zallanex.ZallaNex;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Fails unless the constructor by itself has shown the dialog. Comparing with ShadowDialog's
     * latest dialog ties licence.dialog to the one actually displayed, not to one that was only
     * created.
     */
    private static ZallaNex blocked(Activity activity) {
        ZallaNex licence = new ZallaNex(activity);
        assertNotNull(licence.dialog);
        assertSame(licence.dialog, ShadowDialog.getLatestDialog());
        assertTrue(licence.dialog.isShowing());
        assertNotNull(licence.dialog.findViewById(R.id.tv_cancel));
        return licence;
    }

    @Test
    public void missingKeysBlockUntilClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZallaNex licence = blocked(activity);

        // A back press and a touch outside the window (ACTION_OUTSIDE at -10, -10) must both leave
        // the dialog up and the activity running.
        licence.dialog.onBackPressed();
        long now = SystemClock.uptimeMillis();
        licence.dialog.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue("back and outside taps keep it", licence.dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The close view is expected to both dismiss the dialog and finish the host activity.
        licence.dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(licence.dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differingKeysBlockAndCancelFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so both values are stored before ZallaNex is constructed
        // below.
        activity.getSharedPreferences(activity.getString(R.string.envato_market), Context.MODE_PRIVATE)
                .edit().putString(activity.getString(R.string.apikey), "one")
                .putString(activity.getString(R.string.apikey_test), "other").commit();
        ZallaNex licence = blocked(activity);

        licence.dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(licence.dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
