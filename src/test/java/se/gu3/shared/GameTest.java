package se.gu3.shared;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landetor.sdk.LandeTor;
import com.landetor.server.LandeTorServer;
import com.landetor.unityplugin.LandeTorProxy;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs each test with the server stand-in on the manifest's address, and waits as Unity would
 * for what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected Application app;
    protected LandeTorServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new run of the app: Robolectric resets Android's statics, not the app's.
        for (Field field : new Field[] {LandeTorProxy.class.getDeclaredField("INSTANCE"), LandeTor.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            // Both fields are static, so set takes null as the object.
            field.set(null, null);
        }
        // Without this, unity could find a message left over from an earlier test.
        UnityPlayer.messages.clear();
        server = LandeTorServer.start(app, new File("stubs/server.json"));
    }

    @After
    public void stopServer() {
        // Null when start threw in startServer.
        if (server != null)
            server.stop();
    }

    /** Restarts the server with a config of the test's own, which the test may change later. */
    protected File serveConfig(String json) throws Exception {
        File config = File.createTempFile("server", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The old server is stopped first because the new one binds the same address, read from
        // the manifest.
        server.stop();
        server = LandeTorServer.start(app, config);
        return config;
    }

    /** The game's activity comes up, then Unity initializes the SDK. */
    protected LandeTorProxy startGame(String androidProjectID) throws Exception {
        Robolectric.buildActivity(Gu3Activity.class).setup();
        LandeTorProxy.initialize("game1", "google", androidProjectID, "LandeTorListener", "1.0", true);
        // Waiting for login means the SDK has reached the server before the test goes on.
        event("login");
        return LandeTorProxy.instance();
    }

    public static void await(String what, Callable<Boolean> done) throws Exception {
        // 500 rounds with a 20 ms sleep give about ten seconds, plus checking time, before the
        // timeout.
        for (int i = 0; i < 500; i++) {
            // Runs work queued on the main looper before each check, so callbacks posted there are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The events of a type that the server has got so far. */
    protected List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        // The server thread adds to this synchronized list, so iteration holds its lock; the
        // result is a copy.
        synchronized (server.events) {
            for (JSONObject event : server.events)
                if (event.optString("event").equals(type))
                    found.add(event);
        }
        return found;
    }

    /** Waits for the server to get an event of the type and returns the last one. */
    protected JSONObject event(String type) throws Exception {
        await(type, () -> !events(type).isEmpty());
        List<JSONObject> found = events(type);
        return found.get(found.size() - 1);
    }

    /** Waits for Unity to get a message for the method and returns its payload. */
    public static String unity(String method) throws Exception {
        // A one-element array lets the lambda record what it finds.
        String[][] found = new String[1][];
        await(method, () -> {
            synchronized (UnityPlayer.messages) {
                // There is no break, so the last matching message wins.
                for (String[] message : UnityPlayer.messages)
                    if (message[1].equals(method))
                        found[0] = message;
            }
            return found[0] != null;
        });
        return found[0][2];
    }
}
