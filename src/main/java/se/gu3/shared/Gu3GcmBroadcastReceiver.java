package se.gu3.shared;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Passes each incoming message to Gu3GcmIntentService while holding a wake lock. The service must
 * call completeWakefulIntent to release it.
 */
public class Gu3GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    public static final String TAG = "Gu3Shared";

    @Override
    public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "broadcaster received a message");
        // Explicitly specify that Gu3GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                Gu3GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        // Reports success to the broadcast sender after the service has been started.
        setResultCode(Activity.RESULT_OK);
    }
}
