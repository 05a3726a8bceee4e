/*
 * Start-up activity that asks for READ_EXTERNAL_STORAGE and then starts Gu3Activity, passing on
 * the extras of its latest intent. onStart and onNewIntent both go through updatePermissions. A
 * granted permission launches at once; otherwise the request result arrives in
 * onRequestPermissionsResult. Every result, granted or not, reaches launchNextActivity. The _once
 * flag makes each later start or new intent finish this activity instead of launching again.
 */
package se.gu3.shared;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

public class Gu3Bootstrap extends Activity
{
    static final String TAG = "Gu3Shared";
    /**
     * Matched in onRequestPermissionsResult so that only this activity's own request is handled
     * there.
     */
    private final int _requestCode = 74565;
    private boolean _once;
    private String _permission;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d(TAG, "Gu3Bootstrap created.");
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updatePermissions();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    	Log.d(TAG, "Gu3Bootstrap opened via new intent ");
        super.onNewIntent(intent);
        setIntent(intent);
        updatePermissions();
    }

    private void launchNextActivity()
    {
        // Once Gu3Activity has been started, returning here (onStart or onNewIntent) closes this
        // activity rather than starting a second copy.
        if (_once)
        {
        	Log.d(TAG, "Gu3Bootstrap already run - will exit.");
        	finish();
        	return;
        }

	    Log.d(TAG, "Gu3Bootstrap will attempt to launch app");

	    Intent intent = new Intent(this, Gu3Activity.class);

        // After onNewIntent calls setIntent, getIntent returns the newest intent, so its extras
        // are the ones passed on.
        if(this.getIntent() != null && this.getIntent().getExtras() != null) {
            intent.putExtras(this.getIntent().getExtras());
        }

        _once = true;
        startActivity(intent);
    }

    private void updatePermissions()
    {
        // When _once is set, the permission check is skipped and launchNextActivity finishes the
        // activity.
        if (_once || isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            launchNextActivity();
        }
        else
        {
            grantPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Both outcomes launch the app, so a denied permission does not block start-up.
     */
    public void handlePermissionRequest(boolean permissionFlag)
    {
        if (permissionFlag)
        {
             launchNextActivity();
        }
        else
        {
             launchNextActivity();
        }
    }

    public boolean isPermissionGranted(String permissionName)
    {
        // Below API 23 permissions are granted at install time, so this counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i(TAG, "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            return true;
        }

        boolean success = false;
        try
        {
            if (checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED)
            {
                Log.i(TAG, "permisssion '" + permissionName + "' already granted");
                success = true;
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
        }
        return success;
    }

    public void grantPermission(String permissionName)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Log.i(TAG, "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            handlePermissionRequest(true);
            return;
        }

        try
        {
            if (checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED)
            {
                Log.i(TAG, "permisssion " + permissionName + "already granted");
                handlePermissionRequest(true);
            }
            else
            {
                Log.i(TAG, "Constructing request");
                _permission = permissionName;
                // The answer arrives asynchronously in onRequestPermissionsResult with
                // _requestCode.
                ActivityCompat.requestPermissions(this, new String[] { permissionName }, _requestCode);
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
            handlePermissionRequest(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case _requestCode:
            // An empty result array, as when the request is interrupted, counts as a failure.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i(TAG, "onRequestPermissionsResult: success");
                handlePermissionRequest(true);
            }
            else
            {
            	Log.i(TAG, "onRequestPermissionsResult: failure");
                handlePermissionRequest(false);
            }
            return;
        }
    }
}
