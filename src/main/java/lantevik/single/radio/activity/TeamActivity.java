/*
 * Shows a team list. On creation, if a network is connected, it sends one Volley GET for a JSON
 * object, reads its "team" array into TeamModel entries, and shows them in a one-column grid
 * through TeamAdapter. The progress bar is hidden only after parsing succeeds. Without a network,
 * only a short toast appears and the progress bar is left as it is. A parse failure or a request
 * error opens a dialog whose only button closes the screen. The request queue belongs to this
 * screen and is cancelled and stopped in onDestroy.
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
import lantevik.single.radio.utils.ApplicationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamActivity extends lantevik.single.radio.utils.AppCompatActivity {

    /**
     * Filled by jsonParse and handed to the adapter as the same list object, not a copy, so the
     * adapter reads exactly what was parsed here.
     */
    private final ArrayList<TeamModel> list = new ArrayList<>();
    RecyclerView recyclerView;
    TeamAdapter teamAdapter;
    private RequestQueue mRequestQueue;
    private ProgressBar pb;

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_team;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IsScreenshot.ifSupported(this);

        // One queue per screen. onDestroy uses this field to cancel anything still in flight.
        mRequestQueue = Volley.newRequestQueue(this);
        recyclerView = findViewById(R.id.team_list);
        pb = findViewById(R.id.pb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Toolbar title set
        setTitle("Team");

        if (isNetworkConnected()) {
            jsonParse();
        } else {
            Toast.makeText(this, R.string.internet_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing first stops a repeat call from adding a second copy of the entries. Each array
     * element must have all four string keys. A missing key throws JSONException, which abandons
     * the list before any adapter is set and shows the error dialog instead.
     */
    public void jsonParse() {
        list.clear();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://api.station.example/api.php?data=team&child", null,
                response -> {
            try {
                JSONArray jsonArray = response.getJSONArray("team");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String title = jsonObject.getString("title");
                    String show = jsonObject.getString("show");
                    String description = jsonObject.getString("description");
                    String image = jsonObject.getString("image");

                    list.add(new TeamModel(title, show, description, image));
                }

                // A fresh adapter is built for each successful response. The layout manager is
                // also set only here, so the list view has none until data arrives.
                teamAdapter = new TeamAdapter(list, TeamActivity.this);
                recyclerView.setAdapter(teamAdapter);
                recyclerView.setLayoutManager(new GridLayoutManager(TeamActivity.this, 1));

                pb.setVisibility(View.GONE);

            } catch (JSONException e) {
                errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
            }
        }, error -> errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected)));
        mRequestQueue.add(request);
    }

    private void errorDialog(String title, String msg) {

        // Uses the ThemeDialog style. Because it cannot be cancelled, the exit button, which
        // finishes the screen, is the only way out.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TeamActivity.this, R.style.ThemeDialog);

        alertDialog.setTitle(title);

        alertDialog.setMessage(msg);

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(getString(R.string.exit), (dialog, which) -> finish());

        alertDialog.show();
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    /**
     * Same test as the splash screen: a null active network means offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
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
        // A predicate that accepts every request cancels all of them, whatever their tag. stop()
        // then halts the queue's dispatcher threads.
        mRequestQueue.cancelAll(request -> true);
        mRequestQueue.stop();
        super.onDestroy();
    }
}
