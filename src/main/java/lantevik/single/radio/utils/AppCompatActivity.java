/*
 * Base activity that picks its theme from two codes supplied by subclasses, applies it before the
 * framework creates the window, and then inflates the subclass's layout. The compat code chooses a
 * style family (1 App, 2 Theme, 3 Normal). The theme code then picks dark (1), blue (2) or grey
 * (3) within that family, and light for any other value.
 */
package lantevik.single.radio.utils;

import android.os.Bundle;

import lantevik.single.radio.R;

public abstract class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    public abstract int setApplicationThemes();
    public abstract int setAppCompat();
    public abstract int setLayoutResourceId();

    // styles.xml
    private int applicationThemes(int theme, int compat) {
        // Example: compat 3 with theme 2 fails this test, matches the next branch, and returns
        // R.style.NormalBlue.
        if (AppCompat.COMPAT() == compat) {
            if (theme == AppCompat.SPLASH()) {
                return R.style.ThemeDark;
            } else if (theme == AppCompat.COMPAT()) {
                return R.style.ThemeBlue;
            } else if (theme == AppCompat.COMPAT_N()) {
                return R.style.ThemeGrey;
            } else {
                return R.style.ThemeLight;
            }
        } else if (AppCompat.COMPAT_N() == compat) {
            if (theme == AppCompat.SPLASH()) {
                return R.style.NormalDark;
            } else if (theme == AppCompat.COMPAT()) {
                return R.style.NormalBlue;
            } else if (theme == AppCompat.COMPAT_N()) {
                return R.style.NormalGrey;
            } else {
                return R.style.NormalLight;
            }
        } else if (AppCompat.SPLASH() == compat){
            if (theme == AppCompat.SPLASH()) {
                return R.style.AppDark;
            } else if (theme == AppCompat.COMPAT()) {
                return R.style.AppBlue;
            } else if (theme == AppCompat.COMPAT_N()) {
                return R.style.AppGrey;
            } else {
                return R.style.AppLight;
            }
        } else {
            // For unknown codes, finish() is called while the theme is still returned and
            // applied.
            finish();
            if (theme == AppCompat.SPLASH()) {
                return R.style.AppDark;
            } else if (theme == AppCompat.COMPAT()) {
                return R.style.AppBlue;
            } else if (theme == AppCompat.COMPAT_N()) {
                return R.style.AppGrey;
            } else {
                return R.style.AppLight;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so the window and the
        // inflated views use the chosen style. The abstract getters are called at this point, so
        // subclasses must answer them without state that is set up later in onCreate.
        this.setTheme(applicationThemes(setApplicationThemes(), setAppCompat()));
        super.onCreate(savedInstanceState);
        setContentView(setLayoutResourceId());
    }
}
