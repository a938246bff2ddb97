/*
 * Loads a program's episodes from a JSON endpoint keyed by the "pid" extra and plays a tapped one
 * with its own MediaPlayer, pausing the radio service meanwhile. A row tap in EpisodesAdapter
 * calls playEpisode, which stops the radio, prepares the new source asynchronously and, once it is
 * prepared, starts playback, sets selectedFile and starts two Handler runnables that refresh the
 * seek bar and the elapsed-time label. The play button, the seek bar and the lifecycle callbacks
 * check isPlaying, selectedFile or mediaPlayer before touching the player. The static
 * Callback.isRadioPlayAfterMp3 flag records that the radio was stopped; stopEpisode, episodeFailed
 * and onBackPressed restart the radio when it is set and then clear it.
 */
package lantevik.single.radio.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.nemosofts.lk.view.PlayPauseView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodesActivity extends AppCompatActivity {

    /**
     * Created in jsonParse once a response has been parsed; null until then.
     */
    EpisodesAdapter episodesAdapter;
    RecyclerView recyclerView;
    private static final String JSON_REQUEST_TAG = "jsonRequestTag";
    private RequestQueue mRequestQueue;
    /**
     * Backing list handed to the adapter; jsonParse clears it and refills it.
     */
    private final ArrayList<EpisodesModel> list = new ArrayList<>();
    private ProgressBar pb;
    private PlayPauseView mp3_play;
    private TextView episodeName, currentTimer, totalTimer;
    private SeekBar seekBar;
    /**
     * Seek-bar refresh runnable. updateRunnable replaces it on every start or resume, and
     * pauseAudio removes it by this reference.
     */
    private Runnable updateSeekbar;
    /**
     * Created in the prepared callback of playEpisode, so it stays null until the first episode is
     * ready, which is why the clean-up paths check it.
     */
    private Handler handler;
    /**
     * True from a start or resume until a pause, stop or failure. control toggles on it, and
     * onStop stops the episode only when it is set.
     */
    private boolean isPlaying = false;
    private MediaPlayer mediaPlayer = null;
    /**
     * Source of the episode that is prepared. It is set only in the prepared callback and cleared
     * by stop, failure or a new playEpisode, so a non-null value means the player can be started,
     * paused and sought.
     */
    private String selectedFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IsScreenshot.ifSupported(this);
        Intent myIntent  = getIntent();
        // Appended as a query parameter in jsonParse; name becomes the screen title.
        String pid      = myIntent.getStringExtra("pid");
        String name    = myIntent.getStringExtra("name");

        // Instantiate the RequestQueue.
        mRequestQueue = Volley.newRequestQueue(this);
        recyclerView  = findViewById(R.id.episodes_list);
        pb            = findViewById(R.id.pb);
        mp3_play            = findViewById(R.id.mp3_play);
        episodeName         = findViewById(R.id.recordingName);
        seekBar             = findViewById(R.id.seekBar);
        totalTimer          = findViewById(R.id.totalTime);
        currentTimer        = findViewById(R.id.currentTime);

        // Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(name);

        // Offline, only a toast is shown: no request is sent, the list stays empty and the loading
        // bar stays visible.
        if (isNetworkConnected()) {
            jsonParse(pid);
        } else {
            Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
        }

        // Shown until a row tap replaces it through setEpisodeName; stopEpisode and episodeFailed
        // restore it.
        episodeName.setText(R.string.select_episode);

        mp3_play.setOnClickListener(v -> control());
        // Dragging the thumb pauses playback and its refresh runnable. On release the player seeks
        // to the thumb and resumes, so releasing always leaves the episode playing. Progress is in
        // milliseconds because the prepared callback sets the bar's maximum to the duration, so
        // seekTo takes the value as it is.
        seekBar.setOnSeekBarChangeListener(new SimpleSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to seek until an episode is loaded
                if (selectedFile == null) return;
                pauseAudio();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedFile == null) return;
                int progress = seekBar.getProgress();
                mediaPlayer.seekTo(progress);
                resumeAudio();
            }
        });
    }

    /**
     * Runs in Volley's main-thread response callback, so it updates the views directly. Every
     * entry must carry all six string keys. One missing key throws JSONException, which skips
     * attaching the adapter and shows the exit dialog instead of a partial list. Network or HTTP
     * errors go to the same dialog.
     */
    public void jsonParse(String pid) {

        String url = "https://ap01.station-one.example/api.php?data=episodes&pid=" + pid + "&child";
        // Clear the list to prevent duplicates
        list.clear();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET , url, null, response -> {
            try {
// Parse the main JSON object and get the "episodes" array
                JSONArray episodes = response.getJSONArray("episodes");

                // Iterate through the episodes array and extract the data from each episode
                for (int i = 0; i < episodes.length(); i++) {
                    JSONObject episode = episodes.getJSONObject(i);
                    String eid = episode.getString("eid");
                    String episodeTitle = episode.getString("episode_title");
                    String episodeDescription = episode.getString("episode_description");
                    String episodeUrl = episode.getString("episode_url");
                    String episodeImage = episode.getString("episode_image");
                    String episodeTime = episode.getString("time");

                    list.add(new EpisodesModel(eid,episodeTitle,episodeDescription, episodeUrl,episodeImage, episodeTime));
                }
                // Inside the lambda this is the activity, which the adapter checks with instanceof
                // to send row taps to playEpisode. A one-column GridLayoutManager lays the rows
                // out as a vertical list.
                episodesAdapter = new EpisodesAdapter(list,this);
                recyclerView.setAdapter(episodesAdapter);
                recyclerView.setLayoutManager(new GridLayoutManager(this,1));

                //hide loading bar
                pb.setVisibility(View.GONE);

            } catch (JSONException e) {
                errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
            }
        }, error -> errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected)));

        // Tag the request with a string to be able to cancel it
        request.setTag(JSON_REQUEST_TAG);

        // Add the request to the request queue
        mRequestQueue.add(request);
    }

    /**
     * Not cancelable, so back presses and outside taps don't dismiss it; its only button finishes
     * the screen.
     */
    private void errorDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.ThemeDialog);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.exit),
                (dialog, which) -> finish());
        alertDialog.show();
    }

    /**
     * False when getActiveNetworkInfo returns null because no network is active, or when that
     * network is not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Pauses only a player that is playing and leaves selectedFile set, so the episode stays
     * resumable.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                pauseAudio();
            }
        }
    }

    /**
     * This resumes whenever an episode is loaded and not playing, including an episode the user
     * paused before leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer!=null && selectedFile!=null) {
            if (!mediaPlayer.isPlaying()) {
                resumeAudio();
            }
        }
    }

    /**
     * Called by the adapter right after playEpisode, so the title shows while the source is still
     * preparing.
     */
    public void setEpisodeName(String name){
        episodeName.setText(name);
    }

    /**
     * Removes only the seek-bar runnable. The elapsed-time runnable keeps posting every second and
     * redraws the same position. Callers reach it only with a prepared player, through isPlaying,
     * selectedFile or the player's own playing state, so handler is already set.
     */
    private void pauseAudio(){
        isPlaying = false;
        mediaPlayer.pause();
        mp3_play.change(true);
        handler.removeCallbacks(updateSeekbar);
    }

    /**
     * Builds a fresh seek-bar runnable and posts it at once, so the bar catches up without waiting
     * 500 ms.
     */
    private void resumeAudio(){
        isPlaying = true;
        mediaPlayer.start();
        mp3_play.change(false);
        updateRunnable();
        handler.postDelayed(updateSeekbar, 0);
    }

    /**
     * Stops and resets the player, so it must go through playEpisode again before it can play.
     * Clearing selectedFile keeps control and the seek bar inert. If playEpisode stopped the
     * radio, the radio is restarted and the flag cleared, so the restart happens once.
     */
    private void stopEpisode(){
        isPlaying = false;
        mp3_play.change(true);
        mediaPlayer.stop();
        mediaPlayer.reset();
        selectedFile = null;
        episodeName.setText(R.string.select_episode);

        if (Callback.isRadioPlayAfterMp3) {
            Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            startService(serviceIntent);
            Callback.isRadioPlayAfterMp3 = false;
        }
    }

    /**
     * Prepares path in the background, so the screen stays responsive while a remote episode
     * loads; the episode starts once it is ready.
     */
    void playEpisode(String path){

        // The previous episode's player, playing, paused or still loading, is let go with its
        // refresh runnables, and the controls stay inert until the new one is ready.
        if (mediaPlayer != null){
            if (handler != null) handler.removeCallbacksAndMessages(null);
            mediaPlayer.release();
            isPlaying = false;
            selectedFile = null;
        }
        // When the radio is playing, it is stopped, and the flag records that it must be restarted
        // when the episode ends or fails, or when the user leaves.
        if (Callback.isPlayed){
            Callback.isRadioPlayAfterMp3 = true;
            Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
            serviceIntent.setAction("action.ACTION_STOP");
            startService(serviceIntent);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; episodeFailed does the clean-up.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            episodeFailed();
            return true;
        });
        // Runs on the main thread that created the player, so it can update the views directly.
        mediaPlayer.setOnPreparedListener(player -> {
            mediaPlayer.start();
            selectedFile = path;
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.reset();
                if (Callback.isRadioPlayAfterMp3) {
                    Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
                    serviceIntent.setAction("action.ACTION_PLAY");
                    startService(serviceIntent);
                    Callback.isRadioPlayAfterMp3 = false;
                }
            });
            mp3_play.change(false);
            isPlaying = true;
            // Completion goes to stopEpisode, which resets the player, restores the prompt and
            // restarts the radio when the flag is set.
            mediaPlayer.setOnCompletionListener(mp -> stopEpisode());
            // The bar's range is the duration in milliseconds, the same unit as getCurrentPosition
            // and seekTo.
            seekBar.setMax(mediaPlayer.getDuration());
            handler = new Handler();
            updateRunnable();
            handler.postDelayed(updateSeekbar, 0);

            // For example, a 125000 ms episode shows " 2:05".
            String timerTotal = createTimerLabel(mediaPlayer.getDuration());
            totalTimer.setText(timerTotal);

            // A one-element array gives the anonymous runnable a slot it can write to; it keeps
            // the last position read.
            final int[] currentPosition = {0};
            // Refreshes the elapsed time once a second. pauseAudio leaves it running; only
            // removeCallbacksAndMessages in playEpisode, episodeFailed and onDestroy stops it.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        currentPosition[0] = mediaPlayer.getCurrentPosition();
                    }
                    String currentTime = createTimerLabel(currentPosition[0]);
                    currentTimer.setText(currentTime);
                    handler.postDelayed(this, 1000);
                }
            };
            handler.postDelayed(runnable, 0);
        });
        // setDataSource throws IOException for a path it cannot open. Errors during preparation
        // after prepareAsync arrive through the error listener instead.
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            episodeFailed();
        }
    }

    /**
     * An episode whose source cannot be set or prepared: the user is told, the controls stay
     * inert, and the radio comes back if playEpisode stopped it.
     */
    private void episodeFailed() {
        Toast.makeText(this, R.string.error_loading_data, Toast.LENGTH_SHORT).show();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        isPlaying = false;
        selectedFile = null;
        mp3_play.change(true);
        episodeName.setText(R.string.select_episode);
        if (Callback.isRadioPlayAfterMp3) {
            Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            startService(serviceIntent);
            Callback.isRadioPlayAfterMp3 = false;
        }
    }

    /**
     * Reposts itself every 500 ms until pauseAudio removes it by reference or the handler is
     * cleared. Because each resume creates a new instance, the field always points at the one that
     * was last posted.
     */
    private void updateRunnable() {
        updateSeekbar = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, 500);
            }
        };
    }

    /**
     * Play-button handler. It pauses while playing, resumes when an episode is loaded, and does
     * nothing before the first episode is prepared or after one has stopped.
     */
    public void control(){
        if (isPlaying){
            pauseAudio();
        }else {
            if (selectedFile!=null){
                resumeAudio();
            }
        }
    }

    /**
     * Cancels only requests carrying the jsonParse tag, so no response is delivered after the
     * screen is hidden. A playing episode is stopped, restarting the radio if it was stopped for
     * it; a paused episode is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(JSON_REQUEST_TAG);
        }
        if (isPlaying){
            stopEpisode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Halts the queue's dispatcher threads for good; the queue is not reused after this.
        mRequestQueue.stop();
        // The refresh runnables end with the screen. Setting the field to null makes the null
        // checks in onPause, onResume and onBackPressed skip the released player.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Empty defaults for all three callbacks, so the listener in onCreate overrides only the two
     * it needs.
     */
    public static abstract class SimpleSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, with a leading space and two-digit seconds, and
     * never rolls minutes into hours. For example, 65000 gives " 1:05" and 3725000 gives " 62:05".
     */
    public String createTimerLabel(int duration) {
        String timerLabel = "";
        int min;
        int sec;
        min = duration / 1000 / 60;
        sec = duration / 1000 % 60;

        timerLabel += " " + min + ":";
        if (sec < 10) timerLabel += "0";
        timerLabel += sec;

        return timerLabel;
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_episodes;
    }
    @Override
    public int setApplicationThemes() { return ApplicationUtil.isTheme(); }
    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    /**
     * Stops and resets the player only if it is playing, then restarts the radio when the flag is
     * set, before leaving. A paused player is left for onDestroy to release.
     */
    @Override
    public void onBackPressed() {
        if (mediaPlayer!=null){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.reset();
                mp3_play.change(true);
            }
        }
        if (Callback.isRadioPlayAfterMp3) {
            Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            startService(serviceIntent);
            Callback.isRadioPlayAfterMp3 = false;
        }
        super.onBackPressed();
    }
}
