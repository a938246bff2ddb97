package lantevik.single.radio.constant;

import java.io.Serializable;

/**
 * Station settings held as mutable statics, not constants, so any code can overwrite them at
 * runtime.
 */
public class Constant implements Serializable {

    public static Boolean isAutoplay = true;

    /**
     * AudioRecorder reads this stream directly and saves the raw bytes into a .mp3 file. A
     * recording therefore keeps whatever format the server sends.
     */
    public static String radioUrl = "https://icecast.soundhub.example/radio/8000/128.mp3";

//             Social Media
            // Add facebook Id - enter only the name from fb url https://www.facebook.com/facebook_name/
            public static String facebook_name = "SampleStationFm";
            // Add twitter Url here
            public static String Twitter = "https://twitter.com/SampleStationFm/";
            // Add instagram Url here
            public static String Instagram = "https://www.instagram.com/sample_station_fm/";
    // Add web website url to show in about in app
    public static String Web_Url = "https://onair.example/";
    // Add company phone number to show in contact us section in app
    public static String contact_call = "+420555000111";
    // Add feadback email here to show in feadback section
    public static String feedback_email = "contact@onair.example";
    // About us Text
    public static String
            app_description = "Náš rádiový team se hlásí do služby na metropolitní frekvenci 103.6FM.",
            app_author = "Example Studio",
            app_email = "contact@onair.example",
            app_website = "https://onair.example/",
            privacyPolicyURL = "https://soundhub.example/terms/privacy-policy",
            termsURL = "https://soundhub.example/terms/terms",
            app_contact = "+420 555 000 111";

    // Splash time out
    public static int SPLASH_TIME_OUT = 2000;

    /**
     * Both flags start false, and nothing in these files changes them.
     */
    public static Boolean isRTL = false, isScreenshot = false;
}
