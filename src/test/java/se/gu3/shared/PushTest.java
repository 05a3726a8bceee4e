/*
 * Checks remote push: the GCM token reaches the server both from the project id passed to
 * initialize and from GOWGCMService given a sender id as androidID; a GCM RECEIVE broadcast is
 * handed to Gu3GcmIntentService, which tells Unity, reports pushDelivered with the campaign and
 * posts a notification that reopens Gu3Activity.
 */
package se.gu3.shared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.landetor.sdk.util.GOWGCMService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends GameTest {

    @Test
    public void androidProjectIdAndGcmServiceBothSendTheGcmToken() throws Exception {
        startGame("1234");
        JSONObject token = event("token");
        assertEquals("gcm", token.getString("provider"));
        assertEquals(InstanceID.getInstance(app).getToken("1234", "GCM", null), token.getString("token"));

        Intent intent = new Intent(app, GOWGCMService.class).putExtra("androidID", "5678");
        Robolectric.buildService(GOWGCMService.class, intent).create().startCommand(0, 1);
        // Waits for a count of two, since event would return at once with the first token.
        await("second token", () -> events("token").size() == 2);
        assertEquals(InstanceID.getInstance(app).getToken("5678", "GCM", null), event("token").getString("token"));
    }

    @Test
    public void pushMessageIsShownAndReportedAsDelivered() throws Exception {
        startGame("");
        // Waits for the offer callback first; the delivered payload below is expected to name an
        // offer product.
        unity("Internal_OnSpecialOfferAppeared");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("se.selveren.svt")
                .putExtra("camp", "winter-sale").putExtra("title", "Sale").putExtra("message", "Gems at half price"));
        // Delivers the broadcast; Robolectric only records the service start that follows, so the
        // test starts the service itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(Gu3GcmIntentService.class.getName(), handedOn.getComponent().getClassName());
        Robolectric.buildService(Gu3GcmIntentService.class, handedOn).create().startCommand(0, 1);

        JSONObject delivered = new JSONObject(unity("Internal_OnPushDelivered"));
        assertEquals("gems_pack", delivered.getString("offerProduct"));
        assertEquals("Gems at half price", delivered.getString("message"));
        assertEquals("winter-sale", event("pushDelivered").getString("camp"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(notification).getContentTitle());
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Gu3Activity.class.getName(), launch.getComponent().getClassName());
        assertEquals("remote", launch.getStringExtra("notificationType"));
        assertEquals("winter-sale", launch.getStringExtra("notificationPayload"));
    }
}
