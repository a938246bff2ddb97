package lantevik.single.radio.utils;

/**
 * A player state change: message "buffer" with flag true while buffering, any other message
 * carries the play state in flag.
 */
public class MessageEvent {

    public final Boolean flag;
    public final String message;

    public MessageEvent(Boolean flag, String message) {
        this.flag = flag;
        this.message = message;
    }
}
