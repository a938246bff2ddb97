/*
 * Exposes the fixed codes 1, 2 and 3, which AppCompatActivity and ColorUtils compare against their
 * theme and style-family values.
 */
package lantevik.single.radio.utils;

public class AppCompat {

    private final static int COMPAT_SPLASH = 1, COMPAT = 2, COMPAT_NORMAL = 3;

    public static int SPLASH() {
        return COMPAT_SPLASH;
    }

    public static int COMPAT() {
        return COMPAT;
    }

    public static int COMPAT_N() {
        return COMPAT_NORMAL;
    }
}
