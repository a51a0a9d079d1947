/*
 * Keeps the app in the foreground with a persistent notification that opens MainActivity when
 * tapped. It does no other work and does not support binding.
 */
package com.dorvemex.pbscard.ext.stripe;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.config.AppConfig;

public class ReaderMonitorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_APP_NAME, "Reader monitor service started...");
        // Run in foreground with a persistent notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the persistent notification opens the main activity. Request code 1, its
        // notification id, keeps it apart from the trip notifications' PendingIntent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 1, notificationIntent, 0);

        Notification notification =
                new NotificationCompat.Builder(this, AppConfig.MAIN_NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("PBS Card")
                        .setContentText("PBS Card running")
                        .setSmallIcon(R.drawable.ic_credit_card)
                        .setContentIntent(pendingIntent)
                        .build();
        // Id 1 must be non-zero for startForeground, and calling it here meets the
        // startForegroundService requirement from ReaderConnector.startReaderMonitoring.
        startForeground(1, notification);
        // START_STICKY asks the system to recreate the service after killing it, which runs this
        // method again with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
