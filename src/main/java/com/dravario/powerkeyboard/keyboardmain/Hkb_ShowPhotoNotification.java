/*
 * Posts one reminder notification on each start, then stops itself. On API 26 and later, it first
 * creates the channel the notification needs; tapping the notification opens
 * ChooseKeypadImage_Activity and clears the notification.
 */
package com.dravario.powerkeyboard.keyboardmain;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dravario.powerkeyboard.R;
import com.dravario.powerkeyboard.mykeyboard.ChooseKeypadImage_Activity;

/** Started by the daily alarm: posts the photo reminder, whose tap opens the chooser. */
public class Hkb_ShowPhotoNotification extends Service {
    static final String CHANNEL_ID = "photo_reminder";
    /**
     * A fixed id, so each new reminder replaces the previous one instead of stacking.
     */
    static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only from API 26, and creating one that already exists
            // leaves it in place, so this is safe to repeat on every start.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Keyboard photo", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(this, ChooseKeypadImage_Activity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require PendingIntents to declare mutability, and this one is never
        // changed after creation.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lang_current)
                .setContentTitle("Keyboard photo")
                .setContentText("Put a new photo behind your keyboard")
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
        // Stops only if no later start request arrived, since each start already finished its work
        // here.
        stopSelf(startId);
        // If the process is killed, the service is not recreated; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
