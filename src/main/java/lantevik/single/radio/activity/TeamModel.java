/*
 * Immutable holder for one team entry's four strings, as read from the team JSON array. The image
 * string is what the adapter hands to Picasso, and it may be empty.
 */
package lantevik.single.radio.activity;

public class TeamModel {
    private final String title;
    private final String show;
    private final String description;
    private final String image;

    public TeamModel(String title, String show, String description, String image) {
        this.title = title;
        this.show = show;
        this.description = description;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getShow() {
        return show;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() { return image; }
}
