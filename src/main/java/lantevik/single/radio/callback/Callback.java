/*
 * Holds process-wide mutable state as public static fields that other classes read and write
 * directly, with no accessors or locking. Every field is static, so serializing a Callback
 * instance carries none of this state.
 */
package lantevik.single.radio.callback;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import lantevik.single.radio.item.ItemRecorder;
import lantevik.single.radio.view.EqualizerModel;

public class Callback implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Context context;

    public static EqualizerModel equalizerModel;
    public static int presetPos;

    public static Boolean
            isAppOpen = false,
            isDarkMode = false,
            isAppLanguage = false;

    /**
     * ColorUtils reads this theme code as 1 dark, 2 blue and 3 grey. The default 0, like any other
     * value, gives the classic colours.
     */
    public static int isDarkModeTheme = 0;
    public static String songName = "", lastSearchedSong = "", Sartist = "", Strack = "", Salbum = "", SaudioUrl = "";
    public static int lastHourLoadTodayShows;
    public static String
            ifSongName = "0", ifAlbumImageChange = "";
    public static int currentNotifyID = 0;

    public static String current_show_image = "";
    public static String albumImgUrl = "https://soundhub.example/upload/photos/2022/12/bCxYk2Mf5LGC6YZpH9Pa_05_285286566685689d1b6f271e0301f140_image_small.jpg";
    public static Boolean isPlayed = false, isRadioPlayAfterMp3 = false;

    /**
     * The recording task sets this when it opens its output file. Closing it from
     * AudioRecorder.onStopRecord makes that task's next write throw, which ends the recording.
     */
    public static FileOutputStream fileOutputStream;
    public static ArrayList<ItemRecorder> arrayList_play_rc = new ArrayList<>();
    public static int playPos_rc = 0;
    public static boolean isRecording = false;
    public static boolean isEqualizerReloaded = true;

    public static int[] seekbarpos = new int[5];
    public static short reverbPreset = -1;
    public static short bassStrength = -1;
    public static double ratio = 1.0;
}
