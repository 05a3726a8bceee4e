/*
 * Checks that events left behind by a failed request go out later. With the stub server stopped,
 * Init's login fails; it must reach the restarted server either with the next event or, after a
 * new Init, from the queue saved in preferences.
 */
package com.landetor.sdk;

import com.landetor.server.LandeTorServer;
import com.landetor.unityplugin.LandeTorProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import se.gu3.shared.Gu3Activity;
import se.gu3.shared.GameTest;

public class QueueTest extends GameTest {

    private void initializeWhileServerIsDown() throws Exception {
        server.stop();
        Robolectric.buildActivity(Gu3Activity.class).setup();
        LandeTorProxy.initialize("game1", "google", "", "LandeTorListener", "1.0", false);
        // Waits for the warning that the failed request logs, so the server is restarted only
        // after the login has been reset to idle.
        await("failed send", () -> ShadowLog.getLogsForTag("LandeTor").stream().anyMatch(log -> log.msg.startsWith("Send failed")));
        server = LandeTorServer.start(app, new File("stubs/server.json"));
    }

    @Test
    public void failedSendGoesWithTheNext() throws Exception {
        initializeWhileServerIsDown();
        LandeTorProxy.instance().profile("{}");
        event("profile");
        await("login", () -> events("login").size() == 1);
    }

    @Test
    public void savedQueueIsReloadedAndSentByTheNextInit() throws Exception {
        initializeWhileServerIsDown();
        LandeTorProxy.initialize("game1", "google", "", "LandeTorListener", "1.0", false);
        // The second Init reloads the saved login and queues its own, which makes two.
        await("both logins", () -> events("login").size() == 2);
    }
}
