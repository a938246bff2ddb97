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

/**
 * Lists the station's podcasts in a one-column grid. A row opens EpisodesActivity for that
 * podcast. Offline, only a toast is shown; a load failure shows a dialog that closes the screen.
 */
public class PodcastActivity extends AppCompatActivity {

    private final ArrayList<PodcastModel> list = new ArrayList<>();
    PodcastAdapter podcastAdapter;
    RecyclerView recyclerView;
    private RequestQueue mRequestQueue;
    private ProgressBar pb;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IsScreenshot.ifSupported(this);

        mRequestQueue = Volley.newRequestQueue(this);
        recyclerView = findViewById(R.id.podcast_list);
        pb = findViewById(R.id.pb);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setTitle(R.string.podcast);

        // Offline, only a toast appears and the progress bar keeps spinning.
        if (isNetworkConnected()) {
            jsonParse();
        } else {
            Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing the list first keeps a repeated call from appending duplicates.
     */
    public void jsonParse() {
        list.clear();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://ap01.station-one.example/api.php?data=podcasts&child", null, response -> {
            try {
                // A missing "podcasts" key, or a missing field in any entry, ends in the error
                // dialog. getString also accepts a numeric pid and returns it as text.
                JSONArray jsonArray = response.getJSONArray("podcasts");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String pid = jsonObject.getString("pid");
                    String name = jsonObject.getString("name");
                    String image = jsonObject.getString("image");
                    list.add(new PodcastModel(pid, name, image));
                }
                podcastAdapter = new PodcastAdapter(list, PodcastActivity.this);
                recyclerView.setAdapter(podcastAdapter);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
                // Hidden only on success; on error it stays behind the dialog.
                pb.setVisibility(View.GONE);

            } catch (JSONException e) {
                errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
            }
        }, error -> errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected)));

        mRequestQueue.add(request);
    }

    /**
     * Not cancelable: its only button finishes the activity.
     */
    private void errorDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PodcastActivity.this, R.style.ThemeDialog);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.exit), (dialogInterface, i) -> finish());
        alertDialog.show();
    }

    /**
     * A null NetworkInfo means no active network and counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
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
    public int setLayoutResourceId() {
        return R.layout.activity_podcast;
    }

    /**
     * A request still pending is dropped with the screen, so its answer reaches no finished screen.
     */
    @Override
    protected void onDestroy() {
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
        super.onDestroy();
    }
}
