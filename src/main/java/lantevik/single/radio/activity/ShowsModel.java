/*
 * Holds the five text fields of one show, set once in the constructor and read through getters;
 * jsonParse fills it and ShowsAdapter binds it.
 */
package lantevik.single.radio.activity;

public class ShowsModel {
    private final String title;
    private final String moderator;
    private final String time;
    private final String description;
    /**
     * The adapter shows the bundled logo when this is null or empty.
     */
    private final String image;

    public ShowsModel(String title, String moderator, String time, String description, String image) {
        this.title = title;
        this.moderator = moderator;
        this.time = time;
        this.description = description;
        this.image = image;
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

}
