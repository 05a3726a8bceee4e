/*
 * Records the sender ID passed to the constructor and looks up the GoogleCloudMessaging and
 * InstanceID classes by name, leaving a field null when its class cannot be loaded. isGCMAvailable
 * combines these three conditions. requestToken checks them before calling
 * InstanceID.getInstance(context).getToken(androidID, "GCM", null). Every failure is logged and
 * results in a null token instead of a thrown exception.
 */
package com.landetor.sdk.util;

import android.content.Context;
import android.os.Bundle;

import com.landetor.sdk.L;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Requests a GCM token through the Google Play Services classes, looked up by reflection.
public class GCMHelper {

    private static final String TAG = "GCMHelper";

    private static final String REF_FULL_CLASS_GoogleCloudMessaging = "com.google.android.gms.gcm.GoogleCloudMessaging";
    private static final String REF_FULL_CLASS_InstanceID = "com.google.android.gms.iid.InstanceID";

    private static final String INSTANCE_ID_SCOPE = "GCM";

    Class<?> CloudMessaging = null;
    Class<?> InstanceID = null;
    String androidID = null;

    public GCMHelper(String androidID) {
        try {
            this.androidID = androidID;

            // Both lookups share one try block, so if the first class is missing the second lookup
            // is skipped and InstanceID also stays null.
            try {
                CloudMessaging = Class.forName(REF_FULL_CLASS_GoogleCloudMessaging);
                InstanceID = Class.forName(REF_FULL_CLASS_InstanceID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the first unmet condition is logged, checked in this order.
            if (CloudMessaging == null) {
                L.w(TAG, "GCM cannot be requested. Class " + REF_FULL_CLASS_GoogleCloudMessaging + " not found");
            } else if (InstanceID == null) {
                L.w(TAG, "GCM cannot be requested. Class " + REF_FULL_CLASS_InstanceID + " not found");
            } else if (this.androidID == null || this.androidID.isEmpty()) {
                L.w(TAG, "GCM cannot be requested. Android campaign not set.");
            } else {
                L.i(TAG, "GCM can be requested.");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isGCMAvailable() {
        return  (androidID != null && !androidID.isEmpty())
                && (CloudMessaging != null && InstanceID != null);
    }


    public String requestToken(Context context) {

        String token = null;

        try {

            if (isGCMAvailable()) {
                try {
                    Method mGetInstance = InstanceID.getMethod("getInstance", Context.class);
                    // getInstance is static, so it is invoked with a null receiver.
                    Object iid = mGetInstance.invoke(null, context);
                    Method mGetToken = InstanceID.getMethod("getToken", String.class, String.class, Bundle.class);
                    // The sender ID is passed as the authorized entity, with a null options
                    // Bundle.
                    token = (String) mGetToken.invoke(iid, androidID, INSTANCE_ID_SCOPE, null);
                } catch (NoSuchMethodException e) {
                    L.e(TAG, "Error while getting GCM token (NoSuchMethodException)");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    L.e(TAG, "[2] Error while getting GCM token (IllegalAccessException)");
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    // This exception wraps whatever getInstance or getToken threw itself.
                    L.e(TAG, "[3] Error while getting GCM token (InvocationTargetException)");
                    e.printStackTrace();
                } catch (Exception e) {
                    L.e(TAG, "[4] Error while getting GCM token (Exception)");
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return token;
    }
}
