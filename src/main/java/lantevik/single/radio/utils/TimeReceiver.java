package lantevik.single.radio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lantevik.single.radio.activity.PlayerService;

/**
 * The sleep timer's alarm: at the deadline it stops the radio and turns the stored timer off.
 */
public class TimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PlayerService.class);
        serviceIntent.setAction("action.ACTION_STOP");
        context.startService(serviceIntent);

        new SharedPref(context).setSleepTime(false, 0, 0);
    }
}
