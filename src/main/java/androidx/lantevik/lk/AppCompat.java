/*
 * Supplies three fixed integer codes through static methods, returning 1, 2 and 3.
 */
package androidx.lantevik.lk;

public class AppCompat {
    public static int SPLASH() {
        return 1;
    }

    public static int COMPAT() {
        return 2;
    }

    public static int COMPAT_N() {
        return 3;
    }
}
