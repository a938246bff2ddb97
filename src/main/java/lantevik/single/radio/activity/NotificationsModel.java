package lantevik.single.radio.activity;

/**
 * One entry of the "notifications" array. etime is the server's time in milliseconds, kept as
 * the string it arrived as.
 */
public class NotificationsModel {
    private final String title;
    private final String des;
    private final String url;
    private final String etime;

    public NotificationsModel(String title, String des, String url, String etime) {
        this.title = title;
        this.des = des;
        this.url = url;
        this.etime = etime;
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

    public String getEtime() {
        return etime;
    }
}
