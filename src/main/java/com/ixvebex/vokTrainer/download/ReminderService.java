/*
 * A background service that posts one fixed notification. Tapping it opens MainActivity. After
 * posting, it hands the intent back to ServiceStarterReceiver.completeWakefulIntent. IntentService
 * runs onHandleIntent on its own worker thread, one intent at a time.
 */
package com.ixvebex.vokTrainer.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.welvedex.mathetrainer.MainActivity;
import com.welvedex.mathetrainer.R;

public class ReminderService extends IntentService {

    private NotificationManager notificationManager;

    public ReminderService() {
        // The name passed to IntentService is used for the worker thread.
        super("SchedulingService");
    }


    public void showNotification(String reminderText) {
        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Das ist mein lokaler Service")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(reminderText))
                .setContentText(reminderText);

        builder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new notification replace the one before it instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification("Die Notification hat funktioniert.");
        ServiceStarterReceiver.completeWakefulIntent(intent);
    }
}
