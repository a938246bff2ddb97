package lantevik.single.radio.activity;

/**
 * One entry of the "news" array, stored exactly as received. The image may be an empty string.
 */
public class NewsModel {
    private final String title;
    private final String des;
    private final String url;

    public NewsModel(String title, String des, String url) {
        this.title = title;
        this.des = des;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getDes() {
        return des;
    }

    public String getUrl() {
        return url;
    }
}
