/*
 * Lets a listener send a message made of a name, a text and an optional voice recording, posted as
 * a multipart form with OkHttp. The record button toggles between startRecording and
 * stopRecording. These write an M4A file into the app's external files folder and then take the
 * newest file there as lastRecordFilePath, which the play button plays through one shared
 * MediaPlayer. While recording or playback runs, a playing radio is stopped through PlayerService
 * and Callback.isRadioPlayAfterMp3 is set. The record button's stop branch, the end of playback
 * and back navigation then send the play action and clear the flag. The upload runs on a worker
 * thread and reports back with toasts on the UI thread.
 */
package lantevik.single.radio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.nemosofts.lk.view.PlayPauseView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressLint("NonConstantResourceId,UseCompatLoadingForDrawables")
public class MessagesActivity extends AppCompatActivity {

    /**
     * This request code links the permission request to the check in onRequestPermissionsResult.
     */
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 1;
    private ImageView record;
    private PlayPauseView record_play;
    private Chronometer timer;
    /**
     * Non-null only between a successful start and the next stopRecording; the record handler
     * reads it to tell whether a start worked.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Created once in onCreate and reused. It is reset after each playback so it can take a new
     * data source, and released in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Stays null until a take stops successfully. While it is null, sending needs text and the
     * upload carries no file part.
     */
    public File lastRecordFilePath;
    /**
     * Follows the record button's state; onStop reads it to end a take that is still running.
     */
    private boolean isRecording = false;
    public TextView senderName, senderBody;
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        record = findViewById(R.id.recording);
        timer = findViewById(R.id.timer);
        record_play = findViewById(R.id.record_play);

        IsScreenshot.ifSupported(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        senderName = findViewById(R.id.message_senderName);
        senderBody = findViewById(R.id.message_senderBody);

        // A name is required, then either text or a stored recording; only when both hold does the
        // upload start.
        findViewById(R.id.send_message).setOnClickListener(view -> {
            if (senderName.getText().toString().equals("")){
                Toast.makeText(this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            } else if (senderBody.getText().toString().equals("") && lastRecordFilePath == null) {
                Toast.makeText(this, getString(R.string.enter_message_or_record), Toast.LENGTH_SHORT).show();
            } else{
                // The network call blocks, so it runs off the main thread, and every toast is
                // posted back with runOnUiThread.
                new Thread(() -> {
                    runOnUiThread(() -> Toast.makeText(MessagesActivity.this, getString(R.string.wait_for_message), Toast.LENGTH_SHORT).show());
                    try {
                        this.uploadDataToServer();
                    } catch (IOException e) {
                        // Any IOException, including the one thrown for a non-success HTTP status,
                        // ends the thread with the error toast in place of the delivered one.
                        runOnUiThread(() -> Toast.makeText(this, R.string.error_message_delivered, Toast.LENGTH_SHORT).show());
                        return;
                    }
                    runOnUiThread(() -> Toast.makeText(MessagesActivity.this, getString(R.string.messages_delivered), Toast.LENGTH_SHORT).show());
                }).start();
            }
        });

        // Microphone and storage access are asked for together when either one is missing.
        if (!CheckPermissions()){
            RequestPermissions();
        }

        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }

        record.setOnClickListener(view -> {
            // Stopping resumes the radio only when this screen was the one that stopped it.
            if (isRecording){
                this.stopRecording();
                isRecording = false;
                if(Callback.isRadioPlayAfterMp3){
                    Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                    intent.setAction("action.ACTION_PLAY");
                    startService(intent);
                    Callback.isRadioPlayAfterMp3 = false;
                }
            } else {
                this.startRecording();
                // Only a recorder that started holds mediaRecorder; a refused or failed start leaves
                // the radio as it is.
                isRecording = mediaRecorder != null;
                // Example: the radio is playing (Callback.isPlayed true) and recording starts, so
                // the flag becomes true and STOP is sent. On the next tap the stop branch sees the
                // flag, sends PLAY and clears it.
                if(isRecording && Callback.isPlayed){
                    Callback.isRadioPlayAfterMp3 = true;
                    Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                    intent.setAction("action.ACTION_STOP");
                    startService(intent);
                }
            }
        });

        record_play.setOnClickListener(view -> this.playLastRecording());

        findViewById(R.id.open_recodings).setOnClickListener(view -> {
            // A running take is stopped first, so its file is closed before the recordings list
            // opens; with no recorder this only clears isRecording.
            this.stopRecording();
            this.startActivity(new Intent(MessagesActivity.this, RecordingsActivity.class));
        });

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
        return R.layout.activity_messages;
    }

