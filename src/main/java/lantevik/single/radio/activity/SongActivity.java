/*
 * Shows one song handed over in the intent extras artist, track, image and audioUrl, plays a
 * 29-second preview of audioUrl through a MediaPlayer, and fills the track, lyric, artist, album
 * and tag sections from a JSON lookup by artist and track. Starting a preview sends ACTION_STOP to
 * PlayerService when Callback.isPlayed is set and records this in Callback.isRadioPlayAfterMp3;
 * each way a preview ends (a second tap, the cutoff, completion, an error, back or destroy) sends
 * ACTION_PLAY once and clears that flag. While the preview plays, UpdateSongTime polls the
 * position every 100 ms on the main handler to move the time label and seek bar. Each info section
 * shows only when its field is not the text "null", and its views open web pages built from
 * slugged names.
 */
package lantevik.single.radio.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.nemosofts.lk.view.PlayPauseView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongActivity extends AppCompatActivity {

    private ProgressBar pb;
    /**
     * tag1 to tag4 show the fields tag-0 to tag-3 of the lookup result.
     */
    private TextView trackInfoText, artistInfoText, lyricInfoText, mp3_start_time, album, tag1, tag2, tag3, tag4;
    private LinearLayout trackInfo, artistInfo, lyricInfo;
    private ImageView album_collection_img, open_song, open_lyric, open_artist;

    /**
     * One player for the screen's life: reset before each new source and released in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Last position read from the player, in milliseconds; cast to long for the label and to int
     * for the seek bar.
     */
    private double startTime;
    private SeekBar seekbar;
    private PlayPauseView mp3_play;
    private RelativeLayout mp3_play_loading;
    /**
     * Created on the main thread, so UpdateSongTime runs there and can touch the views.
     */
    private final Handler myHandler = new Handler();
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IsScreenshot.ifSupported(this);

        // Intent data
        Intent intent = getIntent();
        // Any extra may be null; TextUtils.isEmpty counts null as empty, so a missing image or
        // audioUrl is treated like an empty one.
        String artist = intent.getStringExtra("artist");
        String track = intent.getStringExtra("track");
        String image = intent.getStringExtra("image");
        String audioUrl = intent.getStringExtra("audioUrl");

        // Request queue
        mRequestQueue = Volley.newRequestQueue(this);

        // Initialize views
        pb = findViewById(R.id.pb);
        LinearLayout mp3_song_player = findViewById(R.id.mp3_song_player);
        mp3_play = findViewById(R.id.mp3_play);
        mp3_play_loading = findViewById(R.id.mp3_play_loading);
        mp3_start_time = findViewById(R.id.mp3_start_time);
        TextView mp3_end_time = findViewById(R.id.mp3_end_time);
        seekbar = findViewById(R.id.seekBar);
        RoundedImageView album_cover = findViewById(R.id.album_cover);
        trackInfoText = findViewById(R.id.trackInfoText);
        trackInfo = findViewById(R.id.trackInfo);
        artistInfoText = findViewById(R.id.artistInfoText);
        artistInfo = findViewById(R.id.artistInfo);
        lyricInfoText = findViewById(R.id.lyricInfoText);
        lyricInfo = findViewById(R.id.lyricInfo);
        album = findViewById(R.id.album);
        album_collection_img = findViewById(R.id.album_collection_img);
        tag1 = findViewById(R.id.tag1);
        tag2 = findViewById(R.id.tag2);
        tag3 = findViewById(R.id.tag3);
        tag4 = findViewById(R.id.tag4);
        open_song = findViewById(R.id.open_song);
        open_lyric = findViewById(R.id.open_lyric);
        open_artist = findViewById(R.id.open_artist);

        // Check if audioUrl is empty
        if (TextUtils.isEmpty(audioUrl)) mp3_song_player.setVisibility(View.GONE);

        // MediaPlayer
        mediaPlayer = new MediaPlayer();
        // The preview is prepared in the background: it starts here once ready, and a stream that
        // fails to load or ends before the cutoff gives the button back and restarts the radio.
        mediaPlayer.setOnPreparedListener(mp -> {
            mediaPlayer.start();
            // Checked after start(): if playback did not begin, the preview is handled as ended
            // rather than left with the loading view.
            if (mediaPlayer.isPlaying()) {
                mp3_play_loading.setVisibility(View.GONE);
                mp3_play.setVisibility(View.VISIBLE);
                mp3_play.change(false);
                seekbar.setProgress((int) startTime);
                // Removing before posting keeps a single update loop, even if one from an earlier
                // preview is still queued.
                myHandler.removeCallbacks(UpdateSongTime);
                myHandler.postDelayed(UpdateSongTime, 100);
            } else {
                previewEnded();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            showSnackBar("Nepodařilo se načíst MP3");
            previewEnded();
            // Returning true marks the error handled, so the completion listener does not also run
            // previewEnded.
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> previewEnded());
        startTime = 0.0;
        // The bar's maximum equals the 29000 ms cutoff in UpdateSongTime, so it fills exactly when
        // the preview stops.
        seekbar.setMax(29000);
        mp3_end_time.setText("0:29"); // Custom Mp3 Time
        // Minutes and zero-padded remaining seconds, so 65000 ms shows "1:05".
        mp3_start_time.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) startTime), TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Back through the toolbar takes the same path as the system back, stopping a playing
        // preview first.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextView artist_text = findViewById(R.id.artist);
        TextView track_text = findViewById(R.id.track);

        if (!TextUtils.isEmpty(image)) {
            // Asks for a larger cover by rewriting "100x100" in the URL to "300x300"; a URL
            // without that text loads unchanged.
            String albumCover = image.replace("100x100", "300x300");
            Picasso.get().load(albumCover).into(album_cover);
        }

        artist_text.setText(artist);
        track_text.setText(track);

        // Each tap toggles the preview for the same audioUrl; with an empty one the player row was
        // hidden above, so this is only reached with a URL.
        mp3_play.setOnClickListener(view -> playAudio(audioUrl));

        // The track name is the dialog title; the dialog does nothing when the image extra is
        // empty.
        album_cover.setOnClickListener(view -> openAlbumDialog(track,image));
        // API
        String url_lyric = "https://music.example/app_lyric_json.php?artist=" + Uri.encode(artist) + "&track=" + Uri.encode(track);

        // url_lyric percent-encodes every reserved character of artist and track, so none of
        // them can split or end the query.
        mRequestQueue.add(
                new JsonObjectRequest(Request.Method.GET, url_lyric, null, response -> {
                    // Hidden before parsing, so it also goes away when the response turns out
                    // malformed.
                    pb.setVisibility(View.GONE);
                    try {
                        JSONArray jsonArray = response.getJSONArray("result");
                        // Every entry writes to the same views and listeners, so with several
                        // entries the last one decides what shows.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject songInfo = jsonArray.getJSONObject(i);

                            // getString returns the text "null" for a JSON null as well as for
                            // that string, and throws for a missing key, which ends all parsing in
                            // the catch below.
                            if (!songInfo.getString("trackInfo").equals("null")) {
                                trackInfo.setVisibility(View.VISIBLE);
                                trackInfoText.setText(songInfo.getString("trackInfo"));
                                // Slug: trimmed, spaces to hyphens, then "&" to "and", so "Rock &
                                // Roll" becomes "Rock-and-Roll".
                                String track_slug = songInfo.getString("track").trim().replace(" ", "-").replace("&", "and");
                                String artist_slug = songInfo.getString("artist").trim().replace(" ", "-").replace("&", "and");
                                open_song.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/track/" + artist_slug + "/" + track_slug));
                                    startActivity(track_url);
                                });
                            } else trackInfo.setVisibility(View.GONE);

                            if (!songInfo.getString("lyric").equals("null")) {
                                lyricInfo.setVisibility(View.VISIBLE);
                                lyricInfoText.setText(songInfo.getString("lyric"));
                                // The lyric section links to the same track page as the track
                                // section and also makes the track title open it.
                                String track_slug = songInfo.getString("track").trim().replace(" ", "-").replace("&", "and");
                                String artist_slug = songInfo.getString("artist").trim().replace(" ", "-").replace("&", "and");
                                open_lyric.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/track/" + artist_slug + "/" + track_slug));
                                    startActivity(track_url);
                                });
                                track_text.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/track/" + artist_slug + "/" + track_slug));
                                    startActivity(track_url);
                                });
                            } else lyricInfo.setVisibility(View.GONE);

                            if (!songInfo.getString("artistInfo").equals("null")) {
                                artistInfo.setVisibility(View.VISIBLE);
                                artistInfoText.setText(songInfo.getString("artistInfo"));
                                // The artist page opens from both the icon and the artist name.
                                String artist_slug = songInfo.getString("artist").trim().replace(" ", "-").replace("&", "and");
                                open_artist.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/artist/" + artist_slug));
                                    startActivity(track_url);
                                });
                                artist_text.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/artist/" + artist_slug));
                                    startActivity(track_url);
                                });
                            } else artistInfo.setVisibility(View.GONE);

                            if (!songInfo.getString("albumName").equals("null")) {
                                album.setVisibility(View.VISIBLE);
                                album_collection_img.setVisibility(View.VISIBLE);
                                album.setText(songInfo.getString("albumName"));
                                // The album page path joins the artist slug and the album slug,
                                // built the same way as the track slugs.
                                String album_slug = songInfo.getString("albumName").trim().replace(" ", "-").replace("&", "and");
                                String artist_slug = songInfo.getString("artist").trim().replace(" ", "-").replace("&", "and");
                                album.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/music/" + artist_slug + "/" + album_slug));
                                    startActivity(track_url);
                                });
                            } else {
                                album.setVisibility(View.GONE);
                                album_collection_img.setVisibility(View.GONE);
                            }

                            // Tags have no hiding branch: a tag whose text is "null" keeps
                            // whatever visibility its view has in the layout.
                            if (!songInfo.getString("tag-0").equals("null")) {
                                tag1.setVisibility(View.VISIBLE);
                                tag1.setText(songInfo.getString("tag-0"));
                                String tag_slug = songInfo.getString("tag-0").replace(" ", "-").replace("&", "and");
                                tag1.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/tag/" + tag_slug));
                                    startActivity(track_url);
                                });
                            }
                            if (!songInfo.getString("tag-1").equals("null")) {
                                tag2.setVisibility(View.VISIBLE);
                                tag2.setText(songInfo.getString("tag-1"));
                                String tag_slug = songInfo.getString("tag-1").replace(" ", "-").replace("&", "and");
                                tag2.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/tag/" + tag_slug));
                                    startActivity(track_url);
                                });
                            }
                            if (!songInfo.getString("tag-2").equals("null")) {
                                tag3.setVisibility(View.VISIBLE);
                                tag3.setText(songInfo.getString("tag-2"));
                                String tag_slug = songInfo.getString("tag-2").replace(" ", "-").replace("&", "and");
                                tag3.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/tag/" + tag_slug));
                                    startActivity(track_url);
                                });
                            }
                            if (!songInfo.getString("tag-3").equals("null")) {
                                tag4.setVisibility(View.VISIBLE);
                                tag4.setText(songInfo.getString("tag-3"));
                                String tag_slug = songInfo.getString("tag-3").replace(" ", "-").replace("&", "and");
                                tag4.setOnClickListener(view -> {
                                    Intent track_url = new Intent(Intent.ACTION_VIEW);
                                    track_url.setData(Uri.parse("https://music.example/tag/" + tag_slug));
                                    startActivity(track_url);
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Sections filled before the failing field stay shown; only the later ones
                        // are skipped.
                        showSnackBar(getResources().getString(R.string.error_loading_data));
                    }

                }, error -> {
                    // On a failed request every section keeps its layout state.
                    pb.setVisibility(View.GONE);
                    showSnackBar(getResources().getString(R.string.error_loading_data));
                })
        );
    }

    // MediaPlayer Work
    public void playAudio(String audioUrl) {

        // The button is hidden while the stream prepares, so a tap lands here only while a preview
        // plays or when none is playing or loading.
        if (mediaPlayer.isPlaying()) {
            // stop then reset returns the player to its idle state, ready for a new data source on
            // the next tap.
            mediaPlayer.stop();
            mediaPlayer.reset();
            // change(true) is called on every path that ends a preview and change(false) only once
            // one starts.
            mp3_play.change(true);
            // ACTION_PLAY goes out only if starting this preview sent ACTION_STOP, and clearing
            // the flag keeps it to one restart.
            if (Callback.isRadioPlayAfterMp3) {
                Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
                serviceIntent.setAction("action.ACTION_PLAY");
                startService(serviceIntent);
                Callback.isRadioPlayAfterMp3 = false;
            }
        } else {
            mp3_play.setVisibility(View.GONE);
            mp3_play_loading.setVisibility(View.VISIBLE);
            // Only when Callback.isPlayed is set does the preview send ACTION_STOP, and the flag
            // set here is what later makes an ending preview send ACTION_PLAY.
            if (Callback.isPlayed){
                Callback.isRadioPlayAfterMp3 = true;
                Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
                serviceIntent.setAction("action.ACTION_STOP");
                startService(serviceIntent);
            }
            // A preview that played to its end or failed leaves the player completed or in error;
            // reset() makes it accept a new source.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(audioUrl);
                // prepareAsync() returns at once, so the loading view shows while the stream loads;
                // the prepared listener set in onCreate starts the preview.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A source that cannot be opened ends like a playback error: same message, same
                // previewEnded.
                showSnackBar("Nepodařilo se načíst MP3");
                previewEnded();
            }
        }
    }

    /**
     * Runs on the main thread handler and reposts itself every 100 ms while the preview plays. On
     * reaching the cutoff it stops the preview and restarts the radio if the preview had stopped
     * it.
     */
    private final Runnable UpdateSongTime = new Runnable() {

        @Override
        public void run() {
            startTime = mediaPlayer.getCurrentPosition();
            mp3_start_time.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) startTime), TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
            // At the 29000 ms cutoff the preview is stopped and reset; isPlaying is then false, so
            // this run does not repost itself.
            if (mediaPlayer.getCurrentPosition() >= 29000) { // Custom Mp3 Time
                mp3_play.change(true);
                mediaPlayer.stop();
                mediaPlayer.reset();
                if (Callback.isRadioPlayAfterMp3) {
                    Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
                    serviceIntent.setAction("action.ACTION_PLAY");
                    startService(serviceIntent);
                    Callback.isRadioPlayAfterMp3 = false;
                }
            }
            // At the cutoff startTime is at least 29000, which the bar shows as full at its
            // maximum.
            seekbar.setProgress((int) startTime);
            // The loop ends on its own once the player stops for any reason.
            if (mediaPlayer.isPlaying()) myHandler.postDelayed(this, 100);
        }
    };

    /**
     * A preview that failed to load or ended before the cutoff: the button comes back and the
     * radio restarts if the preview had stopped it.
     */
    private void previewEnded() {
        // Touches only the views and the flag, never the player, so it still works after release()
        // as onDestroy needs.
        mp3_play_loading.setVisibility(View.GONE);
        mp3_play.setVisibility(View.VISIBLE);
        mp3_play.change(true);
        if (Callback.isRadioPlayAfterMp3) {
            Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            startService(serviceIntent);
            Callback.isRadioPlayAfterMp3 = false;
        }
    }

    public void openAlbumDialog(String album, String imageUrl) {
        // Nothing opens for a null or empty image URL.
        if (!TextUtils.isEmpty(imageUrl)) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_photo_view);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.findViewById(R.id.iv_close).setOnClickListener(v -> {
                dialog.dismiss();
            });

            ImageView imageView = dialog.findViewById(R.id.dialog_album_image);
            // Both the 100x100 extra and the 300x300 cover size become 900x900, so the dialog
            // loads the largest version; other URLs load as they are.
            String albumCover = imageUrl.replace("100x100", "900x900").replace("300x300", "900x900");
            Picasso.get().load(albumCover).into(imageView);

            TextView textView = dialog.findViewById(R.id.dialog_album_title);
            textView.setText(album);

            dialog.show();
            // Full width, height fitted to the image and title.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Every message on this screen is shown as a short toast through here.
     */
    private void showSnackBar(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Themes
    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onBackPressed() {
        // A preview that is still loading is not playing, so this branch is skipped and onDestroy
        // ends it.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mp3_play.change(true);
            if (Callback.isRadioPlayAfterMp3) {
                Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
                serviceIntent.setAction("action.ACTION_PLAY");
                startService(serviceIntent);
                Callback.isRadioPlayAfterMp3 = false;
            }
        }
        super.onBackPressed();
    }

    @Override
    public int setLayoutResourceId() {
        // onCreate finds its views by id after super.onCreate, so this layout must hold every id
        // used there.
        return R.layout.activity_song;
    }

    @Override
    protected void onDestroy() {
        // The preview goes with the screen, and the radio comes back if it was still waiting for it.
        myHandler.removeCallbacks(UpdateSongTime);
        // Updates are removed before release() so no queued UpdateSongTime reads the position of a
        // released player.
        mediaPlayer.release();
        previewEnded();
        // Cancelling the lyric lookup keeps its listener from filling the views of a destroyed
        // screen.
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
        super.onDestroy();
    }

}
