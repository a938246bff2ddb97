/*
 * Builds the recording list once in onCreate from the folder into the static
 * Callback.arrayList_play_rc, which the inner adapter reads directly. playRecord and stopPlaying
 * share one MediaPlayer and the Callback.isRadioPlayAfterMp3 flag: playRecord stops the radio only
 * after a recording starts, and stopPlaying restarts it. The button, a row tap, the end of the
 * file and onStop all pass through these two methods.
 */
package lantevik.single.radio.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.nemosofts.lk.view.PlayPauseView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.item.ItemRecorder;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

/**
 * Lists the recordings in the app's external files folder (radio recordings "Radio_*.mp3" and
 * voice messages "Hlas_*.m4a"), newest first, and plays the tapped one. The radio is stopped while
 * a recording plays and started again afterwards.
 */
public class RecordingsActivity extends AppCompatActivity {

    private TextView recordingName;
    private PlayPauseView mp3_play;
    /**
     * One player for every recording; it is reset before each new source and released in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsScreenshot.ifSupported(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setTitle(R.string.record_list);

        RecyclerView recyclerView = findViewById(R.id.audio_list_view);
        TextView is_empty = findViewById(R.id.is_empty);
        recordingName = findViewById(R.id.recordingName);
        mp3_play = findViewById(R.id.mp3_play);

        mediaPlayer = new MediaPlayer();

        // Must come before the empty check, which reads the list this call fills.
        loadRecordings();
        if (Callback.arrayList_play_rc.isEmpty()) {
            is_empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            is_empty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds no copy; it reads Callback.arrayList_play_rc on every bind and count.
        recyclerView.setAdapter(new RecordingsAdapter());

        recordingName.setText(R.string.select_record);
        // Here change(true) marks the stopped state and change(false) the playing one, as
        // playRecord and stopPlaying use them.
        mp3_play.change(true);
        // Stops the playing recording; otherwise plays the selected one (the newest at first)
        mp3_play.setOnClickListener(view -> {
            if (mediaPlayer.isPlaying()) {
                stopPlaying();
            } else if (!Callback.arrayList_play_rc.isEmpty()) {
                playRecord(Callback.playPos_rc);
            }
        });
    }

    /**
     * Refills Callback.arrayList_play_rc from the folder, newest file first.
     */
    private void loadRecordings() {
        // The list and index are static and outlive this screen, so each visit starts over instead
        // of appending to the last one.
        Callback.arrayList_play_rc.clear();
        Callback.playPos_rc = 0;

        // requireNonNull throws when shared storage is unavailable and getExternalFilesDir returns
        // null.
        File directory = new File(Objects.requireNonNull(getExternalFilesDir("/")).getAbsolutePath());
        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error or if the path is not a directory; the list then
        // stays empty.
        if (files == null) {
            return;
        }
        // b is compared before a, so the order is descending: times 300, 100 and 200 sort to 300,
        // 200, 100. Sorting before filtering keeps that order in the list.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            String name = file.getName();
            // The matching is case-sensitive, so "radio_1.mp3" or "Radio_1.MP3" is left out.
            if ((name.startsWith("Radio_") && name.endsWith(".mp3"))
                    || (name.startsWith("Hlas_") && name.endsWith(".m4a"))) {
                Callback.arrayList_play_rc.add(new ItemRecorder(name, file.getAbsolutePath(), file.lastModified()));
            }
        }
    }

    private void playRecord(int position) {
        // The index is stored before preparing, so after a failed prepare the button retries the
        // same entry.
        Callback.playPos_rc = position;
        ItemRecorder itemRecorder = Callback.arrayList_play_rc.get(position);

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // reset is allowed from any state and returns the player to idle, where setDataSource is
        // accepted.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(itemRecorder.getPath());
            // A synchronous prepare is used for the local file, so start can follow at once.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Back to idle, so the next attempt begins from a clean state; the radio is left
            // untouched.
            mediaPlayer.reset();
            Toast.makeText(this, "Příprava přehrávání se nezdařila", Toast.LENGTH_SHORT).show();
            return;
        }
        // A natural end does the same as a manual stop, including resuming the radio
        mediaPlayer.setOnCompletionListener(mp -> stopPlaying());

        recordingName.setText(itemRecorder.getName());
        mp3_play.change(false);

        // The radio is stopped only once the recording plays; the flag brings it back after
        if (Callback.isPlayed) {
            // Setting this flag is what makes stopPlaying restart the radio later.
            Callback.isRadioPlayAfterMp3 = true;
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            // The same string as PlayerService.ACTION_STOP.
            intent.setAction("action.ACTION_STOP");
            startService(intent);
        }
    }

    private void stopPlaying() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // reset runs even when nothing played, which leaves the player idle for the next
        // playRecord.
        mediaPlayer.reset();
        mp3_play.change(true);
        if (Callback.isRadioPlayAfterMp3) {
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.setAction("action.ACTION_PLAY");
            startService(intent);
            // Cleared after the restart so a second stop does not start the radio again.
            Callback.isRadioPlayAfterMp3 = false;
        }
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_recordings;
    }

    /**
     * Leaving the screen (back, home) stops playback and resumes the radio.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers a player already released; only a recording that is playing sets
        // off the radio restart.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlaying();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Rows of Callback.arrayList_play_rc: file name and date; a tap plays the row.
     */
    private class RecordingsAdapter extends RecyclerView.Adapter<RecordingsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_record, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ItemRecorder itemRecorder = Callback.arrayList_play_rc.get(position);
            holder.list_name.setText(itemRecorder.getName());
            // The date is formatted in the device's default time zone; the fixed locale only keeps
            // the digits Latin.
            holder.list_date.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(new Date(itemRecorder.getDate())));
            // The position is read at tap time, not captured at bind, so it follows any shift in
            // the rows.
            holder.itemView.setOnClickListener(view -> playRecord(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            // Read live from the shared list, so the count matches whatever loadRecordings last
            // left there.
            return Callback.arrayList_play_rc.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView list_name, list_date;

            ViewHolder(View itemView) {
                super(itemView);
                list_name = itemView.findViewById(R.id.list_name);
                list_date = itemView.findViewById(R.id.list_date);
            }
        }
    }
}
