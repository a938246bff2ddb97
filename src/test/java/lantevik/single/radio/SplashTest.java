/*
 * Drives SplashActivity under Robolectric, advancing the main looper's clock only by hand. Online,
 * it must start MainActivity exactly at the splash time-out and finish. Offline, it must show a
 * non-cancelable Retry/Exit dialog and open the main screen once a Retry finds the network back.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        // A fixed time-out gives assertOpensMain known numbers, and resetting the flags keeps the
        // outcome from resting on values left in these static fields.
        Constant.SPLASH_TIME_OUT = 2000;
        Callback.isPlayed = false;
        Callback.isAppLanguage = false;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertOpensMain(SplashActivity splash, long posted) {
        // With posted 100, a 2000 ms time-out and the clock at 150, this idles 1949 ms to 2099,
        // where nothing may have started yet; idle(1) then reaches 2100.
        idle(posted + Constant.SPLASH_TIME_OUT - 1 - SystemClock.uptimeMillis());
        assertNull("not before the time-out", shadowOf(splash).getNextStartedActivity());
        idle(1);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineOpensMainAfterTimeOut() {
        long posted = SystemClock.uptimeMillis();
        assertOpensMain(Robolectric.buildActivity(SplashActivity.class).setup().get(), posted);
    }

    @Test
    public void offlineShowsRetryAndExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network counts as offline, as in isNetworkConnected; the earlier info is
        // kept so the network can come back later.
        shadowOf(cm).setActiveNetworkInfo(null);

        SplashActivity exit = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(exit.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(exit.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue("Exit finishes", exit.isFinishing());

        SplashActivity retry = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Retry while still offline builds a new dialog instead of re-showing the first one.
        assertNotSame("still offline: the dialog again", first, again);
        assertTrue(again.isShowing());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Read just before the last Retry, because the expected start counts from that click, not
        // from when the screen was built.
        long posted = SystemClock.uptimeMillis();
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpensMain(retry, posted);
    }
}
