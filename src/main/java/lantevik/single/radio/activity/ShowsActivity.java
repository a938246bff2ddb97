/*
 * Fetches the list of radio shows as JSON with Volley and shows it in a single-column RecyclerView
 * through ShowsAdapter. onCreate sets up the toolbar and calls jsonParse only when a network is
 * active; otherwise a toast appears and the progress bar stays. jsonParse turns each entry of the
 * "shows" array into a ShowsModel in the shared list, then attaches a new adapter and hides the
 * progress bar. A malformed response or a failed request opens a dialog whose only button closes
 * the screen, and onDestroy cancels whatever request is still queued.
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

public class ShowsActivity extends AppCompatActivity {

    /**
     * The same list object is handed to ShowsAdapter, which keeps the reference, so what jsonParse
     * adds is what the adapter shows.
     */
    private final ArrayList<ShowsModel> list = new ArrayList<>();
    ShowsAdapter showsAdapter;
    RecyclerView recyclerView;
    private RequestQueue mRequestQueue;
    private ProgressBar pb;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        IsScreenshot.ifSupported(this);

        // One queue per screen; onDestroy cancels its requests and stops it.
        mRequestQueue = Volley.newRequestQueue(this);
        recyclerView = findViewById(R.id.shows_list);
        pb = findViewById(R.id.pb);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setTitle(R.string.shows);

        // Without a network no request is made, so the progress bar stays visible over an empty
        // list.
        if (isNetworkConnected()) {
            jsonParse();
        } else {
            Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    public void jsonParse() {
        // Cleared first so a repeated call does not append the same shows twice.
        list.clear();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://ap01.radio.example/api.php?data=shows&child", null, response -> {
            try {
                // getJSONArray and each getString throw JSONException for a missing key, so one
                // incomplete entry sends the whole response to the error dialog before any adapter
                // is set.
                JSONArray jsonArray = response.getJSONArray("shows");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String title = jsonObject.getString("title");
                    String moderator = jsonObject.getString("moderator");
                    String time = jsonObject.getString("time");
                    String description = jsonObject.getString("description");
                    String image = jsonObject.getString("image");
                    list.add(new ShowsModel(title, moderator, time, description, image));
                }
                // The adapter adds a header row, so three shows give four rows.
                showsAdapter = new ShowsAdapter(list);
                recyclerView.setAdapter(showsAdapter);
                // A grid with span count 1 lays the rows out as a single column.
                recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
                // Hidden only on success; after an error it stays behind the dialog.
                pb.setVisibility(View.GONE);

            } catch (JSONException e) {
                this.errorDialog(getString(R.string.server_error),getString(R.string.server_not_connected));
            }
        }, error -> errorDialog(getString(R.string.server_error),getString(R.string.server_not_connected)));

        mRequestQueue.add(request);
    }

    private void errorDialog(String title, String message) {
        // Not cancelable and with finish as its only button, so the user can only leave the screen
        // from here.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShowsActivity.this, R.style.ThemeDialog);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.exit), (dialogInterface, i) -> finish());
        alertDialog.show();
    }

    private boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and isConnected is false
        // while a network is still connecting.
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
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_shows;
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
