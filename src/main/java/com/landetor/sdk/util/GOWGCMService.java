package com.landetor.sdk.util;

import android.app.IntentService;
import android.content.Intent;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.L;

/**
 * For each intent, on its worker thread, builds a GCMHelper from the "androidID" extra, requests a
 * token, and passes any non-null token to the LandeTor singleton tagged "gcm".
 */
public class GOWGCMService extends IntentService {

    private static final String TAG = "GOW_PLUGIN_SERVICE";
    private static final String[] TOPICS = {"global"};

    public GOWGCMService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Because we use IntentService, we are always running in background.
        try {

            L.i(TAG, "onHandleIntent");

            // If the singleton is not yet created, the intent is logged and dropped with no retry.
            if (LandeTor.getInstance() != null) {

                String androidID = intent.getStringExtra("androidID");
                GCMHelper gcm = new GCMHelper(androidID);
                if (gcm.isGCMAvailable()) {
                    String token = gcm.requestToken(this);

                    // A null token, caused by GCM being unavailable or a failed request, sends
                    // nothing.
                    if (token != null) {
                        L.i(TAG, "New GCM token received");
                        LandeTor.getInstance().updateToken(token, "gcm");
                    }
                }
            } else {
                L.e(TAG, "GOW not initialized");
            }

        } catch (Exception e) {
            L.e(TAG, "Failed to handle token intent");
            e.printStackTrace();
        }
    }
}
