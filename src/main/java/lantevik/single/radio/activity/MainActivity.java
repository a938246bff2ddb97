/*
 * Runs the radio app's main screen. It picks the stream address from the saved bitrate, wires the
 * play, timer, recording, volume, drawer and link controls, and keeps the now-playing area
 * current. Two main-thread Handler chains poll the static Callback fields; they start in onResume
 * and are removed in onPause. Every 2 s ChangeSongName redraws artist and track and starts a track
 * lookup when the title changes. Every 60 s getCurrentShow reloads the day's shows once the hour
 * turns. All lookups share one Volley queue, and play and buffering state arrive as sticky
 * GlobalBus events between onStart and onStop.
 */
package lantevik.single.radio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.nemosofts.lk.view.PlayPauseView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.jetradarmobile.snowfall.SnowfallView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import lantevik.single.radio.dialog.ExitDialog;
import lantevik.single.radio.dialog.TimerCancelDialog;
import lantevik.single.radio.dialog.TimerStartDialog;
import lantevik.single.radio.ifSupported.IsRTL;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.item.ItemRadio;
import lantevik.single.radio.item.ItemRecorder;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;
import lantevik.single.radio.utils.AudioRecorder;
import lantevik.single.radio.utils.GlobalBus;
import lantevik.single.radio.utils.MessageEvent;
import lantevik.single.radio.utils.SharedPref;
import lantevik.single.radio.utils.TimeReceiver;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener and as the click listener for the play, timer and microphone
 * buttons, so onNavigationItemSelected and onClick route those events by view id.
 */
