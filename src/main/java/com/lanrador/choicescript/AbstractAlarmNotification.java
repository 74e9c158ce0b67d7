/*
 * Receives a broadcast carrying an alarm message and the name of an activity class, and posts a
 * notification that opens that activity when tapped. The extras "alarm_message" and
 * "original_activity" are both read from the intent, and the class name is resolved by reflection.
 * The notification always uses id 0, so a new alarm replaces the one already shown instead of
 * adding another.
 */
package com.lanrador.choicescript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanrador.congresswolf.R;

public abstract class AbstractAlarmNotification extends BroadcastReceiver {
    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's name rather than
     * this abstract class's.
     */
    private final String LOG_TAG = this.getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "received broadcast");
        Bundle b = intent.getExtras();
        String comment = b.getString("alarm_message");
        String originalActivity = b.getString("original_activity");
        Class<?> activityClass;
        try {
            // An unknown class name is logged and rethrown unchecked, so nothing is posted for
            // that broadcast.
            activityClass = Class.forName(originalActivity);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "couldn't notify", e);
            throw new RuntimeException(e);
        }

        // Request code 0 and flags 0 are used for every alarm, and the intent only names the
        // activity class, without extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, activityClass), 0);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(comment)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each alarm overwrite the previous notification.
        notificationManager.notify(0, notification);
        Log.v(LOG_TAG, "notified");
    }
}
