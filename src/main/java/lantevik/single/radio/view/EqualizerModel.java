package lantevik.single.radio.view;

/**
 * What the equalizer screen keeps in Callback.equalizerModel besides the Callback statics
 * (preset, band levels, bass, reverb): whether the effects are switched on.
 */
public class EqualizerModel {

    private boolean isEqualizerEnabled = true;

    public boolean isEqualizerEnabled() {
        return isEqualizerEnabled;
    }

    public void setEqualizerEnabled(boolean equalizerEnabled) {
        isEqualizerEnabled = equalizerEnabled;
    }
}
