/*
 * Runs on the IntentService worker thread, once for each push that the receiver hands on. It reads
 * camp, title and message from the extras, makes sure the notification channel exists on Android
 * 8.0 and later, and posts a notification whose tap opens Gu3Activity. Only then does it report
 * the delivery to LandeTor and complete the wakeful intent, so the device stays awake until all of
 * this is done.
 */
package se.gu3.shared;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.landetor.sdk.LandeTor;

/**
 * Shows a push message that Gu3GcmBroadcastReceiver handed on, reports its delivery to the SDK
 * and releases the receiver's wake lock.
 */
public class Gu3GcmIntentService extends IntentService {
    public static final String TAG = "Gu3Shared";

    public Gu3GcmIntentService() {
        super("Gu3GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String camp = intent.getStringExtra("camp");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        Log.d(TAG, "push message " + camp + ": " + title);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = Gu3AlarmReceiver.GetUniqueChannelId(getPackageName(), Gu3AlarmReceiver.DEFAULT_CHANNEL_ID);
        // Created only while it is missing, so later pushes reuse the existing channel as it
        // stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, Gu3AlarmReceiver.DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(Gu3AlarmReceiver.DEFAULT_CHANNEL_DESCRIPTION);
            nm.createNotificationChannel(channel);
        }

        // The same launch extras as a local notification's, so the game reads both alike.
        int id = (int) System.currentTimeMillis();
        Intent launchIntent = new Intent(this, Gu3Activity.class);
        launchIntent.putExtra("notificationId", id);
        launchIntent.putExtra("notificationType", "remote");
        launchIntent.putExtra("notificationPayload", camp);
        launchIntent.putExtra("notificationTitle", title);
        launchIntent.putExtra("notificationText", message);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, launchIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(contentIntent)
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);
        nm.notify(id, builder.build());

        // Does nothing when LandeTor has no instance in this process; the notification is still
        // shown, but no event or callback follows.
        LandeTor.PushDelivered(camp, title, message);
        Gu3GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
