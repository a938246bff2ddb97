/*
 * Checks that choices made in SettingActivity reach MainActivity. choose() picks a theme and a
 * snowfall state, leaves with back, and builds MainActivity from the intent that SettingActivity
 * started. It then compares the window background and ColorUtils with the expected color, and the
 * snowfall view with the expected visibility. Static values in Callback and Constant are reset
 * around each test, because they outlive the activities.
 */
package lantevik.single.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Checkable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import lantevik.single.radio.activity.MainActivity;
import lantevik.single.radio.activity.SettingActivity;
import lantevik.single.radio.callback.Callback;
import lantevik.single.radio.constant.Constant;
import lantevik.single.radio.utils.ColorUtils;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
        Callback.isDarkModeTheme = 0;
        Callback.isPlayed = false;
    }

    @After
    public void tearDown() {
        Constant.isScreenshot = Constant.isRTL = false;
        Host.shutdown();
    }

    /** Chooses in Settings, leaves, checks the MainActivity it starts. */
    private void choose(int theme, boolean snow, int background, int snowShown) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(theme).performClick();
        View snowSwitch = settings.findViewById(R.id.switch_snow_fall);
        // A click toggles the switch, so it is clicked only when its state differs from the wanted
        // one.
        if (((Checkable) snowSwitch).isChecked() != snow) snowSwitch.performClick();
        // Leaving with back is expected to start MainActivity rather than just close settings.
        settings.onBackPressed();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The cast requires the decor background to be a ColorDrawable.
        assertEquals(main.getColor(background), ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
        assertEquals("ColorUtils as the theme", main.getColor(background), ColorUtils.colorBackground(main));
        assertEquals(snowShown, main.findViewById(R.id.view_snow_fall).getVisibility());
    }

    @Test
    public void chosenThemeAndSnowfallShowOnTheMainScreen() {
        // Snow shows with the dark and dark blue themes when switched on, but stays hidden under
        // classic even when on; dark sets the theme index to 1.
        choose(R.id.tv_dark, true, R.color.md_dark_background, View.VISIBLE);
        assertEquals(1, Callback.isDarkModeTheme);
        choose(R.id.tv_classic, true, R.color.md_classic_background, View.GONE);
        choose(R.id.tv_dark, false, R.color.md_dark_background, View.GONE);
        choose(R.id.tv_dark_blue, true, R.color.md_blue_background, View.VISIBLE);
    }

    @Test
    public void screenshotAndRtlFollowConstant() {
        int secure = android.view.WindowManager.LayoutParams.FLAG_SECURE;
        // Set before building the activity; tearDown restores both flags.
        Constant.isScreenshot = Constant.isRTL = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Masking isolates the FLAG_SECURE bit from the window's other flags.
        assertEquals(secure, main.getWindow().getAttributes().flags & secure);
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());
    }
}
