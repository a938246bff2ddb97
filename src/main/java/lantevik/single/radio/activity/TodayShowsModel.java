/*
 * Immutable record of one show in today's list. startTime and endTime are whole hours; the adapter
 * compares them with the current hour of day and prints them as the time range. The time and
 * description strings are carried alongside them.
 */
package lantevik.single.radio.activity;

public class TodayShowsModel {
    private final String title;
    private final String moderator;
    private final String time;
    private final String description;
    private final String image;
    /**
     * The hour the show begins, included in the on-air test. endTime is the first hour no longer
     * counted as on air.
     */
    private final int startTime;
    private final int endTime;

    public TodayShowsModel(String title, String moderator, String time, String description, String image, int startTime, int endTime) {
        this.title = title;
        this.moderator = moderator;
        this.time = time;
        this.description = description;
        this.image = image;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public String getModerator() {
        return moderator;
    }

    public String getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
