/*
 * Shows an equalizer fragment, tinted with the accent color, bound to the audio session of
 * PlayerService's player. If reading the session or building the fragment throws, the stack trace
 * is printed and a "Not Supported" toast appears, leaving the frame empty.
 */
package lantevik.single.radio.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import lantevik.single.radio.R;
import lantevik.single.radio.utils.AppCompat;
import lantevik.single.radio.utils.AppCompatActivity;
import lantevik.single.radio.utils.ApplicationUtil;
import lantevik.single.radio.utils.ColorUtils;
import lantevik.single.radio.view.EqualizerFragment;

public class EqualizerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The session id ties the equalizer to the radio's audio output, so it is read from
            // the service instance and not from this screen.
            int mSessionId = PlayerService.getInstance().getAudioSessionID();
            EqualizerFragment equalizerFragment = EqualizerFragment.newBuilder()
                    .setAccentColor(ColorUtils.colorAccent(this))
                    .setAudioSessionId(mSessionId)
                    .build();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.eqFrame, equalizerFragment)
                    .commit();
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, "Not Supported", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_equalizer;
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
     * The toolbar's home item goes back the same way as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
