/*
 * Shows a one-column list of chart songs fetched once from a fixed JSON endpoint with Volley. On
 * create it checks connectivity, then queues a GET request. The response fills the shared list,
 * builds a ChartAdapter over it and hides the progress bar. A network or parse failure instead
 * opens a dialog whose only button closes the screen. The request queue lives as long as the
 * activity and is emptied and stopped in onDestroy.
 */
package lantevik.single.radio.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import lantevik.single.radio.R;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends AppCompatActivity {
    /**
     * Filled only by jsonParse and handed to ChartAdapter as the same instance, so both see one
     * list.
     */
    private final ArrayList<ChartModel> list = new ArrayList<>();
    private RequestQueue mRequestQueue;
    RecyclerView recyclerView;
    private ProgressBar pb;
    ChartAdapter chartAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsScreenshot.ifSupported(this);

        mRequestQueue = Volley.newRequestQueue(this);
        // Views are looked up right after super.onCreate and this class never calls
        // setContentView, so the layout from setLayoutResourceId must already be attached by then.
        recyclerView = findViewById(R.id.chart_list);
        pb = findViewById(R.id.pb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setTitle(R.string.music_chart);

        // When offline, only a toast is shown and no request is sent, so the progress bar stays
        // and the list stays empty.
        if (isNetworkConnected()) {
            jsonParse();
        } else {
            Toast.makeText(ChartActivity.this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    public void jsonParse() {
        // Clearing first keeps a repeat call from appending a second copy of the chart.
        list.clear();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://api.chartsource.example/radio/chart.php?conf=ic&port=8000&sid=128.mp3&limit=20", null, response -> {
            try {
                JSONArray jsonArray = response.getJSONArray("chart");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject chartObject = jsonArray.getJSONObject(i);
                    // getString throws when any of the five keys is missing, and one bad entry
                    // sends the whole response to the error dialog with no adapter set.
                    String rank = chartObject.getString("rank");
                    String artist = chartObject.getString("artist");
                    String song = chartObject.getString("song");
                    String image = chartObject.getString("image");
                    String mp3 = chartObject.getString("mp3");

                    ChartModel chartModel = new ChartModel(rank, artist, song, image, mp3);
                    list.add(chartModel);
                }
                chartAdapter = new ChartAdapter(list, ChartActivity.this);
                recyclerView.setAdapter(chartAdapter);
                // A span count of 1 lays the grid out as a single column.
                recyclerView.setLayoutManager(new GridLayoutManager(ChartActivity.this, 1));
                pb.setVisibility(View.GONE);
            } catch (JSONException e) {
                errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
            }
        }, error -> errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected)));
        mRequestQueue.add(request);
    }

    private void errorDialog(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.ThemeDialog);
        alert.setTitle(title);
        alert.setMessage(message);
        // Not cancelable, so the exit button, which finishes the activity, is the only way out.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.exit), (dialog, whichButton) -> finish());
        alert.show();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public int setLayoutResourceId(){
        return R.layout.activity_chart;
    }

    /**
     * A request still pending is dropped with the screen, so its answer reaches no finished screen.
     */
    @Override
    protected void onDestroy() {
        mRequestQueue.cancelAll(request -> true);
        // Stopping after cancelling also halts the queue's cache and network dispatchers.
        mRequestQueue.stop();
        super.onDestroy();
    }
}
