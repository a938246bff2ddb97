/*
 * Robolectric test that the equalizer screen acts on the player's own audio session and keeps its
 * settings between openings. DeviceEqualizer replaces Robolectric's Equalizer so bands have a
 * range and presets. Its levels array is shared by every Equalizer instance, so a separately made
 * Equalizer can read what the screen set. setUp resets the Callback statics the screen reads, so
 * each run starts as a first opening.
 */
package lantevik.single.radio;

import static lantevik.single.radio.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.*;

import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.Arrays;

import lantevik.single.radio.activity.*;
import lantevik.single.radio.callback.Callback;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /** A device's equalizer (Robolectric's has no range, no presets): -1500..1500 mB, two presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Static, so one array holds the device's band levels for all Equalizer objects; the test
         * zeroes it to prove that reopening reapplies the levels.
         */
        static final short[] levels = new short[5];
        @Implementation protected short[] getBandLevelRange() { return new short[]{-1500, 1500}; }
        @Implementation protected short getNumberOfPresets() { return 2; }
        @Implementation protected String getPresetName(short p) { return "P" + p; }
        @Implementation protected void setBandLevel(short band, short level) { levels[band] = level; }
        @Implementation protected short getBandLevel(short band) { return levels[band]; }
        /**
         * Band b gets (b - 2) * 300 * (p + 1), so preset 1 gives -1200, -600, 0, 600 and 1200.
         */
        @Implementation protected void usePreset(short p) { for (int b = 0; b < 5; b++) levels[b] = (short) ((b - 2) * 300 * (p + 1)); }
    }

    @Before
    public void setUp() throws Exception {
        Host.boot();
        Callback.isPlayed = false;
        // Makes the next EqualizerFragment.onCreate take its first-opening branch.
        Callback.isEqualizerReloaded = true;
        Callback.seekbarpos = new int[5];
        Callback.presetPos = 0;
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    private static EqualizerActivity open(MainActivity main) {
        ((NavigationView) main.findViewById(nav_view)).getMenu().performIdentifierAction(nav_equalizer, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // null when the drawer item starts nothing.
        return intent == null ? null : Robolectric.buildActivity(EqualizerActivity.class, intent).setup().get();
    }

    private static int bar(EqualizerActivity eq, int id) {
        return ((SeekBar) eq.findViewById(id)).getProgress();
    }

    @Test
    public void equalizerActsOnThePlayersSessionAndKeepsItsState() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is playing yet, so the item starts nothing and only shows the not_start_fm
        // toast.
        assertNull(open(main));
        assertEquals(main.getString(R.string.not_start_fm), ShadowToast.getTextOfLatestToast());

        // Waits up to 15000 ms for playback to start and a PlayerService instance to exist.
        assertTrue(Host.waitFor(() -> Callback.isPlayed && PlayerService.getInstance() != null, 15000));
        EqualizerActivity eq = open(main);
        Spinner presets = eq.findViewById(equalizer_preset_spinner);
        // Position 2 is preset 1 (0 is the custom entry), so band 4 becomes 1200 mB and its bar
        // 1500 + 1200 on the 0..3000 scale.
        presets.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("preset moves the bars", 1500 + 1200, bar(eq, seekBar5));

        // A key press counts as a user change. The bar's key step is one twentieth of 3000, which
        // is 150, so band 2 goes from 0 to 150 mB and the spinner falls back to custom.
        eq.findViewById(seekBar3).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        // A new Equalizer on the same session reads the shared levels, which shows the change
        // reached the player's session.
        Equalizer session = new Equalizer(0, PlayerService.getInstance().getAudioSessionID());
        assertEquals(150, session.getBandLevel((short) 2));
        assertEquals("custom", 0, presets.getSelectedItemPosition());

        eq.finish();
        // With the device levels zeroed, any nonzero level after reopening has to come from the
        // stored Callback values being reapplied.
        Arrays.fill(DeviceEqualizer.levels, (short) 0);
        eq = open(main);
        // The bars come back from Callback.seekbarpos: 150 and 1200, each plus the 1500 offset.
        assertEquals(1500 + 150, bar(eq, seekBar3));
        assertEquals(1500 + 1200, bar(eq, seekBar5));
        assertEquals("reapplied", 1200, session.getBandLevel((short) 4));
    }
}
