/*
 * Checks the sleep timer on MainActivity. pick() opens the timer dialog from the timer button,
 * sets hours and minutes, and presses start. The tests then inspect the AlarmManager shadow, the
 * countdown view and the SharedPref sleep flag. Firing the scheduled alarm is expected to stop the
 * radio and clear the flag. A zero time is refused, the stop view cancels the alarm, and a
 * deadline already past is cleared at launch.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.google.android.exoplayer2.Player;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.utils.SharedPref;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private MainActivity main;
    private ShadowAlarmManager alarms;
    private SharedPref pref;

    @Before
    public void setUp() {
        Callback.isPlayed = false;
        Application app = RuntimeEnvironment.getApplication();
        // The shadow records scheduled alarms, so the tests can inspect and fire them.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        pref = new SharedPref(app);
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    // The timer button's start dialog: picks h:m and presses start
    private Dialog pick(int hours, int minutes) {
        main.findViewById(R.id.iv_radio_timer).performClick();
        // The dialog just opened by the timer button is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.hours_picker)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.minute_picker)).setValue(minutes);
        dialog.findViewById(R.id.tv_start_timer).performClick();
        return dialog;
    }

    @Test
    public void timerSetsAnAlarmWhoseBroadcastStopsTheRadio() throws Exception {
        main = Host.launch();
        assertTrue(Host.waitFor(() -> Callback.isPlayed, 10000)); // autoplay reached the service
        long now = System.currentTimeMillis();
        // For a non-zero time the dialog closes once start is pressed.
        assertFalse(pick(1, 30).isShowing());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // An exact window, with a wall-clock RTC_WAKEUP trigger.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        long ahead = alarm.getTriggerAtMs() - now;
        // 1 h 30 min is 5,400,000 ms; the extra 5 s covers the time between reading now and
        // scheduling.
        assertTrue("in " + ahead, ahead >= 5400000 && ahead < 5405000);
        TextView countdown = main.findViewById(R.id.textView_timer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // Accepts 01:30:00 or 01:29:5x, because the countdown may already have ticked.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("01:(29:5\\d|30:00)"));

        assertTrue(Callback.isPlayed);
        // Delivers the alarm's broadcast; the test expects the radio flag and the sleep flag to
        // clear.
        alarms.fireAlarm(alarm);
        assertTrue(Host.waitFor(() -> !Callback.isPlayed && !pref.getIsSleepTimeOn(), 5000));
        // IDLE means the ExoPlayer was stopped, not merely paused.
        assertEquals(Player.STATE_IDLE, PlayerService.exoPlayer.getPlaybackState());
        assertTrue(Host.waitFor(() -> countdown.getVisibility() == View.GONE, 3000));
    }

    @Test
    public void zeroIsRefusedAndCancelRemovesTheAlarm() throws Exception {
        main = Host.launch();
        // 0:00 keeps the dialog open and schedules nothing; the cancel view then closes it.
        assertTrue(pick(0, 0).isShowing());
        assertNull(alarms.peekNextScheduledAlarm());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel_timer).performClick();

        pick(0, 45);
        assertNotNull(alarms.peekNextScheduledAlarm());
        // While a timer runs, the timer button offers a dialog with a stop view.
        main.findViewById(R.id.iv_radio_timer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_stop_timer).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(pref.getIsSleepTimeOn());
        assertEquals(View.GONE, main.findViewById(R.id.textView_timer).getVisibility());
        assertEquals(main.getString(R.string.stop_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPassedDeadlineIsClearedAtStartAndBackOffersExit() throws Exception {
        // The deadline lies one second in the past when the activity launches.
        pref.setSleepTime(true, System.currentTimeMillis() - 1000, 7);
        main = Host.launch();
        assertFalse(pref.getIsSleepTimeOn());
        assertEquals(View.GONE, main.findViewById(R.id.textView_timer).getVisibility());
        main.onBackPressed();
        // The exit dialog may appear after the back press returns, so the test polls for it.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000));
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.tv_do_exit).performClick();
        assertTrue(main.isFinishing());
        assertFalse(exit.isShowing());
    }
}
