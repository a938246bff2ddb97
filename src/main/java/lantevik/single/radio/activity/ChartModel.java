/*
 * Holds one chart entry as five immutable strings (rank, artist, song, image URL and MP3 URL)
 * exactly as parsed from the response, with no checks.
 */
package lantevik.single.radio.activity;

public class ChartModel {
    private final String rank;
    private final String artist;
    private final String song;
    private final String image;
    private final String mp3;

    /**
     * Values are stored as given, and null or empty strings are accepted.
     */
    public ChartModel(String rank, String artist, String song, String image, String mp3) {
        this.rank = rank;
        this.artist = artist;
        this.song = song;
        this.image = image;
        this.mp3 = mp3;
    }

    public String getRank() {
        return rank;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public String getImage() {
        return image;
    }

    public String getMp3() {
        return mp3;
    }
}
