/*
 * Schedules local notifications with AlarmManager and posts each one when its alarm broadcast
 * comes back to this receiver. startAlarm puts the title, text, payload, sound and vibration into
 * intent extras. It records the id in a comma-separated list in shared preferences and sets an
 * RTC_WAKEUP alarm whose PendingIntent request code is that id. cancelAll reads the same list to
 * cancel every listed alarm and clears the shown notifications. On Android O and later, startAlarm
 * creates a channel whose id is prefixed with the package name, and onReceive rebuilds the same
 * id. The static methods read UnityPlayer.currentActivity, so they need a running Unity activity.
 */
package se.gu3.shared;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class Gu3AlarmReceiver extends BroadcastReceiver {

    public static final String ALARMS_PREF = "alarms";
    public static final String PREFS_NAME = "NotificationsPrefs";
    public static final String DEFAULT_CHANNEL_ID = "channeldefault";
    public static final String DEFAULT_CHANNEL_DESCRIPTION = "Default channel";
    public static final long[] VIBRATE_PATTERN = {1000, 1000};
    public static final CharSequence DEFAULT_CHANNEL_NAME = "Default channel";
    /**
     * Starts at 1 because onReceive posts nothing for id 0. It is static, so it goes back to 1 in
     * a new process until startAlarm or cancelAll raises it past the stored ids.
     */
    static int lastNotificationId = 1;

    /**
     * Each shorter overload fills in defaults and ends in the nine-argument form: no payload or
     * audio, vibration on, and the default channel.
     */
    public static void startAlarm(String p_Title, String p_Label, int p_Delay) {
        startAlarm(p_Title, p_Label, p_Delay, "", "");
    }

    public static void startAlarm(String p_Title, String p_Label, int p_Delay, String p_payload) {
        startAlarm(p_Title, p_Label, p_Delay, p_payload, "");
    }

    public static void startAlarm(String p_Title, String p_Label, int p_Delay, String p_payload, String p_audioUri) {
        startAlarm(p_Title, p_Label, p_Delay, p_payload, p_audioUri, true);
    }

    public static void startAlarm(String p_Title, String p_Label, int p_Delay, String p_payload, String p_audioUri, boolean p_vibrate) {
        startAlarm(p_Title, p_Label, p_Delay, p_payload, p_audioUri, p_vibrate, DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, DEFAULT_CHANNEL_DESCRIPTION);
    }

    public static void startAlarm(String p_Title, String p_Label, int p_Delay, String p_payload, String p_audioUri, boolean p_vibrate, String p_channelId, CharSequence p_channelName, String p_channelDescription) {
        final Activity appActivity = UnityPlayer.currentActivity;
        SharedPreferences alarmPrefs = appActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String allAlarms = alarmPrefs.getString(ALARMS_PREF, "");
        // Moves lastNotificationId past every stored id so a new alarm never reuses a pending one.
        // For example, with "" stored, split yields [""], which is skipped, so the id stays 1 and
        // ",1" is saved. The next call sees ["", "1"], leaves the id at 2 and saves ",1,2".
        for (String alarmIdStr : allAlarms.split(",")) {
            if (!alarmIdStr.equals("") && Integer.parseInt(alarmIdStr) >= lastNotificationId)
                lastNotificationId = Integer.parseInt(alarmIdStr) + 1;
        }
        Log.i("Gu3AlarmReceiver", "startAlarm..." + lastNotificationId);

        Calendar calendar = Calendar.getInstance();
        // p_Delay is in seconds from now; AlarmManager fires an alarm with a zero or negative
        // delay, whose time is already past, at once.
        calendar.add(Calendar.SECOND, p_Delay);
        long time = calendar.getTimeInMillis();
        Log.i("Gu3AlarmReceiver", "alarm time + " + p_Delay);

        AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);

        Intent notifyIntent = new Intent(appActivity, Gu3AlarmReceiver.class);
        notifyIntent.putExtra("title", p_Title);
        notifyIntent.putExtra("label", p_Label);
        notifyIntent.putExtra("id", lastNotificationId);
        notifyIntent.putExtra("payload", p_payload);
        // Sound and lights are always flagged true here; onReceive reads only the "vibrate" and
        // "audioUri" extras.
        notifyIntent.putExtra("sound", true);
        notifyIntent.putExtra("vibrate", p_vibrate);
        notifyIntent.putExtra("lights", true);
        notifyIntent.putExtra("audioUri", p_audioUri);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Null or empty channel fields fall back to the defaults, so CreateNotificationChannel
            // always gets a non-empty id and name.
            String channelId = p_channelId == null || p_channelId.equals("") ? DEFAULT_CHANNEL_ID : p_channelId;

            CharSequence channelName = p_channelName == null || p_channelName.equals("") ? DEFAULT_CHANNEL_NAME : p_channelName;
            String channelDescription = p_channelDescription == null || p_channelDescription.equals("") ? DEFAULT_CHANNEL_DESCRIPTION : p_channelDescription;

            CreateNotificationChannel(channelId, p_audioUri, p_vibrate, channelName, channelDescription);

            // Stores the unprefixed id; onReceive adds the package prefix again so it matches the
            // channel created above.
            notifyIntent.putExtra("channelid", channelId);
        }

        Log.i("Gu3AlarmReceiver", "Setting alarmId=" + lastNotificationId);
        // The request code is the notification id, which keeps each alarm's PendingIntent distinct
        // and lets cancelAll find it again from the id alone.
        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(appActivity, lastNotificationId, notifyIntent, 0);

        // Add the alarm to the preferences, so they can be cleared all at once later
        Log.d("Gu3AlarmReceiver", "All alarms was: " + allAlarms);
        allAlarms += "," + lastNotificationId;
        Log.d("Gu3AlarmReceiver", "All alarms is now: " + allAlarms);

        // commit writes synchronously, so the id is saved before the alarm is set and cancelAll
        // can see it.
        alarmPrefs.edit().putString(ALARMS_PREF, allAlarms).commit();
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, notifyPendingIntent);

        // Moves past the id just used so the next call in this process starts above it.
        lastNotificationId++;
    }

    public static void cancelAll() {
        Log.d("Gu3AlarmReceiver", "Canceling all alarms");
        final Activity appActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences alarmPrefs = appActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String allAlarms = alarmPrefs.getString(ALARMS_PREF, "");
        // The list is emptied before the loop, so ids are dropped even if cancelling one of them
        // throws.
        alarmPrefs.edit().putString(ALARMS_PREF, "").commit();

        Log.d("Gu3AlarmReceiver", "All alarms: " + allAlarms);
        String[] allAlarmList = allAlarms.split(",");
        for (String alarmIdStr : allAlarmList) {
            if (!alarmIdStr.equals("")) {
                int alarmId = Integer.parseInt(alarmIdStr);
                // Raises lastNotificationId the same way startAlarm does, so ids issued after a
                // cancel stay above the old ones.
                if (alarmId >= lastNotificationId) {
                    lastNotificationId = alarmId + 1;
                }

                try {
                    Log.i("Gu3AlarmReceiver", "Canceling alarmId=" + alarmId);
                    // PendingIntent matching ignores extras, so a bare intent to this receiver
                    // with the same request code finds the alarm set by startAlarm.
                    PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(appActivity, alarmId, new Intent(appActivity, Gu3AlarmReceiver.class), 0);
                    alarmManager.cancel(notifyPendingIntent);
                } catch (Exception ex) {
                    Log.e("Gu3AlarmReceiver", "Canceling alarm err: " + ex);
                }
            }
        }

        NotificationManager nm = (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes notifications that have already been posted, not only the pending alarms.
        nm.cancelAll();
    }

    /**
     * Joins package and channel id with a dot, e.g. "a.b" and "channeldefault" give
     * "a.b.channeldefault".
     */
    static String GetUniqueChannelId(String p_package, String p_cid) {
        return String.format("%s.%s", p_package, p_cid);
    }
    
    static void CreateNotificationChannel(String p_cid, String p_audio, boolean p_vibrate) {
        CreateNotificationChannel(p_cid, p_audio, p_vibrate, DEFAULT_CHANNEL_NAME, DEFAULT_CHANNEL_DESCRIPTION);
    }

    /**
     * Recreating a channel with an existing id does not reset its sound or vibration on the system
     * side, so later calls with other settings leave the first ones in place.
     */
    static void CreateNotificationChannel(String p_cid, String p_audio, boolean p_vibrate, CharSequence p_name, String p_description) {

        final Activity appActivity = UnityPlayer.currentActivity;

        NotificationChannel channel = new NotificationChannel(GetUniqueChannelId(appActivity.getPackageName(), p_cid), p_name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(p_description);
        channel.enableVibration(p_vibrate);
        if(p_vibrate) {
            channel.setVibrationPattern(VIBRATE_PATTERN);
        }

        if(p_audio != null && !p_audio.equals("")) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(Uri.parse(p_audio), audioAttributes);
        }

        NotificationManager nm = (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);

        Log.d("Gu3AlarmReceiver", "Notification channel created with ID: " + GetUniqueChannelId(appActivity.getPackageName(), p_cid));
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Gu3AlarmReceiver", "Alarm Received!");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle bundle = intent.getExtras();

		Class<?> cls;
		try {
			// The tap target is loaded by name; if that class is missing, the alarm shows nothing.
			cls = context.getClassLoader().loadClass("se.gu3.shared.Gu3Activity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}

		try {
	        PackageManager manager = context.getPackageManager();
	        ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
	        String sNotifyIconName = "ic_notify";

			if (appInfo.metaData != null) {
		         // The "notify_icon" manifest meta-data can name the small-icon drawable; without
		         // it, "ic_notify" is looked up.
		         sNotifyIconName = appInfo.metaData.getString("notify_icon", "ic_notify");
		    }

	        final int iAppIconResid = appInfo.icon;
	        final int iNotifyIconResid = context.getResources().getIdentifier(sNotifyIconName, "drawable", context.getPackageName());

	        Log.i("Gu3AlarmReceiver", "appIconResId=" + iAppIconResid + ", notifyIconResId=" + iNotifyIconResid);

	        // getIdentifier returns 0 when the drawable does not exist, so the app icon is used as
	        // the small icon.
	        int iNotificationIconResid = iNotifyIconResid != 0 ? iNotifyIconResid : iAppIconResid;

			int id = bundle.getInt("id");
			Log.i("Gu3AlarmReceiver", "notify(" + id + ") with " + bundle.get("title") + ", " + bundle.get("label") + ", " + bundle.get("audioUri"));
			if (id != 0) {
				Intent launchIntent = new Intent(context, cls);
				launchIntent.putExtra("notificationId", id);
				launchIntent.putExtra("notificationType", "local");
				launchIntent.putExtra("notificationPayload", (String) bundle.get("payload"));
				launchIntent.putExtra("notificationTitle", (String) bundle.get("title"));
				launchIntent.putExtra("notificationText", (String) bundle.get("label"));


				String audio = (String) bundle.get("audioUri");
				boolean vibrate = bundle.getBoolean("vibrate");
				// Using the id as request code keeps one PendingIntent per notification, so taps
				// carry their own payload instead of sharing the extras of the first one.
				PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent, 0);

				Resources res = context.getResources();

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentIntent(contentIntent)
						.setSmallIcon(iNotificationIconResid)
						.setLargeIcon(BitmapFactory.decodeResource(res, iAppIconResid))
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setTicker((String) bundle.get("title"))
						.setAutoCancel(true)
						.setContentTitle((String) bundle.get("title"))
						.setChannelId((String) bundle.get("channelid"))
						.setContentText((String) bundle.get("label"));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					String cid = (String) bundle.get("channelid");
					builder.setChannelId(GetUniqueChannelId(context.getPackageName(), cid));
				} else {
					// These settings are ignored on Android version >= Build.VERSION_CODES.O
					if (vibrate) {
						builder.setVibrate(VIBRATE_PATTERN);
					}

					if (audio != null && !audio.equals("")) {
						builder.setSound(Uri.parse(audio));
					}
				}

				// Posting under the alarm id replaces any shown notification that has the same id.
				nm.notify(id, builder.build());
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
	}
}
