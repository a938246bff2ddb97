/*
 * Shows a playlist fetched from a fixed JSON endpoint as a one-column list of ChartModel rows.
 * onCreate checks connectivity and calls jsonParse. Its response callback fills the shared list,
 * attaches a new HistoryAdapter and hides the loading bar. Any parse or network failure shows a
 * dialog whose only button closes the screen. Back always returns to MainActivity, and onDestroy
 * drops pending requests.
 */
package lantevik.single.radio.activity;

import android.content.Context;
import android.content.Intent;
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

public class HistoryActivity extends AppCompatActivity {
	
	HistoryAdapter historyAdapter;
	RecyclerView recyclerView;
	private RequestQueue mRequestQueue;
	/**
	 * Cleared and refilled on each jsonParse, then handed to the adapter.
	 */
	private final ArrayList<ChartModel> list = new ArrayList<>();
	private ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IsScreenshot.ifSupported(this);

		mRequestQueue = Volley.newRequestQueue(this);
		recyclerView  = findViewById(R.id.history_list);
		pb            = findViewById(R.id.pb);
		
		// Initializing Toolbar and setting it as the actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
		setTitle(R.string.today_playlist);

        // Without a network only a toast appears: the list stays empty and the loading bar stays
        // visible.
        if (isNetworkConnected()) {
        	jsonParse();          
        } else {
        	Toast.makeText(this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
         }
	}

	/**
	 * Every entry must have all five string keys. One missing key throws JSONException, which
	 * skips attaching the adapter and shows the exit dialog instead of a partial list. Network and
	 * server errors go to the same dialog.
	 */
	public void jsonParse() {

		String url = "https://api.station-two.example/radio/playlist.php?conf=ic&port=8000&sid=128.mp3";
		// Clear the list to prevent duplicates
		list.clear();
		// This request has no tag; onDestroy cancels it with the rest of the queue.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET , url, null, response -> {
			try {
				// Parse the main JSON object and get the "playlist" array
				JSONArray playlist = response.getJSONArray("playlist");

				// Iterate through the playlist array and extract the data from each entry
				for (int i = 0; i < playlist.length(); i++) {
					JSONObject entry = playlist.getJSONObject(i);
					String playTime = entry.getString("playetime");
					String artist = entry.getString("artist");
					String song = entry.getString("song");
					String image = entry.getString("image");
					String mp3 = entry.getString("mp3");

					list.add(new ChartModel(playTime,artist,song, image, mp3));
				}
				historyAdapter = new HistoryAdapter(list,this);
				recyclerView.setAdapter(historyAdapter);
				recyclerView.setLayoutManager(new GridLayoutManager(this,1));

				//hide loading bar
				pb.setVisibility(View.GONE);

			} catch (JSONException e) {
				errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected));
			}
		}, error -> errorDialog(getString(R.string.server_error), getString(R.string.server_not_connected)));

		// Add the request to the request queue
		mRequestQueue.add(request);
	}

	/**
	 * Not cancelable, so the button is the only way out, and it finishes the screen.
	 */
	private void errorDialog(String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.ThemeDialog);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(getString(R.string.exit),
				(dialog, which) -> finish());
		alertDialog.show();
	}

	/**
	 * False when no network is active or the active one is not connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	
	@Override
	public int setLayoutResourceId() {
		return R.layout.activity_history;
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
	 * Replaces the default back behaviour. super is not called; instead MainActivity is started
	 * and this screen finished, with 0, 0 asking for no transition animation.
	 */
	@Override
	public void onBackPressed() {

		overridePendingTransition(0, 0);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * A request still pending is dropped with the screen, so its answer reaches no finished screen.
	 */
	@Override
	protected void onDestroy() {
		// The filter accepts every request; stop then halts the queue's dispatchers. Both run
		// before super.onDestroy.
		mRequestQueue.cancelAll(request -> true);
		mRequestQueue.stop();
		super.onDestroy();
	}
}
