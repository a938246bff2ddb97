package lantevik.single.radio.activity;

/**
 * One entry of the "podcasts" array. pid is passed on to EpisodesActivity as received.
 */
public class PodcastModel {
    private final String pid;
    private final String name;
    private final String image;

    public PodcastModel(String pid, String name, String image) {
        this.pid = pid;
        this.name = name;
        this.image = image;
    }

    public String getPid() {
        return pid;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
