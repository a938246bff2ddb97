/*
 * Wraps the private "setting_app" preferences with typed getters and setters. Every setter writes
 * through one shared Editor and commits with apply(). getThemeDetails copies the stored theme into
 * the Callback statics that ApplicationUtil reads, so it has to run before a screen asks for its
 * theme. The sleep timer is three keys written together by setSleepTime; setCheckSleepTime and
 * TimeReceiver clear it by writing false, 0 and 0.
 */
package lantevik.single.radio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import lantevik.single.radio.callback.Callback;

/**
 * The app's saved settings: theme, snowfall, language, stream bitrate, last seen notification id
 * and the sleep timer.
 */
public class SharedPref {

    private static final String TAG_THEME = "theme", TAG_SNOW_FALL = "snow_fall", TAG_LOCALE = "locale",
            TAG_RADIO_URL = "radio_url", TAG_LAST_NOTI = "last_noti",
            TAG_SLEEP_TIME_ON = "sleep_time_on", TAG_SLEEP_TIME = "sleep_time", TAG_SLEEP_ID = "sleep_id";

    private final SharedPreferences sharedPreferences;
    /**
     * A single Editor shared by all setters; setSleepTime puts three values on it and commits them
     * with one apply().
     */
    private final SharedPreferences.Editor editor;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences("setting_app", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public int getModeTheme() {
        return sharedPreferences.getInt(TAG_THEME, 0);
    }

    public void setModeTheme(int theme) {
        editor.putInt(TAG_THEME, theme).apply();
    }

    // Classic (0) is the only light theme; every other code is a dark one.
    public void getThemeDetails() {
        Callback.isDarkModeTheme = getModeTheme();
        Callback.isDarkMode = Callback.isDarkModeTheme != 0;
    }

    public Boolean isSnowFall() {
        return sharedPreferences.getBoolean(TAG_SNOW_FALL, true);
    }

    public void setSnowFall(Boolean snowFall) {
        editor.putBoolean(TAG_SNOW_FALL, snowFall).apply();
    }

    public String getLocale() {
        return sharedPreferences.getString(TAG_LOCALE, "");
    }

    public int getRadioUrl() {
        // An int bitrate, 128 when none has been saved.
        return sharedPreferences.getInt(TAG_RADIO_URL, 128);
    }

    public void setRadioUrl(int bitrate) {
        editor.putInt(TAG_RADIO_URL, bitrate).apply();
    }

    public int getLastNoti() {
        return sharedPreferences.getInt(TAG_LAST_NOTI, 0);
    }

    public void setLastNoti(int id) {
        editor.putInt(TAG_LAST_NOTI, id).apply();
    }

    /**
     * The flag, deadline and id go out in one apply(), so they change together.
     */
    public void setSleepTime(Boolean isSleepTimeOn, long sleepTime, int id) {
        editor.putBoolean(TAG_SLEEP_TIME_ON, isSleepTimeOn);
        editor.putLong(TAG_SLEEP_TIME, sleepTime);
        editor.putInt(TAG_SLEEP_ID, id);
        editor.apply();
    }

    public Boolean getIsSleepTimeOn() {
        return sharedPreferences.getBoolean(TAG_SLEEP_TIME_ON, false);
    }

    public long getSleepTime() {
        // 0 when no timer is stored; setCheckSleepTime treats 0 as a deadline already passed.
        return sharedPreferences.getLong(TAG_SLEEP_TIME, 0);
    }

    public int getSleepID() {
        return sharedPreferences.getInt(TAG_SLEEP_ID, 0);
    }

    // A deadline that has already passed turns the timer off.
    public void setCheckSleepTime() {
        // Example: a deadline one second ago, or the default 0, resets the flag, time and id to
        // false, 0 and 0, while a future deadline stays. Only the stored values change; no alarm
        // is touched here.
        if (getSleepTime() <= System.currentTimeMillis()) {
            setSleepTime(false, 0, 0);
        }
    }
}
