/*
 * Drives MainActivity against the Host stream with autoplay on. Each test launches through
 * Host.launch and waits until playing() sees the service's ExoPlayer running, the played flag set
 * and the play button showing "pause". Static state in Constant and Callback, and the sticky
 * events on GlobalBus, is reset before each test, and the recorder and Host are stopped
 * afterwards, because all of it outlives one activity. The tests cover stopping playback and
 * opening the song screen, switching and restoring the stream quality, and recording the stream to
 * a file.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import lantevik.single.radio.utils.*;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Base stream address; the quality is appended as "128.mp3" or "320.mp3".
     */
    private static final String STREAM = "https://icecast.stream.example/radio/8000/";
    /**
     * Reference data, the expected titles and the raw stream; the standin.data system property
     * overrides the default path.
     */
    private static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));

    @Before
    public void setUp() {
        Constant.isAutoplay = true;
        Constant.SPLASH_TIME_OUT = 2000;
        Callback.isPlayed = Callback.isRecording = false;
        Callback.songName = "";
        Callback.ifSongName = "0";
        // An event bus delivers sticky events to each new subscriber, so events left by a previous
        // test would reach this test's activities.
        GlobalBus.getBus().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // Stops any recording so that file writes do not continue into the next test.
        AudioRecorder.onStopRecord();
        Host.shutdown();
    }

    /**
     * Player state, the static flag and the button's content description must all agree, which
     * ties the UI to the playback state.
     */
    private static boolean playing(MainActivity main) {
        return PlayerService.exoPlayer != null && PlayerService.exoPlayer.isPlaying() && Callback.isPlayed
                && "pause".contentEquals(main.findViewById(R.id.ppv_radio_play).getContentDescription());
    }

    private static MainActivity launchPlaying() throws Exception {
        MainActivity main = Host.launch();
        assertTrue("autoplay", Host.waitFor(() -> playing(main), 15000));
        return main;
    }

    @Test
    public void playShowsTitleAndStopReturns() throws Exception {
        MainActivity main = launchPlaying();
        List<String> titles = Files.readAllLines(new File(DATA, "titles.txt").toPath());
        TextView artist = main.findViewById(R.id.tv_artist), track = main.findViewById(R.id.tv_track);
        // Joining the artist and track views with " - " must reproduce one line of titles.txt
        // exactly.
        assertTrue("title on screen", Host.waitFor(() -> track.getVisibility() == View.VISIBLE
                && titles.contains(artist.getText() + " - " + track.getText()), 20000));

        main.findViewById(R.id.now_playing).performClick();
        // Only the started intent is checked; SongActivity itself is not built here.
        assertEquals(SongActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View button = main.findViewById(R.id.ppv_radio_play);
        button.performClick();
        // After the click, the flag, the player and the button must all return to the stopped
        // state within 10 s.
        assertTrue("stopped", Host.waitFor(() -> !Callback.isPlayed && !PlayerService.exoPlayer.isPlaying()
                && "play".contentEquals(button.getContentDescription()), 10000));
    }

    @Test
    public void qualitySwitchesSavesAndIsRestored() throws Exception {
        MainActivity main = launchPlaying();
        // With no saved choice, the 128 stream is selected.
        assertEquals("128 when nothing is saved", STREAM + "128.mp3", Constant.radioUrl);

        main.findViewById(R.id.mp3_320).performClick();
        main.findViewById(R.id.now_playing).performClick();
        // After the switch to 320, a tap on now-playing is expected to show the not_song_info
        // toast.
        assertEquals(main.getString(R.string.not_song_info), ShadowToast.getTextOfLatestToast());
        assertEquals(320, new SharedPref(main).getRadioUrl());
        assertEquals(STREAM + "320.mp3", Constant.radioUrl);
        // Compares the ExoPlayer's current media item URI, so the player has really switched, not
        // only the constant.
        assertTrue("320 plays", Host.waitFor(() -> playing(main) && (STREAM + "320.mp3").equals(
                PlayerService.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString()), 15000));

        // Resets the constant to 128, so a 320 in the next activity can only come from the saved
        // preference.
        Constant.radioUrl = STREAM + "128.mp3";
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(STREAM + "320.mp3", Constant.radioUrl);
        // The selected quality button's background alpha is expected to be 180.
        assertEquals(180, next.findViewById(R.id.mp3_320).getBackground().getAlpha());

        // 96 is neither offered value, so the next activity is expected to fall back to 128.
        new SharedPref(main).setRadioUrl(96);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("other values fall back to 128", STREAM + "128.mp3", Constant.radioUrl);
    }

    @Test
    public void microphoneRecordsTheStream() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = launchPlaying();
        // The one-element array lets the lambda below store the file it finds, because a lambda
        // may capture only effectively final locals.
        File dir = main.getExternalFilesDir("/"), file[] = new File[1];
        View mic = main.findViewById(R.id.iv_radio_microphone);
        mic.performClick();
        assertEquals(main.getString(R.string.recording_start), ShadowToast.getTextOfLatestToast());
        assertTrue("recording", Host.waitFor(() -> {
            // Exactly one Radio_*.mp3 must appear, and it must pass 8192 bytes, before the content
            // check reads 4096 of them.
            File[] rec = dir.listFiles((d, n) -> n.matches("Radio_.*\\.mp3"));
            return rec != null && rec.length == 1 && (file[0] = rec[0]).length() > 8192;
        }, 10000));
        long size = file[0].length();
        // A size above the first reading shows that writing continues while recording.
        assertTrue("grows", Host.waitFor(() -> file[0].length() > size, 10000));
        byte[] stream = Files.readAllBytes(new File(DATA, "stream.mp3").toPath());
        // Arrays.copyOf would zero-pad a shorter file, but the 8192-byte check above rules that
        // out, so all 4096 bytes come from the recording.
        byte[] head = Arrays.copyOf(Files.readAllBytes(file[0].toPath()), 4096);
        assertArrayEquals("the stream's bytes from its first frame (FF FB)", Arrays.copyOf(stream, 4096), head);

        mic.performClick();
        assertEquals(main.getString(R.string.recording_complete), ShadowToast.getTextOfLatestToast());
        // the stopped recording is complete: it goes to the media library
        assertTrue("scanned", Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                        && file[0].getName().equals(i.getData().getLastPathSegment())), 5000));
        // Pauses 0.5 s so any last write lands, takes the size, waits a further second, and
        // expects the size unchanged once recording has stopped.
        Host.waitFor(() -> false, 500);
        long stopped = file[0].length();
        Host.waitFor(() -> false, 1000);
        assertEquals("stops", stopped, file[0].length());
    }
}