public class MainActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener,
		View.OnClickListener {

	/**
	 * Preferences store used by the theme, bitrate, sleep-timer and notification-badge logic;
	 * onCreate creates it before super.onCreate so the theme details can be read first.
	 */
	private SharedPref sharedPref;
	/**
	 * Stays null until the review-flow request succeeds; onBackPressed then runs the review before
	 * the exit dialog, otherwise it shows the dialog at once.
	 */
	private ReviewInfo reviewInfo;
	private ReviewManager manager;
	private DrawerLayout drawer;
	private PlayPauseView ppv_radio_play;
	private RelativeLayout rl_radio_loading;
	/**
	 * Countdown label for the sleep timer, visible only while updateTimer finds time left.
	 */
	private TextView textView_timer;
	private ImageView iv_microphone;
	private ImageView album_img;
	/**
	 * Badge with the count of notifications newer than the stored id; loadApkConf shows it and the
	 * notifications button hides it.
	 */
	private TextView unread_notifications;
	AudioManager am;
	/**
	 * Behavior of the bottom sheet that the swipe listener expands and collapses.
	 */
	private BottomSheetBehavior<CoordinatorLayout> bottomSheetBehavior;
	/**
	 * Drives the song-name poll, while showHandler drives the show poll; both are built with the
	 * activity on the main thread, so their runnables run there and may touch views.
	 */
	Handler handler = new Handler();
	Handler showHandler = new Handler();
	/**
	 * Milliseconds between ChangeSongName calls, so the title is redrawn every 2 s while resumed.
	 */
	int delay = 2000;
	/**
	 * Milliseconds between getCurrentShow calls; 60000 is one minute, so a new hour shows up
	 * within about a minute.
	 */
	int showDelay = 60000;
	/**
	 * Held in fields so each runnable can post itself again and onPause can remove exactly that
	 * instance.
	 */
	Runnable runnable;
	Runnable showRunnable;
	private RequestQueue mRequestQueue;
	TodayShowsAdapter todayShowsAdapter;
	/**
	 * Backing list of the today-shows RecyclerView. getCurrentShow clears and refills it in place,
	 * so the adapter keeps the same reference and only needs notifyDataSetChanged.
	 */
	private final ArrayList<TodayShowsModel> listTodayShows = new ArrayList<>();
	String deviceId;
	// -1 is no hour of the day, so the first call always loads today's shows.
	private int lastHourLoadTodayShows = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences exist and load the saved theme before super.onCreate, so the theme is in
		// place when the base activity sets itself up.
		sharedPref = new SharedPref(this);
		sharedPref.getThemeDetails();
		super.onCreate(savedInstanceState);
		IsRTL.ifSupported(this);
		IsScreenshot.ifSupported(this);
		// Publishes this activity through the static Callback.context; onSongChange sets it again
		// whenever a sticky song event arrives.
		Callback.context = this;

		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// One request queue serves every lookup of this screen; onDestroy stops it.
		mRequestQueue = Volley.newRequestQueue(this);
		// Maps the saved bitrate to a stream address: 128, 320 and 64 each pick their own stream,
		// and any other stored value falls back to the 128 stream.
		if(sharedPref.getRadioUrl()==128){
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/128.mp3";
		}else if(sharedPref.getRadioUrl()==320){
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/320.mp3";
		}else if(sharedPref.getRadioUrl()==64){
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/64.mp3";
		}else{
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/128.mp3";
		}

		drawer = findViewById(R.id.drawer_layout);
		((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

		findViewById(R.id.open_menu).setOnClickListener(view -> drawer.openDrawer(GravityCompat.START));

		// Requests review info in the background; the listener keeps only a successful result, so
		// a failed request leaves reviewInfo null.
		manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				reviewInfo = task.getResult();
			}
		});

		ppv_radio_play = findViewById(R.id.ppv_radio_play);
		rl_radio_loading = findViewById(R.id.rl_radio_loading);
		textView_timer = findViewById(R.id.textView_timer);
		iv_microphone = findViewById(R.id.iv_radio_microphone);
		unread_notifications = findViewById(R.id.unread_notifications);
		ImageView iv_timer = findViewById(R.id.iv_radio_timer);
		album_img = findViewById(R.id.albumIMG);

		ppv_radio_play.setOnClickListener(this);
		iv_timer.setOnClickListener(this);
		iv_microphone.setOnClickListener(this);

		SeekBar volumeSeekBar = findViewById(R.id.volumeSeekBar);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar runs from 0 to the device's number of music-stream steps and starts at the
		// current level.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change, including one set from code, goes straight to the music stream;
				// flag 0 means no system volume panel is shown.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Snow
		SnowfallView snowfallView = findViewById(R.id.view_snow_fall);
		// Snow shows only in dark mode with the snowfall preference on; every other combination
		// stops the animation and removes the view from layout.
		if (ApplicationUtil.isDarkMode()) {
			if(sharedPref.isSnowFall()){
				snowfallView.restartFalling();
				snowfallView.setVisibility(View.VISIBLE);
			}else{
				snowfallView.stopFalling();
				snowfallView.setVisibility(View.GONE);
			}
		}else {
			snowfallView.stopFalling();
			snowfallView.setVisibility(View.GONE);
		}
		
		bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
		bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View view, int newState) {}
			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
		});

		CoordinatorLayout rootLayout = findViewById(R.id.root_layout);
		// Vertical flings on the root layout drive the bottom sheet: an upward fling expands it
		// and a downward fling collapses it.
		View.OnTouchListener listener = new OnSwipeTouchListener(this) {
			public void onSwipeTop() {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
			public void onSwipeBottom() {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			}
		};
		rootLayout.setOnTouchListener(listener);
		View view_P1 = findViewById(R.id.now_playing);
		View view_P2 = findViewById(R.id.call_home);
		View view_P3 = findViewById(R.id.button_1_home);
		View view_P4 = findViewById(R.id.email_home);
		View view_P5 = findViewById(R.id.button_2_home);
		// These five views handle their own taps, so each forwards the touch to the swipe detector
		// and returns false, which leaves the event to the view's normal click handling.
		view_P1.setOnTouchListener((view, motionEvent) -> {
			listener.onTouch(view, motionEvent);
			return false;
		});
		view_P2.setOnTouchListener((view, motionEvent) -> {
			listener.onTouch(view, motionEvent);
			return false;
		});
		view_P3.setOnTouchListener((view, motionEvent) -> {
			listener.onTouch(view, motionEvent);
			return false;
		});
		view_P4.setOnTouchListener((view, motionEvent) -> {
			listener.onTouch(view, motionEvent);
			return false;
		});
		view_P5.setOnTouchListener((view, motionEvent) -> {
			listener.onTouch(view, motionEvent);
			return false;
		});

		RecyclerView todayShowsRecycler = findViewById(R.id.today_shows_list);
		todayShowsAdapter = new TodayShowsAdapter(listTodayShows);
		todayShowsRecycler.setLayoutManager(new LinearLayoutManager(this));
		todayShowsRecycler.setAdapter(todayShowsAdapter);

		// Restores the last found cover when the screen is created again, for example after the
		// settings item, which finishes this activity; the Callback fields are static and outlive
		// it.
		if (Callback.albumImgUrl != null && !Callback.albumImgUrl.equals("") &&
				!TextUtils.isEmpty(Callback.albumImgUrl)){
			loadImage(Callback.albumImgUrl);
		}

		findViewById(R.id.email_home).setOnClickListener(v -> startActivity(new Intent(this, SendMailActivity.class)));
		findViewById(R.id.open_chart).setOnClickListener(v -> startActivity(new Intent(this, ChartActivity.class)));
		findViewById(R.id.open_messages).setOnClickListener(v -> startActivity(new Intent(this, MessagesActivity.class)));
		findViewById(R.id.open_news).setOnClickListener(v -> startActivity(new Intent(this, NewsActivity.class)));
		findViewById(R.id.iv_radio_previous).setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
		findViewById(R.id.call_home).setOnClickListener(v -> openCallPhone(Constant.contact_call));
		// Shows the album title and cover held in Callback; openAlbumDialog shows a message
		// instead when no cover URL is known.
		album_img.setOnClickListener(view -> openAlbumDialog(Callback.Salbum, Callback.albumImgUrl));

		findViewById(R.id.open_notifications).setOnClickListener(v -> {
			// A non-zero currentNotifyID means loadApkConf saw a newer id than the stored one;
			// opening the list stores that id as read and hides the badge.
			if (Callback.currentNotifyID != 0){
				sharedPref.setLastNoti(Callback.currentNotifyID);
				unread_notifications.setVisibility(View.GONE);
			}
			startActivity(new Intent(this, NotificationsActivity.class));
		});
		findViewById(R.id.iv_radio_next).setOnClickListener(v -> {
			// ifSongName equal to "0" marks that no song title is known, so there is nothing to
			// look up.
			if (Objects.equals("0",Callback.ifSongName)){
				showSnackBar(getResources().getString(R.string.not_song_info));
			}else {
				// Splits the "Artist - Track" title at the first " - ": for "A - B - C" the artist
				// is "A" and the track "B - C". A title without the separator makes the whole
				// title the artist, and because replace then finds nothing, the track is the whole
				// title too.
				String artist = Callback.songName.split(" - ")[0];
				String track = Callback.songName.replace(artist + " - ", "");
				Intent intent = new Intent(this, SongActivity.class);
				intent.putExtra("artist", artist);
				intent.putExtra("track", track);
				intent.putExtra("image", Callback.albumImgUrl);
				intent.putExtra("audioUrl", Callback.SaudioUrl);
				ActivityCompat.startActivity(this, intent, null);
			}
		});
		// Same song-screen launch as the next button, started from a tap on the now-playing area.
		findViewById(R.id.now_playing).setOnClickListener(v -> {
			if (Objects.equals("0",Callback.ifSongName)){
				showSnackBar(getResources().getString(R.string.not_song_info));
			}else {
				String artist = Callback.songName.split(" - ")[0];
				String track = Callback.songName.replace(artist + " - ", "");
				Intent intent = new Intent(this, SongActivity.class);
				intent.putExtra("artist", artist);
				intent.putExtra("track", track);
				intent.putExtra("image", Callback.albumImgUrl);
				intent.putExtra("audioUrl", Callback.SaudioUrl);
				ActivityCompat.startActivity(this, intent, null);
			}
		});

		// Each bitrate button stores its choice, points Constant.radioUrl at that stream and sends
		// the player service an ACTION_PLAY intent so it plays the new address. The chosen button
		// is dimmed to alpha 180 and the other two reset to 255.
		findViewById(R.id.mp3_64).setOnClickListener(v -> {
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/64.mp3";
			sharedPref.setRadioUrl(64);

			Intent intent = new Intent(getApplicationContext(), PlayerService.class);
			// Resetting ifSongName to "0" hides the track line and blocks song lookups until
			// ifSongName changes again.
			Callback.ifSongName = "0";
			intent.setAction("action.ACTION_STOP");
			intent.setAction("action.ACTION_PLAY");
			startService(intent);

			findViewById(R.id.mp3_320).getBackground().setAlpha(255);
			findViewById(R.id.mp3_128).getBackground().setAlpha(255);
			findViewById(R.id.mp3_64).getBackground().setAlpha(180);
		});

		findViewById(R.id.mp3_128).setOnClickListener(v -> {
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/128.mp3";
			sharedPref.setRadioUrl(128);

			Intent intent = new Intent(getApplicationContext(), PlayerService.class);
			Callback.ifSongName = "0";
			intent.setAction("action.ACTION_STOP");
			intent.setAction("action.ACTION_PLAY");
			startService(intent);

			findViewById(R.id.mp3_320).getBackground().setAlpha(255);
			findViewById(R.id.mp3_128).getBackground().setAlpha(180);
			findViewById(R.id.mp3_64).getBackground().setAlpha(255);
		});

		findViewById(R.id.mp3_320).setOnClickListener(v -> {
			Constant.radioUrl = "https://icecast.stream.example/radio/8000/320.mp3";
			sharedPref.setRadioUrl(320);

			Intent intent = new Intent(getApplicationContext(), PlayerService.class);
			Callback.ifSongName = "0";
			intent.setAction("action.ACTION_STOP");
			intent.setAction("action.ACTION_PLAY");
			startService(intent);

			findViewById(R.id.mp3_320).getBackground().setAlpha(180);
			findViewById(R.id.mp3_128).getBackground().setAlpha(255);
			findViewById(R.id.mp3_64).getBackground().setAlpha(255);
		});

		// Dims the button of the stream in use at start; the match is on the exact address string,
		// so only these three addresses mark a button.
		if (Objects.equals(Constant.radioUrl, "https://icecast.stream.example/radio/8000/128.mp3")) {
			findViewById(R.id.mp3_128).getBackground().setAlpha(180);
		}else if (Objects.equals(Constant.radioUrl, "https://icecast.stream.example/radio/8000/320.mp3")){
			findViewById(R.id.mp3_320).getBackground().setAlpha(180);
		}else if (Objects.equals(Constant.radioUrl, "https://icecast.stream.example/radio/8000/64.mp3")){
			findViewById(R.id.mp3_64).getBackground().setAlpha(180);
		}
		// Runs each refresh once at creation; the Handler chains from onResume first repeat them 2
		// s and 60 s later.
		setIfPlaying();
		getTimeData();
		getCurrentShow();
		ChangeSongName();
		loadApkConf();
	}

	/**
	 * Hooks read by the base activity: the theme mode from preferences, the compat setting and
	 * activity_main as the layout.
	 */
	@Override
	public int setApplicationThemes() {
		return new SharedPref(this).getModeTheme();
	}

	@Override
	public int setAppCompat() {
		return AppCompat.COMPAT();
	}

	@Override
	public int setLayoutResourceId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onResume() {
		// Each runnable posts itself again before doing its work, so the chain repeats every delay
		// ms until onPause removes it. The first run comes one delay after resuming, not at once.
		handler.postDelayed(runnable = () -> {
			handler.postDelayed(runnable, delay);
			ChangeSongName();
		}, delay);

		// Same self-reposting pattern for the show schedule, once a minute.
		showHandler.postDelayed(showRunnable = () -> {
			showHandler.postDelayed(showRunnable, showDelay);
			getCurrentShow();
		}, showDelay);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// The chains stop while the screen is away; onResume starts them again.
		handler.removeCallbacks(runnable);
		showHandler.removeCallbacks(showRunnable);
		super.onPause();
	}

	/**
	 * Fetches the remote home-screen settings, called only from onCreate, and applies each object
	 * of the apk_conf array: up to two custom link buttons and the unread-notification badge.
	 */
	public void loadApkConf(){
		LinearLayout call_home = findViewById(R.id.call_home);
		LinearLayout email_home = findViewById(R.id.email_home);
		LinearLayout button_1_home = findViewById(R.id.button_1_home);
		LinearLayout button_2_home = findViewById(R.id.button_2_home);
		TextView button_1_home_name = findViewById(R.id.button_1_home_name);
		TextView button_2_home_name = findViewById(R.id.button_2_home_name);
		JsonObjectRequest jsonObject = new JsonObjectRequest(Request.Method.GET,
				"https://api.station.example/api.php?data=apk_conf&child", null,
				response -> {
					try {
						JSONArray jsonArray = response.getJSONArray("apk_conf");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObjects = jsonArray.getJSONObject(i);

							// A custom button takes the place of the call button only when both
							// its name and URL are non-empty; a tap then opens the URL with
							// ACTION_VIEW. A missing key throws JSONException, which ends the loop
							// over the remaining objects.
							if (!TextUtils.isEmpty(jsonObjects.getString("home_name_1")) &&
									!TextUtils.isEmpty(jsonObjects.getString("home_url_1"))){
								call_home.setVisibility(View.GONE);
								button_1_home.setVisibility(View.VISIBLE);
								button_1_home_name.setText(jsonObjects.getString("home_name_1"));
								button_1_home.setOnClickListener(view -> {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									try {
										intent.setData(Uri.parse(jsonObjects.getString("home_url_1")));
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
									startActivity(intent);
								});
							}

							// Same rule for the second button, which takes the place of the email
							// button.
							if (!TextUtils.isEmpty(jsonObjects.getString("home_name_2")) &&
									!TextUtils.isEmpty(jsonObjects.getString("home_url_2"))){
								email_home.setVisibility(View.GONE);
								button_2_home.setVisibility(View.VISIBLE);
								button_2_home_name.setText(jsonObjects.getString("home_name_2"));
								button_2_home.setOnClickListener(view -> {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									try {
										intent.setData(Uri.parse(jsonObjects.getString("home_url_2")));
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
									startActivity(intent);
								});
							}

							// On first run the stored id is 0, so the server's latest id is saved
							// as already seen and no badge appears. Later a larger server id shows
							// the difference as the count: stored 40 and server 43 shows "3", and
							// 43 goes to Callback.currentNotifyID for the notifications button to
							// store.
							if (sharedPref.getLastNoti() == 0){
								sharedPref.setLastNoti(jsonObjects.getInt("last_notify_id"));
							}else {
								if (jsonObjects.getInt("last_notify_id") > sharedPref.getLastNoti()){
									unread_notifications.setVisibility(View.VISIBLE);
									unread_notifications.setText(String.valueOf(jsonObjects.getInt("last_notify_id") - sharedPref.getLastNoti()));
									Callback.currentNotifyID = jsonObjects.getInt("last_notify_id");
								}
							}
						}
					} catch (JSONException e) {
					}
				}, error -> {
						});
		mRequestQueue.add(jsonObject);
	}

	/**
	 * Shows the programme for the current hour and fills today's list. It fetches only when the
	 * hour differs from the last fetch; within the same hour it just redraws the image saved in
	 * Callback.current_show_image.
	 */
	public void getCurrentShow() {
		int currentTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		TextView current_show = findViewById(R.id.tv_show);
		RoundedImageView fresh_logo = findViewById(R.id.tv_fresh_logo);
		ImageView iv_material = findViewById(R.id.iv_material);

		// The hour is stored before the request is sent, so a failed request is not repeated
		// within the same hour.
		if (lastHourLoadTodayShows != currentTime) {
			// AtomicBoolean lets the response lambda set a flag, which a captured local variable
			// could not be.
			AtomicBoolean isFound = new AtomicBoolean(false);
			lastHourLoadTodayShows = currentTime;
			listTodayShows.clear();
			// The image of the show on air is kept only if the new list has one for this hour.
			Callback.current_show_image = "";

			JsonObjectRequest jsonObject = new JsonObjectRequest(Request.Method.GET,
					"https://api.station.example/api.php?data=today_shows&child", null,
					response -> {
						try {
							JSONArray jsonArray = response.getJSONArray("shows");

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObjects = jsonArray.getJSONObject(i);
								int startTime = jsonObjects.getInt("startTime");
								int endTime = jsonObjects.getInt("endTime");

								// A show is on air when startTime <= hour < endTime: a show from
								// 14 to 16 matches at 14:xx and 15:xx but not at 16:00. The hours
								// are compared as given, so a show stored as 22 to 2 never
								// matches.
								if (currentTime >= startTime && currentTime < endTime) {
									// Without an image the default artwork stays, but the title is
									// still shown.
									if (!TextUtils.isEmpty(jsonObjects.getString("image"))) {
										fresh_logo.setVisibility(View.GONE);
										Callback.current_show_image = jsonObjects.getString("image");
										Picasso.get().load(jsonObjects.getString("image")).into(iv_material);
									}
									current_show.setText(jsonObjects.getString("title"));
									current_show.setVisibility(View.VISIBLE);
									isFound.set(true);
								}

								String title = jsonObjects.getString("title");
								String moderator = jsonObjects.getString("moderator");
								String time = jsonObjects.getString("time");
								String description = jsonObjects.getString("description");
								String image = jsonObjects.getString("image");
								// Every show of the day is listed, whether on air or not.
								listTodayShows.add(new TodayShowsModel(title, moderator, time, description, image, startTime, endTime));
							}

							todayShowsAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							// On a parse error the shows read before the bad entry stay in the
							// list and are shown.
							todayShowsAdapter.notifyDataSetChanged();
						}
					}, error -> todayShowsAdapter.notifyDataSetChanged());

			mRequestQueue.add(jsonObject);

			// Runs before the response arrives; a matching show in the response overrides this
			if (!isFound.get()) {
				fresh_logo.setVisibility(View.VISIBLE);
				current_show.setVisibility(View.GONE);
				iv_material.setImageResource(R.drawable.material_design_default);
			}
		} else {
			// Re-applies the saved image on each poll within the hour; an empty string means no
			// on-air show had an image.
			if (!Objects.equals(Callback.current_show_image, "")) {
				fresh_logo.setVisibility(View.GONE);
				Picasso.get().load(Callback.current_show_image).into(iv_material);
			}
		}
	}

	/**
	 * Looks up the current title on the iTunes search service and stores artist, track, album,
	 * cover and preview URL in Callback for the song screen and the album dialog.
	 */
	public void jsonSearchTrack() {
		// Clearing the fields first means a lookup with no result leaves them null, so the song
		// screen and dialog get no data from the previous song.
		Callback.albumImgUrl = null;
		Callback.Sartist = null;
		Callback.Strack = null;
		Callback.Salbum = null;
		Callback.SaudioUrl = null;

		// Every reserved character of the title is percent-encoded, so none can split or end the
		// query. limit=1 caps the results at a single track.
		String URL_track = "https://itunes.apple.com/search?term="
				+ Uri.encode(Callback.songName) + "&limit=1";

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET,URL_track ,null,
				response -> {
					try {
						JSONArray jsonArray = response.getJSONArray("results");
						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String image = jsonObject.getString("artworkUrl100");
							// Swaps the size token in the artwork address for a larger one: an
							// address containing 100x100 gets 300x300 in its place, and
							// openAlbumDialog later swaps 300x300 for 900x900.
							Callback.albumImgUrl = image.replace("100x100","300x300");
							Callback.Sartist = jsonObject.getString("artistName");
							Callback.Strack = jsonObject.getString("trackName");
							Callback.Salbum = jsonObject.getString("collectionName");
							Callback.SaudioUrl = jsonObject.getString("previewUrl");

							String tempAlbumUrl = Callback.albumImgUrl;
							if (!tempAlbumUrl.equals("") || !TextUtils.isEmpty(tempAlbumUrl)){
								Picasso.get().load(tempAlbumUrl).into(album_img);
								// Recording the loaded URL in ifAlbumImageChange keeps
								// ChangeSongName from loading the same cover again on its next
								// poll.
								Callback.ifAlbumImageChange = tempAlbumUrl;
							}
						}
					}  catch (JSONException e) {
						album_img.setImageResource(R.drawable.logo);
					}
					// Covers both an empty results array and a failed parse: the logo shows
					// whenever no cover URL was stored.
					if (Callback.albumImgUrl == null || Callback.albumImgUrl.equals("") ||
							TextUtils.isEmpty(Callback.albumImgUrl)) {
						album_img.setImageResource(R.drawable.logo);
					}
				},
				error -> album_img.setImageResource(R.drawable.logo));
		mRequestQueue.add(jsonObjectRequest);
	}

	/**
	 * Redraws artist and track from Callback.songName on each poll, starts a track lookup when the
	 * title changes, and reloads the cover when Callback.albumImgUrl differs from the one last
	 * shown.
	 */
	private void ChangeSongName() {
		String artist = Callback.songName.split(" - ")[0];
		String track = Callback.songName.replace(artist + " - ", "");

		TextView tv_artist = findViewById(R.id.tv_artist);
		TextView tv_track = findViewById(R.id.tv_track);

		tv_artist.setText(artist);
		tv_track.setText(track);

		// With no song info the track line is hidden and the artist line gets two lines, so the
		// whole title fits there.
		if (Objects.equals(Callback.ifSongName, "0")) {
			tv_track.setVisibility(View.GONE);
			tv_artist.setLines(2);
		} else {
			tv_track.setVisibility(View.VISIBLE);
			tv_artist.setLines(1);
		}

		if (TextUtils.isEmpty(artist)) {
			tv_artist.setVisibility(View.GONE);
		} else {
			tv_artist.setVisibility(View.VISIBLE);
		}

		// The track lookup runs once per distinct song name. lastSearchedSong remembers the last name
		// searched, so the 2 s poll does not repeat the request.
		if (!Objects.equals(Callback.songName, Callback.lastSearchedSong) && !Objects.equals(Callback.ifSongName, "0")) {
			// An empty artist part, as for a title starting with " - ", skips the lookup and shows
			// the logo.
			if (Callback.songName != null && !TextUtils.isEmpty(artist)){
				jsonSearchTrack();
			} else {
				album_img.setImageResource(R.drawable.logo);
			}
			Callback.lastSearchedSong = Callback.songName;
		}

		// ifAlbumImageChange holds the cover URL last drawn. Objects.equals treats two nulls as
		// equal, so a missing cover does not reload the logo on every poll.
		if (!Objects.equals(Callback.albumImgUrl, Callback.ifAlbumImageChange)) {
			if (Callback.albumImgUrl != null && !Callback.albumImgUrl.equals("") && !TextUtils.isEmpty(Callback.albumImgUrl)) {
				Picasso.get().load(Callback.albumImgUrl).into(album_img);
			} else {
				album_img.setImageResource(R.drawable.logo);
			}
			Callback.ifAlbumImageChange = Callback.albumImgUrl;
		}
	}

	/**
	 * Shows the cover in a full-width dialog with the given title; the 900x900 swap only changes
	 * addresses that carry the 300x300 token, and others load unchanged. Without a URL it shows a
	 * message instead.
	 */
	public void openAlbumDialog(String title, String albumUrl) {
		if (albumUrl != null && !albumUrl.equals("") && !TextUtils.isEmpty(albumUrl)) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_photo_view);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			dialog.findViewById(R.id.iv_close).setOnClickListener(view -> dialog.dismiss());

			ImageView dialog_album_image = dialog.findViewById(R.id.dialog_album_image);

			String url900 = albumUrl.replace("300x300","900x900");
			Picasso.get()
					.load(url900)
					.into(dialog_album_image);

			((TextView) dialog.findViewById(R.id.dialog_album_title)).setText(title);
			// The window size is set after show, giving a dialog that spans the screen width and
			// wraps its height.
			dialog.show();
			Window window = dialog.getWindow();
			assert window != null;
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}else {
			showSnackBar(getResources().getString(R.string.album_img_not));
		}
	}

	private void loadImage(String url) {
		Picasso.get()
				.load(url)
				.into(album_img);
	}

	/**
	 * Syncs the microphone icon with the recorder's static state; getTimeData and every buffer or
	 * play event call it.
	 */
	private void getRecording() {
		if (AudioRecorder.getIsRecord()){
			iv_microphone.setImageResource(R.drawable.ic_microphone_b);
		} else{
			iv_microphone.setImageResource(R.drawable.ic_microphone);
		}
	}

	/**
	 * A running service with isPlayed set keeps the icon in step with the player. Otherwise
	 * autoplay starts the stream at creation, or the icon shows the paused state.
	 */
	public void setIfPlaying(){
		if (PlayerService.getInstance() != null && Callback.isPlayed){
			changePlayPauseIcon(PlayerService.getIsPlaying());
		}else {
			if (Constant.isAutoplay){
				playPause();
			}else {
				changePlayPauseIcon(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_radio_microphone) {
			recordRadio();
		} else if (id == R.id.iv_radio_timer) {
			if(!sharedPref.getIsSleepTimeOn()){
				setStartTimer();
			}else {
				setCancelTimer();
			}
		} else if (id == R.id.ppv_radio_play) {
			playPause();
		}
	}

	/**
	 * Recording needs the audio and storage permissions and a playing stream; the button toggles
	 * between starting a new AudioRecorder and stopping the static one. When checkPer has to ask
	 * for a permission it returns false, so the user taps again after granting.
	 */
	private void recordRadio() {
		if (checkPer()) {
			if (!AudioRecorder.getIsRecord()) {
				if (PlayerService.getInstance() != null && Callback.isPlayed) {
					AudioRecorder audioRecorder = new AudioRecorder(this);
					audioRecorder.onStartRecord();
					iv_microphone.setImageResource(R.drawable.ic_microphone_b);
					Toast.makeText(MainActivity.this, getString(R.string.recording_start), Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(MainActivity.this, getString(R.string.not_start_fm), Toast.LENGTH_SHORT).show();
				}
			} else {
				AudioRecorder.onStopRecord();
				iv_microphone.setImageResource(R.drawable.ic_microphone);
				Toast.makeText(MainActivity.this, getString(R.string.recording_complete), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The dialog's hour and minute go to ApplicationUtil.convert_long as "h:m", and the result is
	 * added to the current time to give the alarm time. The random id from 0 to 99 is saved with
	 * that time so setCancelTimer and onDestroy can rebuild the same PendingIntent.
	 */
	private void setStartTimer() {
		new TimerStartDialog(MainActivity.this, (hourOfDay, minute) -> {
			String timerStart = hourOfDay + ":" + minute;
			long oneTime = ApplicationUtil.convert_long(timerStart);
			oneTime = oneTime + System.currentTimeMillis();
			int sleepId = new Random().nextInt(100);
			sharedPref.setSleepTime(true, oneTime,sleepId);

			Intent myAlarm = new Intent(MainActivity.this, TimeReceiver.class);
			// The request code is what tells this alarm's PendingIntent apart, because the
			// TimeReceiver intent is the same each time.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, sleepId, myAlarm, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// setExact with RTC_WAKEUP fires at the wall-clock time and wakes the device if it
			// sleeps.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, oneTime, pendingIntent);
			updateTimer(oneTime);

		}).showDialog();
	}

	/**
	 * Formats the time left as HH:MM:SS. For 3,725,000 ms left: hours 1, minutes 62 % 60 = 2,
	 * seconds 3725 % 60 = 5, giving 01:02:05. Hours are not wrapped, so 100 or more hours print
	 * three digits.
	 */
	private void updateTimer(long sleepTime) {
		long currentTime = System.currentTimeMillis();
		long timeDifference = sleepTime - currentTime;

		if (timeDifference > 0) {
			String hms = String.format("%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(timeDifference),
					TimeUnit.MILLISECONDS.toMinutes(timeDifference) % TimeUnit.HOURS.toMinutes(1),
					TimeUnit.MILLISECONDS.toSeconds(timeDifference) % TimeUnit.MINUTES.toSeconds(1));
			textView_timer.setVisibility(View.VISIBLE);
			textView_timer.setText(hms);

			// Update every second
			new Handler().postDelayed(() -> {
				if (sharedPref.getIsSleepTimeOn()) {
					updateTimer(sleepTime); // Update the timer if the sleep time is still on
				} else {
					textView_timer.setVisibility(View.GONE); // Hide the timer once the sleep time is off
				}
			}, 1000);
		} else {
			// Time is up
			textView_timer.setVisibility(View.GONE);
		}
	}

	/**
	 * Restarts the countdown from the stored alarm time when the screen is created, then sets the
	 * microphone icon.
	 */
	private void getTimeData() {
		if(sharedPref.getIsSleepTimeOn()){
			sharedPref.setCheckSleepTime();
			long sleepTime = sharedPref.getSleepTime();
			updateTimer(sleepTime);
		}
		getRecording();
	}

	/**
	 * Rebuilds the PendingIntent from the stored sleep id and the same TimeReceiver intent so it
	 * matches the one set in setStartTimer. It then cancels both the PendingIntent and the alarm
	 * and clears the stored timer.
	 */
	private void setCancelTimer() {
		new TimerCancelDialog(MainActivity.this, () -> {
			textView_timer.setVisibility(View.GONE);
			Intent myAlarm = new Intent(MainActivity.this, TimeReceiver.class);
			PendingIntent recurringAlarm = PendingIntent.getBroadcast(MainActivity.this, sharedPref.getSleepID(), myAlarm, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			recurringAlarm.cancel();
			alarms.cancel(recurringAlarm);

			sharedPref.setSleepTime(false, 0, 0);
			Toast.makeText(MainActivity.this, getString(R.string.stop_timer), Toast.LENGTH_SHORT).show();
		}).showDialog();
	}

	/**
	 * isPlayed decides the action: while playing it sends ACTION_STOP; otherwise ACTION_PLAY goes
	 * out only with a connected network. The icon is not changed here; onBufferChange updates it
	 * from the service's events.
	 */
	public void playPause() {
		Intent PlayPauseService = new Intent(this, PlayerService.class);
		if (Callback.isPlayed) {
			PlayPauseService.setAction("action.ACTION_STOP");
			startService(PlayPauseService);
		} else {
			if (isNetworkConnected()) {
				PlayPauseService.setAction("action.ACTION_PLAY");
				startService(PlayPauseService);
			} else {
				showSnackBar(getString(R.string.internet_not_connected));
			}
		}
	}

	/**
	 * Uses the active network's connected flag; no active network counts as offline.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Routes drawer items by id. The equalizer needs a playing stream, recordings need the
	 * permissions and no recording in progress, and settings replaces this screen by finishing it.
	 * The drawer closes after any item, and true marks the item as handled.
	 */
	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == R.id.nav_equalizer) {
			if (Callback.isPlayed){
				ActivityCompat.startActivity(MainActivity.this, new Intent(MainActivity.this, EqualizerActivity.class), null);
			}else {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.not_start_fm), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.nav_rec) {
			if (checkPer()){
				if(Callback.isRecording){
					Toast.makeText(MainActivity.this, getResources().getString(R.string.stop_record_first), Toast.LENGTH_SHORT).show();
				}else {
					ActivityCompat.startActivity(MainActivity.this, new Intent(MainActivity.this, RecordingsActivity.class), null);
				}
			}
		} else if (id == R.id.nav_email) {
			ActivityCompat.startActivity(MainActivity.this, new Intent(this, SendMailActivity.class), null);

		} else if (id == R.id.nav_shows) {
			ActivityCompat.startActivity(MainActivity.this, new Intent(MainActivity.this, ShowsActivity.class), null);

		} else if (id == R.id.nav_podcast) {
			ActivityCompat.startActivity(MainActivity.this, new Intent(MainActivity.this, PodcastActivity.class), null);

		} else if (id == R.id.nav_news) {
			ActivityCompat.startActivity(MainActivity.this, new Intent(MainActivity.this, NewsActivity.class), null);

		} else if (id == R.id.nav_web) {
			openWebView(Constant.Web_Url,getString(R.string.website));

		} else if (id == R.id.nav_contact) {
			openCallPhone(Constant.contact_call);

		} else if (id == R.id.nav_facebook) {
			openFbUrl(Constant.facebook_name);

		} else if (id == R.id.nav_instagram) {
			Intent instagram = new Intent(Intent.ACTION_VIEW);
			instagram.setData(Uri.parse(Constant.Instagram));
			startActivity(instagram);

		} else if (id == R.id.nav_twitter) {
			Intent twitter = new Intent(Intent.ACTION_VIEW);
			twitter.setData(Uri.parse(Constant.Twitter));
			startActivity(twitter);

		} else if (id == R.id.nav_team) {
			ActivityCompat.startActivity(this, new Intent(this, TeamActivity.class), null);

		} else if (id == R.id.nav_ads) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.station.example/reklama"));
			startActivity(intent);
		} else if (id == R.id.nav_settings) {
			overridePendingTransition(0, 0);
			startActivity(new Intent(this, SettingActivity.class));
			finish();
		}
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Passes the URL and title to WebActivity as the web_url and page_title extras.
	 */
	public void openWebView(String website_url, String page_title) {
		Intent in = new Intent(this, WebActivity.class);
		in.putExtra("web_url", website_url);
		in.putExtra("page_title", page_title);
		startActivity(in);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
	 * permission is needed.
	 */
	public void openCallPhone(String PhoneNo) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + PhoneNo));
		startActivity(intent);
	}

	protected void openFbUrl(String FACEBOOK_PAGE_ID) {
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookPageURL(FACEBOOK_PAGE_ID)));
		startActivity(facebookIntent);
	}

	public String getFacebookPageURL(String FACEBOOK_PAGE_ID) {
		String FACEBOOK_URL = "https://www.facebook.com/" + FACEBOOK_PAGE_ID;
		PackageManager packageManager = getPackageManager();
		try {
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			if (versionCode >= 3002850) { //newer versions of fb app
				return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
			} else {
				return "fb://page/" + FACEBOOK_PAGE_ID;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return FACEBOOK_URL; //normal web url
		}
	}

	/**
	 * When a player exists but is not set to play, closing this screen also stops the service and
	 * cancels any sleep alarm the same way setCancelTimer does; a playing stream keeps going. Any
	 * recording is stopped and the request queue halted in every case.
	 */
	@Override
	protected void onDestroy() {
		Callback.isAppOpen = false;
		if (PlayerService.exoPlayer != null && !PlayerService.exoPlayer.getPlayWhenReady()) {
			Intent PlaybackStatus = new Intent(getApplicationContext(), PlayerService.class);
			PlaybackStatus.setAction("action.ACTION_STOP");
			startService(PlaybackStatus);

			SharedPref sharedPref =new SharedPref(this);
			if(sharedPref.getIsSleepTimeOn()){
				Intent myAlarm = new Intent(MainActivity.this, TimeReceiver.class);
				PendingIntent recurringAlarm = PendingIntent.getBroadcast(MainActivity.this, sharedPref.getSleepID(), myAlarm, PendingIntent.FLAG_IMMUTABLE);
				AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				recurringAlarm.cancel();
				alarms.cancel(recurringAlarm);
				sharedPref.setSleepTime(false, 0, 0);
			}
		}
		AudioRecorder.onStopRecord();
		mRequestQueue.stop();
		super.onDestroy();
	}

	/**
	 * Back closes an open drawer first. Otherwise the in-app review runs when its info was loaded,
	 * and the exit dialog appears once that flow completes.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (!drawer.isDrawerOpen(GravityCompat.START)) {
			if (reviewInfo != null) {
				Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
				flow.addOnCompleteListener(task -> new ExitDialog(this));
			} else {
				new ExitDialog(this);
			}
		} else {
			drawer.closeDrawer(GravityCompat.START);
		}
	}

	/**
	 * Returns true when record-audio is already granted or the platform is older than M. A missing
	 * grant starts a request with code 101 and returns false at once, before the user answers.
	 */
	private Boolean requestAudioPermission() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				granted = false;
				String[] permission = {Manifest.permission.RECORD_AUDIO};
				requestPermissions(permission, 101);
			}
		} else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = false;
			String[] permission = {Manifest.permission.RECORD_AUDIO};
			requestPermissions(permission, 101);
		}
		return granted;
	}

	/**
	 * After audio, checks the storage permission for the running version: READ_MEDIA_AUDIO from
	 * TIRAMISU, READ_EXTERNAL_STORAGE from Q, WRITE_EXTERNAL_STORAGE from M. It returns true only
	 * when no request was needed; after any request the action must be tried again.
	 */
	public Boolean checkPer() {
		if (requestAudioPermission()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					String[] permission = {Manifest.permission.READ_MEDIA_AUDIO};
					requestPermissions(permission, 101); // Permission callback is received in MainActivity
				} else {
					return true;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
					requestPermissions(permission, 101); // Permission callback is received in MainActivity
				} else {
					return true;
				}
			} else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestPermissions(permission, 101); // Permission callback is received in MainActivity
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first result of request 101 is checked; a refusal shows a message and the action
	 * that asked stays undone.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted;
		if (requestCode == 101) {
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

			if (!permissionGranted) {
				showSnackBar(getResources().getString(R.string.err_cannot_use_features));
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Shows msg as a short Toast.
	 */
	private void showSnackBar(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sticky subscription: registering delivers the last posted ItemRadio at once, and each one
	 * points Callback.context back at this activity.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onSongChange(ItemRadio data) {
		Callback.context = this;
	}

	public void changePlayPauseIcon(Boolean isPlaying){
		ppv_radio_play.change(!isPlaying);
	}

	/**
	 * While buffering, the play button is hidden and disabled and the loading layout shows. When
	 * buffering ends the button comes back enabled with the icon set as for a playing stream.
	 */
	public void isBuffering(Boolean buffering) {
		if(buffering){
			ppv_radio_play.setVisibility(View.INVISIBLE);
			rl_radio_loading.setVisibility(View.VISIBLE);
		}else {
			ppv_radio_play.setVisibility(View.VISIBLE);
			rl_radio_loading.setVisibility(View.INVISIBLE);
			changePlayPauseIcon(true);
		}
		ppv_radio_play.setEnabled(!buffering);
	}

	/**
	 * A "buffer" message drives the buffering view, and any other message carries the play state
	 * in flag. Being sticky, the last event is replayed on each register in onStart, so the screen
	 * catches up after it was stopped.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onBufferChange(MessageEvent data) {
		if (data.message.equals("buffer")) {
			isBuffering(data.flag);
		} else {
			changePlayPauseIcon(data.flag);
		}
		getRecording();
	}

	/**
	 * Removes the sticky recorder event as soon as it arrives, so it is not delivered again at the
	 * next registration.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onRecorderChanged(ItemRecorder item) {
		GlobalBus.getBus().removeStickyEvent(item);
	}

	/**
	 * The bus delivers events to this screen only between onStart and onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		GlobalBus.getBus().register(this);
	}
	@Override
	public void onStop() {
		GlobalBus.getBus().unregister(this);
		super.onStop();
	}

	/**
	 * Turns vertical flings into onSwipeTop and onSwipeBottom calls, which callers override; both
	 * do nothing here.
	 */
	public static class OnSwipeTouchListener implements View.OnTouchListener {
		private final GestureDetector gestureDetector;
		public OnSwipeTouchListener(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		public void onSwipeTop() {
		}

		public void onSwipeBottom() {
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Returning true claims the gesture from its first touch, which GestureDetector needs
			 * before it reports a fling.
			 */
			@Override
			public boolean onDown(@NonNull MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only when it is more vertical than horizontal and both its
				// distance and vertical speed pass 100, in pixels and pixels per second. A move of
				// 150 down and 40 across at 500 px/s is a bottom swipe, while 80 down fails the
				// distance test. Positive diffY means the finger moved down the screen.
				boolean result = false;
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffY) > Math.abs(diffX)
						&& Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) {
						onSwipeBottom();
					} else {
						onSwipeTop();
					}
					result = true;
				}
				return result;
			}
		}
	}
}
