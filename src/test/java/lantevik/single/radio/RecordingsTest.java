/*
 * Checks how RecordingsActivity lists files from the app's external files directory and plays a
 * tapped one. recording() writes a three-byte file with a chosen modification time and registers a
 * 400 ms duration for it with the MediaPlayer shadow. Of four files, only the Radio_ .mp3 and the
 * Hlas_ .m4a are expected in the static Callback.arrayList_play_rc, newest first. Playing one must
 * pause the radio, and the radio must return when the recording ends, with
 * Callback.isRadioPlayAfterMp3 set only in between.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    @Before
    public void setUp() throws Exception {
        // Static flags reset, because they carry over from earlier tests.
        Callback.isPlayed = false;
        Callback.isRadioPlayAfterMp3 = false;
        Host.boot();
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    private File recording(String name, long modified) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/").getPath(), name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        // Asserted, because the list order depends on this timestamp.
        assertTrue(f.setLastModified(modified));
        // Registered under the file path with no preparation delay, so playback starts on the tap
        // and ends 400 ms later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(400, 0));
        return f;
    }

    @Test
    public void listsNewestFirstAndPlaysATappedOneWithTheRadioPaused() throws Exception {
        // Built before any file exists, so the empty view shows and the list is hidden.
        RecordingsActivity empty = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        assertTrue(Callback.arrayList_play_rc.isEmpty());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.is_empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.audio_list_view).getVisibility());

        long now = System.currentTimeMillis();
        // The voice file is 1 s old and the radio file 60 s old, so the voice file must come
        // first.
        File radio = recording("Radio_2024_05_01.mp3", now - 60000), voice = recording("Hlas_2024_05_02.m4a", now - 1000);
        // Excluded despite being newest: the wrong extension here, and an .m4a with the Radio_
        // prefix below.
        recording("notes.txt", now);
        recording("Radio_old.m4a", now);
        Application app = RuntimeEnvironment.getApplication();
        // Starts the radio, so that playing a recording has something to pause.
        app.startService(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PLAY));
        assertTrue(Host.waitFor(() -> Callback.isPlayed, 5000));

        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        assertEquals(2, Callback.arrayList_play_rc.size());
        assertEquals(voice.getName(), Callback.arrayList_play_rc.get(0).getName());
        assertEquals(radio.getName(), Callback.arrayList_play_rc.get(1).getName());
        assertEquals(View.GONE, activity.findViewById(R.id.is_empty).getVisibility());

        ((RecyclerView) activity.findViewById(R.id.audio_list_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tapped row is position 0, the newest, so its name must appear as the playing title.
        assertEquals(voice.getName(), ((TextView) activity.findViewById(R.id.recordingName)).getText().toString());
        assertEquals("pause", activity.findViewById(R.id.mp3_play).getContentDescription());
        assertTrue(Host.waitFor(() -> !Callback.isPlayed, 5000));
        // Set while the recording plays over the paused radio.
        assertTrue(Callback.isRadioPlayAfterMp3);
        // At the recording's end the radio comes back
        assertTrue(Host.waitFor(() -> Callback.isPlayed, 5000));
        // Cleared once the radio is back, and the button returns to "play".
        assertFalse(Callback.isRadioPlayAfterMp3);
        assertEquals("play", activity.findViewById(R.id.mp3_play).getContentDescription());
    }
}
