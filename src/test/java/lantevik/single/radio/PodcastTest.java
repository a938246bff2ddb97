/*
 * Checks PodcastActivity and EpisodesActivity against Host's data while the radio plays. Setup
 * boots Host, starts PlayerService with ACTION_PLAY and waits until its ExoPlayer runs. Episodes
 * play through Android's MediaPlayer, whose Robolectric shadow is given each source's duration and
 * preparation delay, so episode time advances only when the main looper is idled. The tests expect
 * episode playback to pause the radio, and the radio to resume when an episode ends or cannot be
 * loaded.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    @Before
    public void radioPlays() throws Exception {
        // Static flags reset, because they carry over from earlier tests.
        Callback.isPlayed = Callback.isRadioPlayAfterMp3 = false;
        // Set before the service starts, so the radio opens this stream.
        Constant.radioUrl = "https://icecast.stream.example/radio/8000/128.mp3";
        Host.boot();
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PLAY));
        assertTrue("radio", Host.waitFor(() -> PlayerService.exoPlayer != null && PlayerService.exoPlayer.isPlaying(), 15000));
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void podcastRowOpensItsEpisodesOneOfWhichPlaysThenTheRadioResumes() throws Exception {
        PodcastActivity podcasts = Robolectric.buildActivity(PodcastActivity.class).setup().get();
        // Waits until exactly two podcast rows are laid out before reading them.
        RecyclerView list = listed(podcasts, R.id.podcast_list, 2);
        String name = title(list, 1);
        assertEquals("Rozhovory z Večerní vlny", name);
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(podcasts).getNextStartedActivity();
        // The second row's intent carries pid "2".
        assertEquals("2", intent.getStringExtra("pid"));
        // Built from the started intent, so the episodes screen receives the same extras that the
        // podcast row set.
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class, intent).setup().get();
        assertEquals(name, episodes.getTitle().toString()); // its "name"
        // stubs/data: one of the three episodes is podcast 2's
        list = listed(episodes, R.id.episodes_list, 1);
        assertEquals("Host: Modrá Laguna", title(list, 0));

        // the device's media source, 3 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://ap01.station-one.example/stream.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo(3000, 0) means 3 s long and prepared at once, so the episode starts on this
        // click.
        list.getChildAt(0).performClick();
        TextView playing = episodes.findViewById(R.id.recordingName);
        assertEquals(title(list, 0), playing.getText().toString());
        assertTrue("radio paused", Host.waitFor(() -> !Callback.isPlayed && !PlayerService.exoPlayer.isPlaying(), 5000));
        // Idling 3.5 s of main-looper time takes the 3 s episode past its end; the label is then
        // expected to return to select_episode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(episodes.getString(R.string.select_episode), playing.getText().toString());
        // The radio resumes through the service, so the test polls real time instead of idling the
        // looper.
        assertTrue("radio resumed", Host.waitFor(() -> Callback.isPlayed && PlayerService.exoPlayer.isPlaying(), 20000));
    }

    @Test
    public void episodesLoadAsideAnotherOneLetsTheFirstGoAndAnUnloadableOneGivesTheRadioBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Records every MediaPlayer in creation order, so index 0 belongs to the first tapped
        // episode and index 1 to the second.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // podcast 1's two episodes share one source, 60 s long, half a second to load
        DataSource source = DataSource.toDataSource("https://ap01.station-one.example/stream.mp3");
        // 60000 ms long with a 500 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 500));
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class,
                new Intent(app, EpisodesActivity.class).putExtra("pid", "1").putExtra("name", "Historie")).setup().get();
        RecyclerView list = listed(episodes, R.id.episodes_list, 2);

        list.getChildAt(0).performClick();
        // Straight after the click the player is still preparing.
        assertFalse("still loading", players.get(0).isPlaying());
        // 600 ms passes the 500 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(players.get(0).isPlaying());
        list.getChildAt(1).performClick();
        // END is MediaPlayer's state after release, so tapping another episode must release the
        // first player.
        assertEquals("the first player is let go", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(players.get(1).isPlaying());
        assertTrue("radio paused", Host.waitFor(() -> !Callback.isPlayed && !PlayerService.exoPlayer.isPlaying(), 5000));

        // the source can no longer be had: the radio comes back
        ShadowMediaPlayer.addException(source, new IOException("unreachable"));
        // After addException, setting this source on a player throws; the test expects an error
        // toast and the radio's return.
        list.getChildAt(0).performClick();
        assertEquals(episodes.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast());
        assertTrue("radio resumed", Host.waitFor(() -> Callback.isPlayed && PlayerService.exoPlayer.isPlaying(), 20000));
    }

    /**
     * Polls up to 20 s for exactly rows children; a list that settles with a different number of
     * rows fails.
     */
    private static RecyclerView listed(android.app.Activity screen, int id, int rows) throws Exception {
        RecyclerView list = screen.findViewById(id);
        assertTrue("listed", Host.waitFor(() -> list.getChildCount() == rows, 20000));
        return list;
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }
}
