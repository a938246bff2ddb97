package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        Callback.ifSongName = Callback.songAlbum = "0"; // no title yet, none looked up
        Callback.SaudioUrl = null;
        MainActivity main = Host.launch();
        assertTrue("title", Host.waitFor(() -> !"0".equals(Callback.ifSongName) && Callback.SaudioUrl != null
                && PlayerService.exoPlayer.isPlaying(), 20000));
        String artist = Callback.songName.split(" - ")[0];
        main.findViewById(R.id.now_playing).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SongActivity song = Robolectric.buildActivity(SongActivity.class, intent).setup().get();
        assertEquals(artist, text(song.findViewById(R.id.artist)));
        assertEquals(Callback.songName.substring(artist.length() + 3), text(song.findViewById(R.id.track)));

        // the lyric API's details (stubs/data/lyric.json), "null" ones hidden
        JSONArray lyrics = new JSONObject(Files.readString(Path.of(System.getProperty("standin.data"), "lyric.json"))).getJSONArray("result");
        int i = 0;
        while (!lyrics.getJSONObject(i).getString("artist").equals(artist)) i++;
        assertTrue("details", Host.waitFor(() -> song.findViewById(R.id.pb).getVisibility() == View.GONE, 20000));
        View info = song.findViewById(R.id.trackInfo), lyric = song.findViewById(R.id.lyricInfo);
        assertEquals(lyrics.getJSONObject(i).getString("trackInfo"), info.isShown() ? text(song.findViewById(R.id.trackInfoText)) : "null");
        assertEquals(lyrics.getJSONObject(i).getString("lyric"), lyric.isShown() ? text(song.findViewById(R.id.lyricInfoText)) : "null");

        // the preview stops the radio, and restarts it at the 29-second cut-off
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("audioUrl")), new ShadowMediaPlayer.MediaInfo(30000, 0));
        song.findViewById(R.id.mp3_play).performClick();
        assertTrue("radio stopped", Host.waitFor(() -> !Callback.isPlayed && !PlayerService.exoPlayer.isPlaying(), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29200));
        assertFalse(song.mediaPlayer.isPlaying());
        assertTrue("radio again", Host.waitFor(() -> Callback.isPlayed && PlayerService.exoPlayer.isPlaying(), 20000));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
