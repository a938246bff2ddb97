/*
 * Keeps one ExoPlayer per service instance and exposes it, with the service itself, through static
 * fields so screens can query playback without binding. onStartCommand sends intents to play or
 * stop. ExoPlayer's state, error and metadata callbacks feed the same buffering flag, sticky
 * events and Callback fields. The static fields are set in onCreate and cleared in onDestroy, so
 * they are null while no service exists.
 */
package lantevik.single.radio.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import lantevik.single.radio.item.ItemRadio;
import lantevik.single.radio.utils.GlobalBus;
import lantevik.single.radio.utils.MessageEvent;

/**
 * Plays the live stream at Constant.radioUrl. "action.ACTION_PLAY" starts it (anew when the URL
 * changed), "action.ACTION_STOP" stops it. The state goes to the screens as sticky MessageEvents
 * and the stream's ICY title into Callback.songName.
 */
public class PlayerService extends Service implements Player.Listener {

    public static final String ACTION_PLAY = "action.ACTION_PLAY";
    public static final String ACTION_STOP = "action.ACTION_STOP";

    /**
     * Public and static; getIsPlaying treats null as not playing.
     */
    public static ExoPlayer exoPlayer;
    private static PlayerService playerService;
    private String playingUrl;
    /**
     * Last buffering value posted, so setBuffering can skip repeating a false.
     */
    private boolean isBuffering = false;

    public static PlayerService getInstance() {
        return playerService;
    }

    /**
     * True means playback is requested, not that audio is heard: playWhenReady stays true while
     * buffering.
     */
    public static Boolean getIsPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    public int getAudioSessionID() {
        return exoPlayer.getAudioSessionId();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playerService = this;
        exoPlayer = new ExoPlayer.Builder(this).build();
        exoPlayer.addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play();
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
        }
        // With START_NOT_STICKY the system does not restart a killed service; a null intent is
        // ignored above in any case.
        return START_NOT_STICKY;
    }

    private void play() {
        // Play, stop, play: stop leaves the state IDLE, so the item is set and prepared again;
        // without a stop and with the same URL it only resumes.
        if (!Constant.radioUrl.equals(playingUrl) || exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            playingUrl = Constant.radioUrl;
            exoPlayer.setMediaItem(MediaItem.fromUri(playingUrl));
            exoPlayer.prepare();
        }
        exoPlayer.setPlayWhenReady(true);
        Callback.isPlayed = true;
        // Just after prepare the state is not yet READY, so true is posted; onPlaybackStateChanged
        // clears it once READY arrives.
        setBuffering(exoPlayer.getPlaybackState() != Player.STATE_READY);
        GlobalBus.getBus().postSticky(new ItemRadio());
    }

    private void stop() {
        exoPlayer.stop();
        Callback.isPlayed = false;
        setBuffering(false);
        GlobalBus.getBus().postSticky(new MessageEvent(false, "play"));
    }

    private void setBuffering(boolean buffering) {
        // True is posted every time and false only on a change: true, true, false, false posts
        // true, true, false.
        if (isBuffering != buffering || buffering) {
            isBuffering = buffering;
            GlobalBus.getBus().postSticky(new MessageEvent(buffering, "buffer"));
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Once stop has cleared Callback.isPlayed, state changes such as the move to IDLE no
        // longer touch the flag.
        if (Callback.isPlayed) {
            setBuffering(state == Player.STATE_BUFFERING);
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // An error is handled like a user stop, so the next ACTION_PLAY finds the player IDLE and
        // prepares afresh.
        stop();
    }

    // The stream's ICY title, "Artist - Track".
    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        // Among several IcyInfo entries the last non-empty title wins; empty titles keep the
        // previous name.
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof IcyInfo) {
                String title = ((IcyInfo) metadata.get(i)).title;
                if (title != null && !title.isEmpty()) {
                    Callback.songName = title;
                    Callback.ifSongName = title;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Released before the static field is cleared, so no caller reaches a released player
        // through it.
        exoPlayer.release();
        exoPlayer = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
