/*
 * Holds one episode as parsed by EpisodesActivity.jsonParse: six strings fixed at construction.
 * EpisodesAdapter reads them to fill a row, load its image and pass its URL to playEpisode.
 */
package lantevik.single.radio.activity;

public class EpisodesModel {
    private final String eid;
    private final String episode_title;
    private final String episode_description;
    private final String episode_url;
    private final String episode_image;
    private final String time;

    /**
     * Arguments come in the order the parser reads them; the last one is returned by
     * getEpisode_time.
     */
    public EpisodesModel(String eid, String episode_title, String episode_description, String episode_url, String episode_image, String time) {
        this.eid = eid;
        this.episode_title = episode_title;
        this.episode_description = episode_description;
        this.episode_url = episode_url;
        this.episode_image = episode_image;
        this.time = time;
    }

    public String getEid() {
        return eid;
    }

    public String getEpisode_title() {
        return episode_title;
    }

    public String getEpisode_description() {
        return episode_description;
    }

    public String getEpisode_url() {
        return episode_url;
    }

    public String getEpisode_image() {
        return episode_image;
    }

    public String getEpisode_time() {
        return time;
    }
}
