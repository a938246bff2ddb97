package lantevik.single.radio.utils;

import java.util.concurrent.TimeUnit;

import lantevik.single.radio.callback.Callback;

public class ApplicationUtil {

    // The theme code loaded by SharedPref.getThemeDetails().
    public static int isTheme() {
        return Callback.isDarkModeTheme;
    }

    public static Boolean isDarkMode() {
        return Callback.isDarkMode;
    }

    // "h:m" as a duration in milliseconds: "1:30" gives 5,400,000.
    public static long convert_long(String time) {
        String[] parts = time.split(":");
        return TimeUnit.HOURS.toMillis(Long.parseLong(parts[0])) + TimeUnit.MINUTES.toMillis(Long.parseLong(parts[1]));
    }
}
