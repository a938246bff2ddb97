/*
 * Shows the saved theme and snowfall setting in a radio group and a switch, then writes each
 * change straight back through SharedPref, with no save step. Listeners are attached only after
 * the saved values are shown, so opening the screen writes nothing. Back and the toolbar arrow
 * both start MainActivity and finish this screen.
 */
package lantevik.single.radio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import lantevik.single.radio.R;
import lantevik.single.radio.ifSupported.IsScreenshot;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;
import lantevik.single.radio.utils.SharedPref;

/**
 * Chooses the theme (0 classic, 1 dark, 2 dark blue, 3 dark grey) and the snowfall effect, both
 * saved in SharedPref. MainActivity finished when this screen opened, so leaving starts it again
 * and it then reads the new theme.
 */
public class SettingActivity extends AppCompatActivity {

    private SharedPref sharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IsScreenshot.ifSupported(this);

        // Created before the controls below, which all read from it.
        sharedPref = new SharedPref(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        setTitle(R.string.settings);

        // Theme codes as utils.AppCompatActivity reads them
        RadioGroup rg = findViewById(R.id.rg);
        // Any code other than 1, 2 or 3, such as 0 or 7, selects classic.
        int theme = sharedPref.getModeTheme();
        if (theme == 1) {
            rg.check(R.id.tv_dark);
        } else if (theme == 2) {
            rg.check(R.id.tv_dark_blue);
        } else if (theme == 3) {
            rg.check(R.id.tv_dark_grey);
        } else {
            rg.check(R.id.tv_classic);
        }
        // Attached after rg.check, so setting the saved choice above does not save it again.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.tv_dark) {
                sharedPref.setModeTheme(1);
            } else if (checkedId == R.id.tv_dark_blue) {
                sharedPref.setModeTheme(2);
            } else if (checkedId == R.id.tv_dark_grey) {
                sharedPref.setModeTheme(3);
            } else {
                // Covers tv_classic and any other id, including -1 if the group is ever cleared.
                sharedPref.setModeTheme(0);
            }
        });

        SwitchCompat switch_snow_fall = findViewById(R.id.switch_snow_fall);
        // Set before the listener for the same reason as the radio group, so the initial value is
        // not saved again.
        switch_snow_fall.setChecked(sharedPref.isSnowFall());
        switch_snow_fall.setOnCheckedChangeListener((buttonView, isChecked) -> sharedPref.setSnowFall(isChecked));
    }

    @Override
    public int setApplicationThemes() {
        return ApplicationUtil.isTheme();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_setting;
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar's home both come here
        startActivity(new Intent(SettingActivity.this, MainActivity.class));
        // finish keeps this screen off the back stack, so back from MainActivity does not return
        // here.
        finish();
    }
}