    /**
     * True only when both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are granted; if either is
     * missing it returns false.
     */
    public boolean CheckPermissions() {
        int recordResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int storageResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return recordResult == PackageManager.PERMISSION_GRANTED && storageResult == PackageManager.PERMISSION_GRANTED;
    }

    private void RequestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, REQUEST_AUDIO_PERMISSION_CODE);
    }

    /**
     * isRecording is cleared first, so the flag ends false even when there is no recorder.
     */
    private void stopRecording() {
        isRecording = false;
        if (mediaRecorder != null){
            // stop() must come before release(), because the recorder cannot be used after
            // release. It throws when no audio was captured yet, e.g. right after start(): that
            // take is no recording.
            boolean recorded = true;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                recorded = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;

            // The idle UI comes back whether or not the take succeeded, so the play button shows
            // again even after a failed stop.
            timer.stop();
            record.setImageResource(R.drawable.ic_microphone);
            timer.setVisibility(View.GONE);
            record_play.setVisibility(View.VISIBLE);

            if (!recorded) {
                Toast.makeText(getBaseContext(), "Záznam se nezdařil", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getBaseContext(), getString(R.string.recording_complete), Toast.LENGTH_SHORT).show();

            // This is the same folder startRecording writes to, so the scan below looks where the
            // file was put.
            String recordPath = Objects.requireNonNull(getExternalFilesDir("/")).getAbsolutePath();

            File directory = new File(recordPath);

            // The newest file in the directory is the recording just finished
            File[] files = directory.listFiles();
            File lastModifiedFile = null;
            if (files != null){
                // Starting from Long.MIN_VALUE lets any file win the first comparison, even one
                // reporting 0. Example: files with times 100, 300 and 200 leave the one at 300.
                long lastModifiedTime = Long.MIN_VALUE;
                for (File file : files){
                    if (file.lastModified() > lastModifiedTime){
                        lastModifiedFile = file;
                        lastModifiedTime = file.lastModified();
                    }
                }
            }
            // With an empty folder, or when listFiles returns null, the earlier value is kept.
            if (lastModifiedFile != null){
                lastRecordFilePath = lastModifiedFile;
            }
        }
    }

    /**
     * The recorder is set up in the order MediaRecorder expects: source, output format, file and
     * encoder, then prepare and start.
     */
    @SuppressLint("SimpleDateFormat")
    private void startRecording() {
        // Without the microphone permission the recorder cannot take its source: ask again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            RequestPermissions();
            return;
        }
        // getExternalFilesDir can return null when storage is unavailable, and requireNonNull then
        // throws.
        String recordPath = Objects.requireNonNull(getExternalFilesDir("/")).getAbsolutePath();
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The
        // underscore-separated year-to-second pattern makes the names sort by start time.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
        Date now = new Date();
        // The name comes from the current 24-hour time at one-second resolution, so two
        // recordings started in the same second get the same path.
        String fileName = "Hlas_"+formatter.format(now) + ".m4a";

        Toast.makeText(this, getString(R.string.recording_start), Toast.LENGTH_SHORT).show();

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(recordPath + "/" + fileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // If prepare fails, the recorder is let go and the method returns before start(), and the
        // timer and icons stay in their idle state.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Příprava záznamu se nezdařila", Toast.LENGTH_SHORT).show();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }

        // start() runs only after a successful prepare.
        mediaRecorder.start();

        // The chronometer counts from this moment, which matches when recording began.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();

        record.setImageResource(R.drawable.ic_microphone_b);
        timer.setVisibility(View.VISIBLE);
        record_play.setVisibility(View.GONE);
    }

    /**
     * Toggles playback. A tap while playing stops and resets the player; otherwise it loads
     * lastRecordFilePath and plays it from the start.
     */
    private void playLastRecording() {
        if (mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            // reset() returns the player to idle, so the next tap can call setDataSource again.
            mediaPlayer.reset();
            record_play.change(true);
            if(Callback.isRadioPlayAfterMp3){
                Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
                Callback.isRadioPlayAfterMp3 = false;
            }
        } else {
            // With no recording yet, the tap does nothing.
            if (lastRecordFilePath != null){
                try {
                    mediaPlayer.setDataSource(lastRecordFilePath.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                    // When playback ends on its own, the player is reset and the radio resumed the
                    // same way as on a manual stop.
                    mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        mediaPlayer.reset();
                        record_play.change(true);
                        if(Callback.isRadioPlayAfterMp3){
                            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                            intent.setAction("action.ACTION_PLAY");
                            startService(intent);
                            Callback.isRadioPlayAfterMp3 = false;
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the play control and the radio state are left as they were.
                    Toast.makeText(this, "Příprava přehrávání se nezdařila", Toast.LENGTH_SHORT).show();
                    return;
                }
                record_play.change(false);
                // The radio is stopped only once playback has actually started.
                if(Callback.isPlayed){
                    Callback.isRadioPlayAfterMp3 = true;
                    Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                    intent.setAction("action.ACTION_STOP");
                    startService(intent);
                }
            }
        }
    }

    /**
     * Builds one of two multipart forms. Both carry sender_name, sender_body and
     * message_with_file, and a stored recording adds a file part typed audio/m4a under its own
     * file name.
     */
    private void uploadDataToServer() throws IOException {
        MultipartBody requestBody;
        if (lastRecordFilePath != null) {
            File sourceFile = new File(lastRecordFilePath.getAbsolutePath());
            MediaType MEDIA_TYPE_M4A = MediaType.parse("audio/m4a");
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("sender_name", senderName.getText().toString())
                    .addFormDataPart("sender_body", senderBody.getText().toString())
                    .addFormDataPart("message_with_file", "Android")
                    .addFormDataPart("file", sourceFile.getName(), RequestBody.create(MEDIA_TYPE_M4A, sourceFile))
                    .build();
        }
        else {
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("sender_name", senderName.getText().toString())
                    .addFormDataPart("sender_body", senderBody.getText().toString())
                    .addFormDataPart("message_with_file", "Android")
                    .build();
        }

        Request request = new Request.Builder()
                .url("https://radio-api.example/api.php")
                .post(requestBody)
                .build();

        // execute() blocks until the reply arrives, and try-with-resources closes the response. A
        // status outside 200 to 299 becomes an IOException for the caller.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends a running take so the recorder lets go of the microphone; the
        // radio is not resumed on this path.
        if(isRecording){
            this.stopRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUDIO_PERMISSION_CODE) {
            // An empty result array means the request was cancelled. Only the first result,
            // RECORD_AUDIO, decides; the storage result is not read.
            if (grantResults.length > 0) {
                boolean permissionToRecord = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionToRecord) {
                    this.onRestart();
                }else {
                    Toast.makeText(getApplicationContext(), "Přístup oprávnění k nahrávání byl odepřen!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the shared player, which is not used after this.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pressing back while playing stops playback and resumes the radio if this screen paused
        // it, before the usual back handling.
        if (mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
            record_play.change(true);
            if(Callback.isRadioPlayAfterMp3){
                Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                startService(intent);
                Callback.isRadioPlayAfterMp3 = false;
            }
        }
        super.onBackPressed();
    }

}
