package lantevik.single.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lantevik.single.radio.activity.MainActivity;
import lantevik.single.radio.activity.PlayerService;
import lantevik.single.radio.callback.Callback;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void autoplayShowsTheStreamTitle() throws Exception {
        MainActivity main = Host.launch();
        assertTrue("playing", Host.waitFor(() -> PlayerService.exoPlayer != null && PlayerService.exoPlayer.isPlaying(), 15000));
        assertTrue("title " + Callback.songName, Host.waitFor(() -> !"0".equals(Callback.ifSongName), 20000));
        Host.waitFor(() -> false, 2500);
        TextView artist = main.findViewById(R.id.tv_artist);
        assertEquals(Callback.songName.split(" - ")[0], artist.getText().toString());
    }
}
