/*
 * Shows a full-screen splash, then after a fixed delay opens MainActivity and closes itself, but
 * only if audio is already playing or a network connection is active. Otherwise it shows a dialog
 * that cannot be dismissed. Its retry button reruns the same check, and its exit button closes the
 * screen. The first check and every retry go through loadAboutData, so retrying repeats exactly
 * the launch decision.
 */
package lantevik.single.radio.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import lantevik.single.radio.utils.ColorUtils;
import lantevik.single.radio.utils.LanguageConfig;
import lantevik.single.radio.utils.SharedPref;

public class SplashActivity extends AppCompatActivity {

    /**
     * When the app-language flag is set, the base context is swapped for one set up with the
     * locale saved in preferences. attachBaseContext runs before onCreate, so every resource this
     * screen resolves, including the dialog strings, uses that language.
     */
    @Override
    protected void attachBaseContext(Context context) {
        if (Callback.isAppLanguage){
            super.attachBaseContext(LanguageConfig.changeLanguage(context, new SharedPref(context).getLocale()));
        } else {
            super.attachBaseContext(context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        hideStatusBar();

        SharedPref sharedPref = new SharedPref(this);
        sharedPref.getThemeDetails();

        findViewById(R.id.rl_splash).setBackgroundColor(ColorUtils.colorBackground(this));

        loadAboutData();
    }

    /**
     * If playback is already under way (the player exists, is set to play when ready, and the
     * played flag is true), the network check is skipped, so a listener who is already playing is
     * not blocked while offline. Otherwise an active connection is required.
     */
    private void loadAboutData() {
        if (PlayerService.exoPlayer != null && PlayerService.exoPlayer.getPlayWhenReady() && Callback.isPlayed) {
            openMainActivity();
        } else if (isNetworkConnected()) {
            openMainActivity();
        } else {
            errorDialog(getString(R.string.internet_not_connected), getString(R.string.error_connect_net_tryagain));
        }
    }

    /**
     * The Handler is created on the main thread, so the start runs there after SPLASH_TIME_OUT
     * milliseconds. finish() removes the splash so Back does not return to it.
     */
    private void openMainActivity() {
        new Handler().postDelayed(() -> {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        }, Constant.SPLASH_TIME_OUT);
    }

    /**
     * Asks ConnectivityManager for the active network. A null result, meaning no active network,
     * counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void hideStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void errorDialog(String title, String msg) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(title);

        alertDialog.setMessage(msg);

        alertDialog.setCancelable(false);

        // Only the no-internet dialog gets a retry button. It is recognised by comparing the title
        // with the same string resource the caller passed.
        if(title.equals(getString(R.string.internet_not_connected))) {

            alertDialog.setNegativeButton(getString(R.string.retry), (dialog, which) -> loadAboutData());
        }

        alertDialog.setPositiveButton(getString(R.string.exit), (dialog, which) -> finish());

        alertDialog.show();
    }
}
