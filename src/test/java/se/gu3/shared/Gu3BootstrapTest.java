package se.gu3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.landetor.unityplugin.LandeTorProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Gu3BootstrapTest extends GameTest {

    @Test
    public void grantedPermissionStartsGameOnceWithExtrasAndSdkLogsIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<Gu3Bootstrap> boot = Robolectric.buildActivity(Gu3Bootstrap.class,
                new Intent().putExtra("notificationType", "local")).setup();

        Intent started = shadowOf(boot.get()).getNextStartedActivity();
        assertEquals(Gu3Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("local", started.getStringExtra("notificationType"));
        // A full pause-to-resume cycle must not start the game a second time, and a new intent
        // afterwards starts nothing.
        boot.pause().stop().restart().resume();
        assertTrue(boot.get().isFinishing());
        boot.newIntent(new Intent().putExtra("notificationType", "remote"));
        assertNull(shadowOf(boot.get()).getNextStartedActivity());

        // The intent Gu3Bootstrap started is used to build Gu3Activity, so its extras arrive as
        // they would on a device.
        Robolectric.buildActivity(Gu3Activity.class, started).setup();
        LandeTorProxy.initialize("game1", "google", "", "LandeTorListener", "1.0", false);
        assertEquals("login", event("login").getString("event"));
    }

    @Test
    public void deniedPermissionStillStartsGame() {
        ActivityController<Gu3Bootstrap> boot = Robolectric.buildActivity(Gu3Bootstrap.class).setup();
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(boot.get()).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(boot.get()).getLastRequestedPermission().requestedPermissions[0]);

        boot.get().onRequestPermissionsResult(74565, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Gu3Activity.class.getName(), shadowOf(boot.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
