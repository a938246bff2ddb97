package lantevik.single.radio.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus that PlayerService posts to and the screens subscribe to.
 */
public class GlobalBus {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
