/*
 * Goes through one start with the permission granted, then calls each proxy method the game would
 * use, waiting wherever the answer comes back later: offers, token, purchase verification, and the
 * ad's load, close and click. It asserts nothing itself; a wait that times out fails it.
 */
package se.gu3.shared;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.landetor.unityplugin.LandeTorProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Android launches the app, then this does Unity's part. Run it as the README says;
 * it prints what Unity gets ("Unity <-") and what the server stand-in gets ("server <-").
 */
public class StartExample extends GameTest {

    @Test
    public void start() throws Exception {
        ActivityController<Gu3Bootstrap> boot = Robolectric.buildActivity(Gu3Bootstrap.class).setup();
        // Prints the action of the permission request that Gu3Bootstrap started.
        System.out.println("Gu3Bootstrap asks: " + shadowOf(boot.get()).getNextStartedActivity().getAction());
        boot.get().onRequestPermissionsResult(74565, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Builds Gu3Activity from the intent Gu3Bootstrap started after the grant.
        Robolectric.buildActivity(Gu3Activity.class, shadowOf(boot.get()).getNextStartedActivity()).setup();

        LandeTorProxy.initialize("game1", "google", "1234", "LandeTorListener", "1.0", true);
        LandeTorProxy proxy = LandeTorProxy.instance();
        unity("Internal_OnSpecialOfferAppeared");
        event("token");
        proxy.acquire("gold", 50, "quest", 1, "map");
        proxy.consume("gems", 3, "shop", 1, "store");
        proxy.converting("{\"gold\":-10,\"gems\":1}", "exchange");
        proxy.profile("{\"level\":5}");
        proxy.reportError("crash", "at Game.update");
        proxy.pushReacted("winter-sale");
        proxy.setPushNotificationsEnable("false");
        proxy.setPushNotificationsEnable("true");
        proxy.inAppPurchased("gems_pack", "4.99", "USD", "t1", "receipt-1");
        unity("Internal_OnPurchaseVerified");

        proxy.loadAd();
        unity("Internal_OnAdLoaded");
        proxy.showAd();
        System.out.println("isAdLoaded after showAd: " + proxy.isAdLoaded());
        // Tapping the first child of the ad dialog's content stands for a user tapping the ad.
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        dialog.getChildAt(0).performClick();
        unity("Internal_OnAdClosed");
        // The click counts as reported once the server holds three adAction events.
        await("adAction clicked", () -> events("adAction").size() == 3);

        System.out.println("getServerTime: " + proxy.getServerTime());
        System.out.println("server got " + server.events.size() + " events");
    }
}
