/*
 * Drives the Unity proxy against the stub server and checks both what the server received and what
 * was sent back to Unity. The tests cover event fields, purchase verification, the offer list, the
 * server clock, the ad cycle and the push setting.
 */
package com.landetor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.landetor.sdk.protocol.commands.AdvActionCommand;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import se.gu3.shared.GameTest;

public class LandeTorProxyTest extends GameTest {
    @Test
    public void economyAndProfileEventsReachServerWithTheirFields() throws Exception {
        LandeTorProxy proxy = startGame("");
        proxy.acquire("gold", 50, "quest", 1, "map");
        proxy.consume("gems", 3, "shop", 1, "store");
        proxy.converting("{\"gold\":-10,\"gems\":1}", "exchange");
        proxy.profile("{\"level\":5}");
        proxy.reportError("crash", "at Game.update");
        proxy.pushReacted("winter-sale");
        proxy.updateToken("tok-1", "gcm");

        // The assertions join several fields into one string, so a single mismatch shows the whole
        // event.
        JSONObject acquire = event("acquire");
        assertEquals("gold 50 quest map", acquire.getString("currency") + " " + acquire.getInt("amount") + " "
                + acquire.getString("source") + " " + acquire.getString("place"));
        JSONObject consume = event("consume");
        assertEquals("gems 3 shop store", consume.getString("currency") + " " + consume.getInt("amount") + " "
                + consume.getString("sink") + " " + consume.getString("place"));
        JSONObject converting = event("converting");
        assertEquals(-10, converting.getJSONObject("resources").getInt("gold"));
        assertEquals("exchange", converting.getString("place"));
        assertEquals(5, event("profile").getJSONObject("params").getInt("level"));
        assertEquals("at Game.update", event("error").getString("stacktrace"));
        assertEquals("winter-sale", event("pushReacted").getString("camp"));
        assertEquals("tok-1", event("token").getString("token"));
    }

    @Test
    public void purchaseIsVerifiedAndCarriesOfferCampaign_unparsablePriceOrNoCurrencySendsNothing() throws Exception {
        LandeTorProxy proxy = startGame("");
        // Waits for the login reply's offer, so that currentOffer can find winter-sale for
        // gems_pack when the receipt is built.
        unity("Internal_OnSpecialOfferAppeared");
        // The unparsable price 1,99 and the null currency are expected to send no receipt, so only
        // t1's receipt reaches the server.
        proxy.inAppPurchased("gems_pack", "1,99", "USD", "t0", "receipt-0");
        proxy.inAppPurchased("gems_pack", "4.99", null, "t0", "receipt-0");
        proxy.inAppPurchased("gems_pack", "4.99", "USD", "t1", "receipt-1");

        JSONObject receipt = event("receipt");
        // The price 4.99 is expected to reach the server as 499.
        assertEquals(499, receipt.getDouble("price"), 0.001);
        assertEquals("USD", receipt.getString("currency"));
        assertEquals("winter-sale", receipt.getString("camp"));
        assertEquals(1, events("receipt").size());
        JSONObject verdict = new JSONObject(unity("Internal_OnPurchaseVerified"));
        assertEquals("t1", verdict.getString("transactionID"));
        assertEquals("rejected", verdict.getString("verifyState"));
    }

    @Test
    public void offersAppearAndDisappearWithTheServersList() throws Exception {
        // The returned file is rewritten below to change what the running stub lists.
        File config = serveConfig(new String(Files.readAllBytes(new File("stubs/server.json").toPath())));

        LandeTorProxy proxy = startGame("");
        JSONObject offer = new JSONObject(unity("Internal_OnSpecialOfferAppeared"));
        assertEquals("winter-sale", offer.getString("camp"));
        assertEquals("blue", offer.getJSONObject("custom").getString("color"));

        Files.write(config.toPath(), "{\"offers\": []}".getBytes());
        // The profile event only triggers a request; its reply's empty offers list makes onReply
        // report winter-sale as gone, and the proxy hands Unity its product.
        proxy.profile("{}");
        assertEquals("gems_pack", unity("Internal_OnSpecialOfferDisappeared"));
    }

    @Test
    public void serverTimeIsTheServersClock() throws Exception {
        // One hour ahead; the check below allows one minute of difference.
        server.clockAhead = 3600000;
        LandeTorProxy proxy = startGame("");
        // The server has the login before its reply is read; the reply's offer follows the time.
        unity("Internal_OnSpecialOfferAppeared");
        long ahead = Long.parseLong(proxy.getServerTime()) - System.currentTimeMillis();
        assertEquals(3600000, ahead, 60000);
    }

    @Test
    public void adLoadsShowsAndClosesOnTap() throws Exception {
        LandeTorProxy proxy = startGame("");
        proxy.loadAd();
        unity("Internal_OnAdLoaded");
        assertTrue(proxy.isAdLoaded());

        proxy.showAd();
        // showAd clears the campaign before the dialog is built, so the ad reads as not loaded at
        // once.
        assertFalse(proxy.isAdLoaded());
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The banner is the only child of the dialog's content, and this tap counts as the click.
        content.getChildAt(0).performClick();
        unity("Internal_OnAdClosed");

        // The order follows when each event was queued: after the bitmap was cached, after the
        // dialog was shown, and on the tap.
        await("clicked", () -> events("adAction").size() == 3);
        String[] actions = {AdvActionCommand.LOADED, AdvActionCommand.SHOWED, AdvActionCommand.CLICKED};
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], events("adAction").get(i).getString("adAction"));
            assertEquals("ad-spring", events("adAction").get(i).getString("camp"));
        }
    }

    @Test
    public void adLoadFailsWithoutCampaign() throws Exception {
        // With an empty config the ad reply carries no campaign, so loadAd's getString throws and
        // only onAdLoadFailed follows.
        serveConfig("{}");
        LandeTorProxy proxy = startGame("");
        proxy.loadAd();
        unity("Internal_OnAdLoadFailed");
        assertFalse(proxy.isAdLoaded());
    }

    @Test
    public void pushOffSendsBlankTokenAndOnSendsItAgain() throws Exception {
        LandeTorProxy proxy = startGame("");
        proxy.updateToken("tok-1", "gcm");
        event("token");
        proxy.setPushNotificationsEnable("false");
        await("blank token", () -> events("token").size() == 2);
        proxy.setPushNotificationsEnable("true");
        await("token again", () -> events("token").size() == 3);
        // Three token events: the known token, a blank one while push is off, and the same token
        // again once push is back on.
        assertEquals("", events("token").get(1).getString("token"));
        assertEquals("tok-1", events("token").get(2).getString("token"));
    }
}
