package lantevik.single.radio.item;

/**
 * One recording file of the app's external files folder: a radio recording or a voice message.
 */
public class ItemRecorder {

    private final String name, path;
    private final long date;

    public ItemRecorder(String name, String path, long date) {
        this.name = name;
        this.path = path;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    // Last-modified time of the file in milliseconds
    public long getDate() {
        return date;
    }
}
