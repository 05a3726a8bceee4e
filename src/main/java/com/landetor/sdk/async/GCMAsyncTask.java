/*
 * Requests a GCM token on an AsyncTask background thread and passes any non-empty result to the
 * LandeTor singleton on the UI thread. doInBackground returns "" when the singleton is missing,
 * GCM is unavailable, no token arrives, or an exception occurs, and onPostExecute ignores that
 * empty value.
 */
package com.landetor.sdk.async;

import android.content.Context;
import android.os.AsyncTask;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.L;
import com.landetor.sdk.util.GCMHelper;

public class GCMAsyncTask extends AsyncTask<Void, Void, String> {
    private static String TAG = "GCMAsyncTask";
    private Context context;
    private String androidID;
    public GCMAsyncTask(Context context, String androidID) {
        try {
            L.d(TAG, "GCMAsyncTask");
            this.androidID = androidID;
            this.context = context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            L.d(TAG, "doInBackground");
            // Without an instance there is nothing to report the token to later, so the request is
            // skipped.
            if(LandeTor.getInstance() != null) {
                GCMHelper gcm = new GCMHelper(androidID);
                if(gcm.isGCMAvailable()) {
                    String token = gcm.requestToken(context);
                    if (token != null) {
                        return token;
                    }
                }
            } else {
                L.e(TAG, "GOW not initialized");
            }
        }
        catch (Exception e) {
            L.e(TAG, "Failed to handle token intent");
            e.printStackTrace();
        }
        // Failure paths return "" rather than null, and onPostExecute filters out both.
        return "";
    }

    @Override
    protected void onPostExecute(String token) {
        try {
            L.d(TAG, "onPostExecute: "+token);
            if(token != null && !token.isEmpty()) {
                L.i(TAG, "New GCM token: " + token);
                // The token is stored with the source label "gcm".
                LandeTor.getInstance().updateToken(token, "gcm");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
