package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.utils.SharedPref;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    // screen, list, data file, rows (Shows: + header), a row's view and text
    private static final Object[][] SCREENS = {{NewsActivity.class, R.id.news_list, "news", 2, R.id.news_title, "Nové studio"},
            {NotificationsActivity.class, R.id.notifications_list, "notifications", 2, R.id.title, "Soutěž"},
            {ShowsActivity.class, R.id.shows_list, "shows", 4, R.id.show_moderator, "Jana Svobodová"},
            {TeamActivity.class, R.id.team_list, "team", 2, R.id.show_moderator, "Ranní káva"},
            {ChartActivity.class, R.id.chart_list, "chart", 3, R.id.h_song, "Noční vlak"},
            {HistoryActivity.class, R.id.history_list, "playlist", 3, R.id.h_time, "14:05"}};

    /**
     * Destroys the services Host started, so none of them carry into the next test.
     */
    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void listScreensShowWhatIsServed() throws Exception {
        Host.boot();
        for (Object[] s : SCREENS) {
            // The Shows list has a header at position 0, so its first data row is child 1 and more
            // than one child must be laid out.
            int header = s[0] == ShowsActivity.class ? 1 : 0;
            RecyclerView list = open(s).findViewById((int) s[1]);
            // waitFor pumps the main looper until the Volley answer has been delivered and bound,
            // giving up after 20 s.
            assertTrue(s[2] + " listed", Host.waitFor(() -> list.getChildCount() > header, 20000));
            assertEquals(s[3], list.getAdapter().getItemCount());
            View row = list.getChildAt(header);
            assertEquals(s[5], text(row.findViewById((int) s[4])));
            if (s[0] == NotificationsActivity.class) {
                // The expected text comes from TimeAgo itself, so the check does not depend on the
                // current clock.
                assertEquals(new TimeAgo().getTimeAgo(1718200800000L), text(row.findViewById(R.id.time)));
            }
        }
    }

    @Test
    public void answerMissingAKeyGivesTheExitDialog() throws Exception {
        Host.boot();
        // Each data file is copied here with its first "image" key renamed, and the test expects
        // every screen to turn that answer into its error dialog.
        File broken = Files.createTempDirectory("tB").toFile();
        for (Object[] s : SCREENS) {
            String json = Files.readString(new File(System.getProperty("standin.data"), s[2] + ".json").toPath());
            Files.writeString(new File(broken, s[2] + ".json").toPath(), json.replaceFirst("\"image\"", "\"x\""));
        }
        Host.serve(broken);
        for (Object[] s : SCREENS) {
            // Kept so that only a dialog newer than the previous screen's counts.
            Object before = ShadowDialog.getLatestDialog();
            Activity screen = open(s);
            assertTrue(s[2] + " dialog", Host.waitFor(() -> ShadowDialog.getLatestDialog() != before, 20000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(s[2] + " closed", Host.waitFor(screen::isFinishing, 5000));
        }

        // left before the answer comes: the request goes with the screen, and so do its threads
        Object last = ShadowDialog.getLatestDialog();
        // Counts dispatcher threads before the extra screens, since each screen builds its own
        // request queue on create.
        long before = dispatchers();
        for (Object[] s : SCREENS) {
            // create() starts the request, and destroy() follows at once, before any answer can
            // arrive.
            Robolectric.buildActivity((Class<? extends Activity>) s[0]).create().destroy();
        }
        // With a condition that never holds, this just pumps the looper for 3 s.
        Host.waitFor(() -> false, 3000); // the answers, had they been kept, would have come by now
        assertSame(last, ShadowDialog.getLatestDialog());
        // The stopped queues' dispatcher threads must end, bringing the count back down.
        assertTrue("queues stopped", Host.waitFor(() -> dispatchers() <= before, 5000));
    }

    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void aRecycledTodayRowLosesTheOnAirHighlight() throws Exception {
        Host.boot();
        ArrayList<TodayShowsModel> shows = new ArrayList<>(List.of(new TodayShowsModel("Celý den", "Jana", "", "", "", 0, 24),
                new TodayShowsModel("Nikdy", "Petr", "", "", "", 0, 0)));
        TodayShowsAdapter adapter = new TodayShowsAdapter(shows);
        // The FrameLayout serves only as a parent to inflate the row into.
        TodayShowsAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        View box = row.itemView.findViewById(R.id.today_show_id);
        TextView title = row.itemView.findViewById(R.id.show_title);
        // Read before any bind, as the colour an unhighlighted title must return to.
        int plain = title.getCurrentTextColor();
        // Binding the first show gives the row a background; rebinding the same holder to the
        // second must clear it and restore the title colour.
        adapter.onBindViewHolder(row, 0);
        assertNotNull(box.getBackground());
        adapter.onBindViewHolder(row, 1);
        assertNull(box.getBackground());
        assertEquals(plain, title.getCurrentTextColor());
    }

    @Test
    public void mainScreenShowsApkConfTodaysShowAndUnreadBadge() throws Exception {
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
        MainActivity main = Host.launch();
        // first start: the served id (3) becomes the baseline, no badge
        assertTrue("apk_conf", Host.waitFor(() -> pref.getLastNoti() == 3, 20000));
        assertFalse(main.findViewById(R.id.unread_notifications).isShown());
        assertEquals("Web", text(main.findViewById(R.id.button_1_home_name)));
        assertEquals("Studio", text(main.findViewById(R.id.button_2_home_name)));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        TextView show = main.findViewById(R.id.tv_show);
        assertTrue("show on air", Host.waitFor(() -> show.getVisibility() == View.VISIBLE, 20000));
        // At hour 15, for example, the expected show is "Ranní káva", since 15 is at least 8 and
        // below 16.
        assertEquals(hour < 8 ? "Noční proud" : hour < 16 ? "Ranní káva" : "Večerní vlna", text(show));

        // next start, stored id older: the badge shows the gap; opening notifications records it
        pref.setLastNoti(1);
        // A second MainActivity built with an intent stands for the next start, reading the stored
        // id set just above.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)).setup().get();
        TextView badge = next.findViewById(R.id.unread_notifications);
        assertTrue("badge", Host.waitFor(() -> badge.getVisibility() == View.VISIBLE, 20000));
        // The served id 3 minus the stored 1 gives 2 unread.
        assertEquals("2", text(badge));
        next.findViewById(R.id.open_notifications).performClick();
        assertEquals(3, pref.getLastNoti());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(NotificationsActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    private static Activity open(Object[] screen) {
        // setup() takes the screen through create, start and resume, so its request is already
        // sent on return.
        return Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
