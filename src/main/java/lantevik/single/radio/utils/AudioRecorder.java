package lantevik.single.radio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;

/**
 * Records the live stream by copying its bytes to a file on a background AsyncTask.
 */
public class AudioRecorder {
    String LOG_TAG = "TAG_ofcurrentdata";
    private final Context context;

    public AudioRecorder(Context context) {
        this.context = context;
    }
    /**
     * execute() uses AsyncTask's serial executor, so a second start queues behind a running
     * recording. isRecording becomes true even before the task begins.
     */
    public void onStartRecord() {
        try {
            new Record().execute();
            Callback.isRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The copy loop never reads isRecording. Stopping works only by closing the shared stream,
     * which makes the next write throw and end the task with the file it recorded.
     */
    public static void onStopRecord() {
        try {
            Callback.isRecording = false;
            if (Callback.fileOutputStream != null) {
                Callback.fileOutputStream.flush(); // Flush any remaining data
                Callback.fileOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static Boolean getIsRecord(){
        return Callback.isRecording;
    }

    class Record extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String filePath = null;
            InputStream inputStream = null;
            try {
                // HH is the 24-hour clock, so 14:30:05 formats as ..._14_30_05.
                String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date());
                String fileName = "Radio_" + timestamp;

                // Get the app-specific external files directory
                String folderMainName = Objects.requireNonNull(context.getExternalFilesDir("/")).getAbsolutePath();
                File dir = new File(folderMainName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Define the output file path
                filePath = dir + "/" + fileName + ".mp3";

                // Open connection to the radio stream
                URL url = new URL(Constant.radioUrl);
                inputStream = url.openStream();
                Callback.fileOutputStream = new FileOutputStream(filePath);

                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalBytesRead = 0;

                // Record while bytes are being read
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    Callback.fileOutputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Logs once per chunk of up to 1024 bytes.
                    Log.d(LOG_TAG, "Recorded " + totalBytesRead + " bytes to: " + filePath);
                }

                // Ensure all data is written to disk before closing the stream
                inputStream.close();
                Callback.fileOutputStream.flush(); // Flush remaining data to file
                Callback.fileOutputStream.close();

                return filePath; // Return the file path for post-execution
            } catch (Exception e) {
                // onStopRecord closed the file under the copy loop: the recording is complete.
                if (!Callback.isRecording && filePath != null) {
                    return filePath;
                }
                e.printStackTrace();
                Log.e(LOG_TAG, "Error during audio recording: " + e.getMessage());
                return null; // Return null in case of failure
            } finally {
                // Closing an already closed stream does nothing, so this second close is harmless
                // after the normal path. The stream's connection is closed on every path.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (Callback.fileOutputStream != null) {
                        Callback.fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. Only a non-null path counts as success and gets scanned
            // into the media library.
            if (result != null) {
                Log.d(LOG_TAG, "Audio recorded successfully to: " + result);
                // Scan the file so it shows up in the media library
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result))));
            } else {
                Log.e(LOG_TAG, "Failed to record audio.");
            }
        }
    }

}
