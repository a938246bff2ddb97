/*
 * Checks SongActivity, opened from now-playing or built from an intent with artist, track and
 * audioUrl extras, and how its preview player shares audio with the radio. The first test waits
 * for the Host stream to yield a title and an audio URL, then compares the song screen with the
 * matching entry in lyric.json. Both tests expect a preview to stop the radio, and the radio to
 * come back when the preview ends, is cut off, fails, or its screen is destroyed. Preview timing
 * comes from the MediaPlayer shadow and advances only when the main looper is idled.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.*;
import java.time.Duration;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SongTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void nowPlayingOpensTheSongWhosePreviewPausesTheRadio() throws Exception {
        Callback.isPlayed = false; // autoplay
        Callback.ifSongName = Callback.lastSearchedSong = "0"; // no title yet, none looked up
        Callback.SaudioUrl = null;
        MainActivity main = Host.launch();
        // The song screen needs both a title, meaning something other than "0", and an audio URL.
        assertTrue("title", Host.waitFor(() -> !"0".equals(Callback.ifSongName) && Callback.SaudioUrl != null
                && PlayerService.exoPlayer.isPlaying(), 20000));
        // songName has the form "artist - track". The artist is the text before the first
        // separator, and the track is the rest after its three characters; "A - B - C" gives
        // artist "A" and track "B - C".
        String artist = Callback.songName.split(" - ")[0];
        main.findViewById(R.id.now_playing).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SongActivity song = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        assertEquals(artist, text(song.findViewById(R.id.artist)));
        assertEquals(Callback.songName.substring(artist.length() + 3), text(song.findViewById(R.id.track)));

        // the lyric API's details (stubs/data/lyric.json), "null" ones hidden
        JSONArray lyrics = new JSONObject(Files.readString(Path.of(System.getProperty("standin.data"), "lyric.json"))).getJSONArray("result");
        // Linear search for the first entry with this artist; when none matches, getJSONObject
        // runs past the end and throws JSONException.
        int i = 0;
        while (!lyrics.getJSONObject(i).getString("artist").equals(artist)) i++;
        // The progress bar hides once the details have loaded.
        assertTrue("details", Host.waitFor(() -> song.findViewById(R.id.pb).getVisibility() == View.GONE, 20000));
        View info = song.findViewById(R.id.trackInfo), lyric = song.findViewById(R.id.lyricInfo);
        // A hidden section compares as "null", matching entries that hold the string "null".
        assertEquals(lyrics.getJSONObject(i).getString("trackInfo"), info.isShown() ? text(song.findViewById(R.id.trackInfoText)) : "null");
        assertEquals(lyrics.getJSONObject(i).getString("lyric"), lyric.isShown() ? text(song.findViewById(R.id.lyricInfoText)) : "null");

        // the preview stops the radio, and restarts it at the 29-second cut-off
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("audioUrl")), new ShadowMediaPlayer.MediaInfo(30000, 0));
        song.findViewById(R.id.mp3_play).performClick();
        assertTrue("radio stopped", Host.waitFor(() -> !Callback.isPlayed && !PlayerService.exoPlayer.isPlaying(), 5000));
        // 29.2 s of looper time passes the 29 s cut-off but stays within the 30 s duration, so
        // only the cut-off can have stopped the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29200));
        assertFalse(song.mediaPlayer.isPlaying());
        assertTrue("radio again", Host.waitFor(() -> Callback.isPlayed && PlayerService.exoPlayer.isPlaying(), 20000));
    }

    @Test
    public void aPreviewLoadsAsideEndsOrFailsAndTheRadioComesBack() throws Exception {
        // Static flags reset, because they carry over from earlier tests.
        Callback.isPlayed = Callback.isRadioPlayAfterMp3 = false;
        Host.boot();
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PLAY));
        assertTrue("radio", Host.waitFor(() -> PlayerService.exoPlayer != null && PlayerService.exoPlayer.isPlaying(), 15000));
        // a 5-second preview that takes half a second to load
        String shortUrl = "https://music.example/short.m4a";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortUrl), new ShadowMediaPlayer.MediaInfo(5000, 500));
        // The controller is kept so the screen's lifecycle can be driven to destroy later.
        ActivityController<SongActivity> controller = Robolectric.buildActivity(SongActivity.class, preview(app, shortUrl)).setup();
        SongActivity song = controller.get();
        View play = song.findViewById(R.id.mp3_play), loading = song.findViewById(R.id.mp3_play_loading);
        play.performClick();
        // The loading view shows during the 500 ms preparation, and the player has not started
        // yet.
        assertEquals("loading shows while the stream loads", View.VISIBLE, loading.getVisibility());
        assertFalse(song.mediaPlayer.isPlaying());
        assertTrue("radio stopped", Host.waitFor(() -> !Callback.isPlayed, 5000));
        // 600 ms passes the 500 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(song.mediaPlayer.isPlaying());
        assertEquals(View.GONE, loading.getVisibility());
        // it plays to its end before the cut-off: the radio comes back, and the preview plays again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The 5 s preview ends on its own, well before the 29 s cut-off.
        assertTrue("radio again", Host.waitFor(() -> Callback.isPlayed && PlayerService.exoPlayer.isPlaying(), 20000));
        // A second tap must prepare and play the same preview again.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(song.mediaPlayer.isPlaying());
        // leaving the screen lets the player go
        controller.pause().stop().destroy();
        // Destroying the screen is expected to release the player, which puts it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song.mediaPlayer).getState());
        assertTrue("radio after leaving", Host.waitFor(() -> Callback.isPlayed, 20000));

        // a preview that cannot be loaded: the button comes back and so does the radio
        String brokenUrl = "https://music.example/broken.m4a";
        // After addException, setting this URL as a data source throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(brokenUrl), new IOException("unreachable"));
        SongActivity broken = Robolectric.buildActivity(SongActivity.class, preview(app, brokenUrl)).setup().get();
        broken.findViewById(R.id.mp3_play).performClick();
        // The fixed error toast for a preview that cannot be loaded.
        assertEquals("Nepodařilo se načíst MP3", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, broken.findViewById(R.id.mp3_play).getVisibility());
        assertEquals(View.GONE, broken.findViewById(R.id.mp3_play_loading).getVisibility());
        assertTrue("radio after a failure", Host.waitFor(() -> Callback.isPlayed && PlayerService.exoPlayer.isPlaying(), 20000));
    }

    /**
     * Fixed artist and track; only the audio URL varies between previews.
     */
    private static Intent preview(Context app, String audioUrl) {
        return new Intent(app, SongActivity.class).putExtra("artist", "Modrá Laguna").putExtra("track", "Noční vlak")
                .putExtra("audioUrl", audioUrl);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
