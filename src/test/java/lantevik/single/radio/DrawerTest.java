/*
 * Robolectric tests for the main screen's navigation drawer, the mail form, the bottom sheet swipe
 * and the volume bar. setUp runs Host.boot(), sets Callback.isRecording to false and builds a
 * MainActivity; tearDown runs Host.shutdown(). Drawer items are driven through select, which fires
 * a menu item and turns the next started intent into a string that can be compared.
 */
package lantevik.single.radio;

import static lantevik.single.radio.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private MainActivity main;
    /**
     * The last intent select saw; the drawer test reuses it to open WebActivity exactly as the
     * drawer asked.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // Callback fields are static, so a value left by another test would otherwise carry over
        // into this one.
        Callback.isRecording = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** What a drawer item starts: its screen, or its action and data. */
    private String select(int item) {
        ((NavigationView) main.findViewById(nav_view)).getMenu().performIdentifierAction(item, 0);
        started = shadowOf(main).getNextStartedActivity();
        // An explicit intent gives "class " plus the class name, the same text as Class.toString,
        // so expected entries can be Class objects. An implicit one gives the action without its
        // "android.intent.action." prefix, then the data, for example "DIAL tel:..." .
        return started.getComponent() != null ? "class " + started.getComponent().getClassName()
                : started.getAction().replace("android.intent.action.", "") + " " + started.getDataString();
    }

    @Test
    public void drawerItemsStartWhatTheirHandlersBuild() {
        // Granted up front; the expectations assume that every one of these items starts an
        // activity, the recordings item included.
        shadowOf(main.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_MEDIA_AUDIO");
        int[] items = {nav_contact, nav_facebook, nav_instagram, nav_twitter, nav_ads,
                nav_team, nav_shows, nav_news, nav_podcast, nav_email, nav_rec, nav_web};
        // expected[i] belongs to items[i]; String.valueOf turns the Class entries into "class ..."
        // to match select.
        Object[] expected = {"DIAL tel:" + Constant.contact_call, "VIEW https://www.facebook.com/" + Constant.facebook_name,
                "VIEW " + Constant.Instagram, "VIEW " + Constant.Twitter, "VIEW https://www.station.example/reklama",
                TeamActivity.class, ShowsActivity.class, NewsActivity.class, PodcastActivity.class,
                SendMailActivity.class, RecordingsActivity.class, WebActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(String.valueOf(expected[i]), select(items[i]));
        }
        // Built from the intent the web item produced, so the URL and title checked are the extras
        // that item sent.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        assertEquals(Constant.Web_Url, shadowOf((WebView) page.findViewById(web)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.website), page.getTitle().toString());
        // Settings is checked last because selecting it also finishes MainActivity, as the next
        // assertion shows.
        assertEquals(SettingActivity.class.toString(), select(nav_settings));
        assertTrue(main.isFinishing());
    }

    @Test
    public void sendMailChecksBothFieldsThenOpensTheMailChooser() {
        SendMailActivity mail = Robolectric.buildActivity(SendMailActivity.class).setup().get();
        View send = mail.findViewById(sendEmail);
        // The subject is checked before the body, as the order of the two toasts shows.
        send.performClick();
        assertEquals(mail.getString(R.string.enter_subject), ShadowToast.getTextOfLatestToast());
        ((EditText) mail.findViewById(mail_subject)).setText("Hi");
        send.performClick();
        assertEquals(mail.getString(R.string.enter_content), ShadowToast.getTextOfLatestToast());
        ((EditText) mail.findViewById(mail_body)).setText("Jazz");
        send.performClick();
        // What starts is a chooser; the mail intent travels inside it as EXTRA_INTENT.
        Intent to = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + Constant.feedback_email, to.getDataString());
    }

    @Test
    public void swipesMoveTheBottomSheetAndTheVolumeBarSetsTheVolume() {
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(bottom_sheet));
        for (int up = 1; up >= -1; up -= 2) { // a fling up, then down: down, move, up in 40 ms
            for (int i = 0; i < 3; i++) {
                // y = 250 - up * 150 * (i - 1): for up = 1 the events run 400, 250, 100 (finger
                // moving up); for up = -1 they run 100, 250, 400.
                main.findViewById(root_layout).dispatchTouchEvent(MotionEvent.obtain(0, 20 * i,
                        new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}[i], 200, 250 - up * 150 * (i - 1), 0));
            }
            // Idles one second so the sheet settles before its state is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(up > 0 ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        }
        SeekBar volume = main.findViewById(volumeSeekBar);
        // Bar progress maps one to one onto the STREAM_MUSIC volume, so the stream reads back the
        // same number.
        volume.setProgress(volume.getMax() - 1);
        assertEquals(volume.getMax() - 1, main.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
