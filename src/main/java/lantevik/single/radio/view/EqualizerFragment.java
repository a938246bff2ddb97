/*
 * Drives an equalizer, a bass boost and a reverb on one audio session and mirrors their settings
 * in Callback statics, so the settings outlive the screen. onCreate releases the effects left from
 * an earlier opening, makes new ones on the session id from the arguments, seeds defaults on the
 * first opening and reapplies the stored values. onCreateView then builds the controls, and each
 * listener writes both the Callback value and the live effect. The preset spinner and band bars
 * feed each other: a preset moves the bars, and moving a bar by hand sets the spinner back to its
 * first entry. Builder packs the accent colour and session id into the arguments.
 */
package lantevik.single.radio.view;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;

/**
 * Equalizer, bass boost and reverb on one audio session: on/off switch, preset spinner ("Custom"
 * plus the Equalizer's presets), five bands. The values live in Callback, so reopening the
 * screen shows and reapplies them.
 */
public class EqualizerFragment extends Fragment {

    /**
     * Keys written by Builder and read in onCreate and onCreateView.
     */
    private static final String ARG_ACCENT_COLOR = "accent_color";
    private static final String ARG_AUDIO_SESSION_ID = "audio_session_id";

    /**
     * Index i in each array is Equalizer band i; every band loop in this class runs over these
     * five entries.
     */
    private static final int[] BAND_SEEKBARS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4, R.id.seekBar5};
    private static final int[] BAND_LABELS = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5};

    /**
     * Static so the effects keep acting on the sound after the screen closes. The next opening
     * releases them and makes new ones on the session it is given.
     */
    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static PresetReverb presetReverb;

    /**
     * Filled in onCreateView so the preset listener can move each bar.
     */
    private final SeekBar[] seekBars = new SeekBar[5];
    private Spinner presetSpinner;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt gives 0 when Builder never set a session id.
        int audioSessionId = requireArguments().getInt(ARG_AUDIO_SESSION_ID);

        // All three effects are assigned together below, so a non-null equalizer stands for the
        // whole set from the previous opening.
        if (equalizer != null) {
            equalizer.release();
            bassBoost.release();
            presetReverb.release();
        }
        // Priority 0 for each effect. The static fields are overwritten here, which is why the old
        // instances are released first.
        equalizer = new Equalizer(0, audioSessionId);
        bassBoost = new BassBoost(0, audioSessionId);
        presetReverb = new PresetReverb(0, audioSessionId);

        // isEqualizerReloaded is true until the first opening: flat bands (seekbarpos starts at
        // 0 mB), "Custom", no bass boost and no reverb.
        if (Callback.isEqualizerReloaded) {
            Callback.equalizerModel = new EqualizerModel();
            Callback.bassStrength = 0;
            Callback.reverbPreset = PresetReverb.PRESET_NONE;
            // Cleared so that later openings keep the user's switch state, bass and reverb instead
            // of resetting them.
            Callback.isEqualizerReloaded = false;
        }

        // Reapply what Callback keeps (a preset's levels were kept in seekbarpos when it was chosen).
        for (short band = 0; band < 5; band++) {
            // seekbarpos holds millibels as ints and is cast to short for setBandLevel.
            equalizer.setBandLevel(band, (short) Callback.seekbarpos[band]);
        }
        bassBoost.setStrength(Callback.bassStrength);
        presetReverb.setPreset(Callback.reverbPreset);
        // The effects stay attached to the session while off; a fresh EqualizerModel starts
        // enabled.
        setEffectsEnabled(Callback.equalizerModel.isEqualizerEnabled());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        int accentColor = requireArguments().getInt(ARG_ACCENT_COLOR);
        ColorStateList accent = ColorStateList.valueOf(accentColor);

        view.findViewById(R.id.equalizer_back_btn).setOnClickListener(v -> requireActivity().onBackPressed());

        // Off: the blocker covers the controls. The switch is accent when on, grey when off.
        View equalizerBlocker = view.findViewById(R.id.equalizerBlocker);
        SwitchCompat equalizerSwitch = view.findViewById(R.id.equalizer_switch);
        // The checked state comes first because the first matching state wins; the empty state set
        // matches everything else and gives grey.
        ColorStateList switchTint = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accentColor, Color.GRAY});
        equalizerSwitch.setThumbTintList(switchTint);
        equalizerSwitch.setTrackTintList(switchTint);
        // Checked before the listener is attached, so restoring the state does not run
        // setEffectsEnabled a second time.
        equalizerSwitch.setChecked(Callback.equalizerModel.isEqualizerEnabled());
        equalizerBlocker.setVisibility(equalizerSwitch.isChecked() ? View.GONE : View.VISIBLE);
        equalizerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Callback.equalizerModel.setEqualizerEnabled(isChecked);
            setEffectsEnabled(isChecked);
            equalizerBlocker.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });

        // Bands: the seek bar runs from the lowest to the highest level (millibels).
        short minLevel = equalizer.getBandLevelRange()[0];
        short maxLevel = equalizer.getBandLevelRange()[1];
        for (short band = 0; band < 5; band++) {
            // A final copy of the loop index for the listener, since band itself changes after the
            // listener is made.
            final short b = band;
            TextView label = view.findViewById(BAND_LABELS[band]);
            label.setText(formatFrequency(equalizer.getCenterFreq(band)));
            seekBars[band] = view.findViewById(BAND_SEEKBARS[band]);
            // Example: a range of -1500..1500 mB gives a bar max of 3000; a stored level of 150
            // becomes progress 1650, and the listener turns 1650 back into 150.
            seekBars[band].setMax(maxLevel - minLevel);
            // Set before the listener is attached, so restoring the position writes nothing back
            // to Callback or the equalizer.
            seekBars[band].setProgress(Callback.seekbarpos[band] - minLevel);
            tint(seekBars[band], accent);
            seekBars[band].setOnSeekBarChangeListener(new ProgressListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This runs for setProgress calls from code too, which is how a chosen
                    // preset's levels reach Callback.seekbarpos.
                    Callback.seekbarpos[b] = progress + minLevel;
                    equalizer.setBandLevel(b, (short) Callback.seekbarpos[b]);
                    // A band moved by hand leaves the preset: the spinner shows "Custom".
                    if (fromUser) {
                        Callback.presetPos = 0;
                        // When the spinner's listener then sees position 0, it only records
                        // presetPos and leaves the bands as they are.
                        presetSpinner.setSelection(0);
                    }
                }
            });
        }

        // Assigned after the band listeners exist; they only read it when a user moves a bar, and
        // by then it is set.
        presetSpinner = view.findViewById(R.id.equalizer_preset_spinner);
        ArrayList<String> presets = new ArrayList<>();
        presets.add("Vlastní");
        // Equalizer preset i sits at spinner position i + 1, after the custom entry at 0.
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            presets.add(equalizer.getPresetName(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.row_spinner_equalizer, presets);
        adapter.setDropDownViewResource(R.layout.row_spinner_equalizer);
        presetSpinner.setAdapter(adapter);
        ViewCompat.setBackgroundTintList(presetSpinner, accent);
        presetSpinner.setSelection(Callback.presetPos);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Callback.presetPos = position;
                // Position 0 is "Custom": the bands keep their levels. A preset moves the bars,
                // whose listeners keep its levels in Callback.seekbarpos.
                if (position > 0) {
                    // Example: spinner position 2 applies Equalizer preset 1.
                    equalizer.usePreset((short) (position - 1));
                    for (short band = 0; band < 5; band++) {
                        // Each setProgress fires that bar's listener with fromUser false, so it
                        // stores the level in seekbarpos and sets the same level again without
                        // touching the spinner.
                        seekBars[band].setProgress(equalizer.getBandLevel(band) - minLevel);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Bass strength 0..1000 and reverb PRESET_NONE..PRESET_PLATE: the maxima are in the layout.
        SeekBar bassSeekBar = view.findViewById(R.id.controllerBass);
        // Set before the listener is attached, so restoring the strength does not apply it again.
        bassSeekBar.setProgress(Callback.bassStrength);
        tint(bassSeekBar, accent);
        bassSeekBar.setOnSeekBarChangeListener(new ProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // BassBoost takes a short; the layout's maximum of 1000 keeps progress in range.
                Callback.bassStrength = (short) progress;
                bassBoost.setStrength(Callback.bassStrength);
            }
        });

        SeekBar reverbSeekBar = view.findViewById(R.id.controller3D);
        reverbSeekBar.setProgress(Callback.reverbPreset);
        tint(reverbSeekBar, accent);
        reverbSeekBar.setOnSeekBarChangeListener(new ProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Callback.reverbPreset = (short) progress;
                presetReverb.setPreset(Callback.reverbPreset);
            }
        });
        return view;
    }

    /**
     * Static because it works on the static effects; onCreate calls it before any view exists.
     */
    private static void setEffectsEnabled(boolean enabled) {
        equalizer.setEnabled(enabled);
        bassBoost.setEnabled(enabled);
        presetReverb.setEnabled(enabled);
    }

    private static void tint(SeekBar seekBar, ColorStateList accent) {
        seekBar.setProgressTintList(accent);
        seekBar.setThumbTintList(accent);
    }

    // getCenterFreq gives milliHertz: "60 Hz", "3,6 kHz".
    private static String formatFrequency(int milliHertz) {
        int hertz = milliHertz / 1000;
        // Integer division drops fractions of a hertz first. From 1000 Hz up, the value is shown
        // in kHz with one decimal, using the default locale's separator.
        return hertz < 1000 ? hertz + " Hz" : String.format(Locale.getDefault(), "%.1f kHz", hertz / 1000f);
    }

    /**
     * Only progress changes matter here.
     */
    private abstract static class ProgressListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Collects the arguments in a Bundle that build() attaches to a new fragment; any value left
     * unset reads as 0 in the fragment.
     */
    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setAccentColor(int accentColor) {
            args.putInt(ARG_ACCENT_COLOR, accentColor);
            return this;
        }

        public Builder setAudioSessionId(int audioSessionId) {
            args.putInt(ARG_AUDIO_SESSION_ID, audioSessionId);
            return this;
        }

        public EqualizerFragment build() {
            EqualizerFragment fragment = new EqualizerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
