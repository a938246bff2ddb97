/*
 * Lists notifications fetched as JSON with Volley when the screen opens and a network is
 * available. jsonParse turns each entry of the reply's notifications array into a
 * NotificationsModel of title, message, image and time. It then sets a NotificationsAdapter with a
 * one-column layout and hides the progress bar. A parse failure or request error opens a dialog
 * whose only button finishes the activity. The queue made in onCreate serves the request, and
 * onDestroy cancels and stops it.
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

public class NotificationsActivity extends AppCompatActivity {

    private RequestQueue mRequestQueue;
    RecyclerView recyclerView;
    /**
     * Final and shared with each adapter: jsonParse empties and refills this same list rather than
     * replacing it.
     */
    private final ArrayList<NotificationsModel> list = new ArrayList<>();
    NotificationsAdapter notificationsAdapter;
    private ProgressBar pb;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IsScreenshot.ifSupported(this);

        // The queue has to exist before the jsonParse call further down, which enqueues into it.
        mRequestQueue = Volley.newRequestQueue(this);

        recyclerView = findViewById(R.id.notifications_list);

        pb = findViewById(R.id.pb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setTitle(R.string.notifications);

        // Offline, only a toast appears; nothing is requested and the list gets no adapter.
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
        return R.layout.activity_notifications;
    }

    /**
     * Clearing the list prevents duplicates when this runs again. The request goes to the queue
     * created in onCreate.
     */
    public void jsonParse() {

        this.list.clear();

        // A GET with no request body. Its error lambda shows the same dialog used for a reply that
        // cannot be parsed.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://radio-api.example/api.php?data=notifications&child",
                null,
                response -> {
                    // Volley delivers this on the main thread, so the RecyclerView and progress
                    // bar can be touched here.
                    try {
                        // Each entry must have title, msg, image and time as strings; the server's
                        // msg field becomes the model's description argument.
                        JSONArray feed = response.getJSONArray("notifications");
                        // If any entry lacks a key, JSONException jumps to the dialog, leaving
                        // earlier entries in the list with no adapter to show them.
                        for (int i = 0; i < feed.length(); i++) {
                            JSONObject json_data = feed.getJSONObject(i);

                            String title = json_data.getString("title");
                            String des = json_data.getString("msg");
                            String url = json_data.getString("image");
                            String etime = json_data.getString("time");

                            list.add(new NotificationsModel(title, des, url, etime));
                        }
                        // Only a fully parsed reply gets an adapter. GridLayoutManager with a span
                        // of 1 makes it a single vertical column.
                        notificationsAdapter = new NotificationsAdapter(list, NotificationsActivity.this);
                        recyclerView.setAdapter(notificationsAdapter);
                        recyclerView.setLayoutManager(new GridLayoutManager(NotificationsActivity.this, 1));
                        pb.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
                    }
                }, error -> errorDialog(getString(R.string.server_error),getString(R.string.server_not_connected)));
        this.mRequestQueue.add(request);
    }

    /**
     * Because the dialog cannot be cancelled, pressing its button, which calls finish(), is the
     * only way to close it.
     */
    private void errorDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationsActivity.this,R.style.ThemeDialog);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.exit), (dialog, which) -> finish());
        builder.show();
    }

    /**
     * Returns false when getActiveNetworkInfo gives null (no network) or the network is not
     * connected.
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
        // An always-true filter cancels every request in the queue, and stop() then ends its
        // dispatch threads.
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
        super.onDestroy();
    }
}
