/*
 * Shows a news list fetched as JSON with Volley when the screen opens and a network is available.
 * jsonParse fills the list from the reply's news array, then sets a NewsAdapter and a one-column
 * layout on the RecyclerView and hides the progress bar. A bad reply or a failed request opens a
 * dialog that can only be closed by finishing the activity. The request queue is created in
 * onCreate before jsonParse runs, and it is cancelled and stopped in onDestroy.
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

public class NewsActivity extends AppCompatActivity {

    private RequestQueue mRequestQueue;
    RecyclerView recyclerView;
    /**
     * Final and reused: jsonParse clears and refills it, and each adapter is built over this same
     * list.
     */
    private final ArrayList<NewsModel> list = new ArrayList<>();
    NewsAdapter newsAdapter;
    private ProgressBar pb;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IsScreenshot.ifSupported(this);

        // Created before jsonParse is called below, since jsonParse adds its request to this
        // queue.
        mRequestQueue = Volley.newRequestQueue(this);

        recyclerView = findViewById(R.id.news_list);

        pb = findViewById(R.id.pb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setTitle(R.string.news);

        // Without a network only a toast is shown; no request is made and no adapter is set.
        if(isNetworkConnected()){
            this.jsonParse();
        } else {
            Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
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
        return R.layout.activity_news;
    }

    /**
     * Clearing the list first keeps repeated calls from duplicating items. Each call uses the
     * request queue made in onCreate.
     */
    public void jsonParse() {

        this.list.clear();

        // A GET with no request body. The second lambda handles network and HTTP errors with the
        // same dialog as a reply that cannot be parsed.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://radio-api.example/api.php?data=news&child",
                null,
                response -> {
                    // Volley runs this callback on the main thread, so views are updated directly.
                    try {
                        // A missing news array, or an entry lacking title, description or image,
                        // throws JSONException. Entries parsed before that stay in the list, but
                        // no adapter is set.
                        JSONArray feed = response.getJSONArray("news");
                        for (int i = 0; i < feed.length(); i++) {
                            JSONObject json_data = feed.getJSONObject(i);

                            String title = json_data.getString("title");
                            String des = json_data.getString("description");
                            String url = json_data.getString("image");

                            list.add(new NewsModel(title, des, url));
                        }
                        // A new adapter is made for each successful reply. GridLayoutManager with
                        // span 1 lays the items out as a single vertical column.
                        newsAdapter = new NewsAdapter(list, NewsActivity.this);
                        recyclerView.setAdapter(newsAdapter);
                        recyclerView.setLayoutManager(new GridLayoutManager(NewsActivity.this, 1));
                        pb.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
                    }
                }, error -> errorDialog(getString(R.string.server_error),getString(R.string.server_not_connected)));
        this.mRequestQueue.add(request);
    }

    /**
     * The dialog cannot be cancelled, so its button, which finishes the activity, is the only way
     * out.
     */
    private void errorDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewsActivity.this,R.style.ThemeDialog);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.exit), (dialog, which) -> finish());
        builder.show();
    }

    /**
     * True only when there is an active network that reports connected; getActiveNetworkInfo
     * returns null when there is none.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A request still pending is dropped with the screen, so its answer reaches no finished screen.
     */
    @Override
    protected void onDestroy() {
        // The always-true filter matches every request, and stop() then halts the queue's dispatch
        // threads.
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
        super.onDestroy();
    }
}
