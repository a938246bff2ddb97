/*
 * Turns a past timestamp in milliseconds into a Czech relative-time phrase by comparing it with
 * the current clock.
 */
package lantevik.single.radio.activity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeAgo {
    public String getTimeAgo(long time) {

        Date now = new Date();

        // All four differences are rounded down, so the checks go from the smallest unit upward.
        // For example, 90 000 ms is 90 s but 1 minute, so it gets the one-minute phrase. 5 400 000
        // ms is 90 minutes, which passes every minute check, and 1 hour then matches.
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - time);
        long diffInMin = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - time);
        long diffInHr = TimeUnit.MILLISECONDS.toHours(now.getTime() - time);
        long diffInDays = TimeUnit.MILLISECONDS.toDays(now.getTime() - time);

        if (diffInSec < 60) {
            return "Právě teď";
        } else if (diffInMin == 1) {
            return "před minutou";
        } else if (diffInMin > 1 && diffInMin < 60) {
            return "před " + diffInMin + " minutami";
        } else if (diffInHr == 1) {
            return "před hodinou";
        } else if (diffInHr > 1 && diffInHr < 24) {
            return "před " + diffInHr + " hodinami";
        } else if (diffInDays == 1) {
            return "před jedním dnem";
        } else {
            return "před " + diffInDays + " dny";
        }
    }
}
