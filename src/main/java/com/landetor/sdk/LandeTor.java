/*
 * The static entry points forward to the one LandeTor that Init builds; until Init succeeds they
 * drop their events with an error log. Each event goes through add, which saves the whole queue to
 * preferences and calls send. send claims the idle commands under the queue lock and gives them to
 * the single network thread as one batch. A good reply removes the batch, saves again and goes to
 * onReply, which sets the clock offset, posts purchase verdicts and compares the offer list with
 * the previous one. Ads use the same thread: loadAd caches a banner under its campaign and showAd
 * displays it once.
 */
package com.landetor.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.landetor.sdk.async.GCMAsyncTask;
import com.landetor.sdk.protocol.commands.AcquireCommand;
import com.landetor.sdk.protocol.commands.AdvActionCommand;
import com.landetor.sdk.protocol.commands.Command;
import com.landetor.sdk.protocol.commands.CommandFactory;
import com.landetor.sdk.protocol.commands.ConsumeCommand;
import com.landetor.sdk.protocol.commands.ConvertingCommand;
import com.landetor.sdk.protocol.commands.ErrorCommand;
import com.landetor.sdk.protocol.commands.LoginCommand;
import com.landetor.sdk.protocol.commands.ProfileCommand;
import com.landetor.sdk.protocol.commands.PushDeliveredCommand;
import com.landetor.sdk.protocol.commands.PushReactedCommand;
import com.landetor.sdk.protocol.commands.ReceiptCommand;
import com.landetor.sdk.protocol.commands.TokenCommand;
import com.landetor.sdk.util.CacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's core. Each call queues its event, saves the queue and sends the idle events to the
 * server in one request; they leave the queue when the reply comes, and go with the next request
 * when it fails. The reply's server time, purchase verdicts and special offers reach the listener
 * on the main thread.
 */
public class LandeTor {
    private static final String TAG = "LandeTor";
    private static final String PREFS_NAME = "LandeTorPrefs";
    /**
     * QUEUE_PREF holds a JSON array of the save output of every queued command; DEVICE_PREF holds
     * the id made on the first run.
     */
    private static final String QUEUE_PREF = "queue";
    private static final String DEVICE_PREF = "device";

    /**
     * Both are public and writable, and are read into every request body and the Init log line, so
     * a change applies from the next request on.
     */
    public static String platform = "android";
    public static String VERSION = "1.0";

    /**
     * Assigned only when the constructor succeeds, so a failed Init keeps the earlier instance, or
     * null; a later Init replaces it, and the static calls then use the new one.
     */
    static LandeTor instance;
    private static volatile boolean pushEnabled = true;
    /**
     * Zero until a reply carries serverTime, so GetServerTime returns the local clock before then;
     * being static, it outlives a new Init.
     */
    private static volatile long serverTimeOffset;
    // One thread for all requests, so they reach the server in the order they were made.
    private static final ExecutorService network = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final String gameID;
    private final String store;
    private final LandeTorListener listener;
    private final String server;
    private final String device;
    private final SharedPreferences prefs;
    /**
     * Guarded by synchronizing on the list itself, since the caller's thread adds and the network
     * thread removes; its order is the order in which events were queued.
     */
    private final List<Command> queue = new ArrayList<Command>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onReply replaces it whole and never changes it in place, so a reader on another thread
     * iterates one consistent map, keyed by campaign in the reply's order.
     */
    private volatile Map<String, SpecialOffer> offers = new LinkedHashMap<String, SpecialOffer>();
    /**
     * The last token given to updateToken, kept so SetPushNotificationsEnable can send it again;
     * null until then.
     */
    private String token;
    private String provider;
    // The campaign whose banner is loaded and not yet shown.
    private volatile String adCampaign;

    private LandeTor(Activity activity, String gameID, String store, LandeTorListener listener) throws PackageManager.NameNotFoundException, JSONException {
        this.activity = activity;
        this.gameID = gameID;
        this.store = store;
        this.listener = listener;
        // request appends paths such as events directly to this value, so the meta-data must end
        // where a path can follow; a missing meta-data bundle throws here, and Init logs the
        // failure.
        server = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("landetor_server");
        prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background but updates the in-memory preferences at once, so the
        // read below sees the new id.
        if (!prefs.contains(DEVICE_PREF))
            prefs.edit().putString(DEVICE_PREF, UUID.randomUUID().toString()).apply();
        device = prefs.getString(DEVICE_PREF, "");

        // Events that an earlier run could not send.
        JSONArray saved = new JSONArray(prefs.getString(QUEUE_PREF, "[]"));
        for (int i = 0; i < saved.length(); i++) {
            // Entries that CommandFactory cannot rebuild come back null and are skipped; the next
            // save writes only the list, so they leave the stored queue then.
            Command command = CommandFactory.create(saved.optJSONObject(i));
            if (command != null)
                queue.add(command);
        }
        CacheManager.Init();
    }

    public static LandeTor getInstance() {
        return instance;
    }

    public static void Init(Activity activity, String gameID, String store, LandeTorListener listener) {
        try {
            instance = new LandeTor(activity, gameID, store, listener);
            L.i(TAG, "Init " + gameID + " " + store + " " + platform + " " + VERSION + ", server: " + instance.server);
            // The login's add runs send, so every reloaded event that is idle goes out in the same
            // first request.
            queue(new LoginCommand());
        } catch (Exception e) {
            L.e(TAG, "Init failed: " + e);
        }
    }

    public static void SetAndroidProjectID(String androidProjectID) {
        if (instance != null)
            new GCMAsyncTask(instance.activity, androidProjectID).execute();
    }

    /**
     * While push is off, token events carry an empty token; a change is sent with the known token.
     */
    public static void SetPushNotificationsEnable(boolean enable) {
        // Stored even before Init; the token is sent again only when one is known, so the server
        // learns the new setting.
        pushEnabled = enable;
        if (instance != null && instance.token != null)
            queue(new TokenCommand(instance.token, instance.provider));
    }

    public static boolean IsPushNotificationEnabled() {
        return pushEnabled;
    }

    public static void ReportError(String message, String stacktrace) {
        queue(new ErrorCommand(message, stacktrace));
    }

    public static void Acquire(String currency, long amount, String source, long number, String place) {
        queue(new AcquireCommand(currency, (int) amount, source, place));
    }

    public static void Consume(String currency, long amount, String sink, long number, String place) {
        queue(new ConsumeCommand(currency, (int) amount, sink, place));
    }

    public static void Converting(String resourcesJson, String place) {
        queue(new ConvertingCommand(resourcesJson, place));
    }

    public static void Profile(String paramsJson) {
        queue(new ProfileCommand(paramsJson));
    }

    public static void UpdateToken(String token, String provider) {
        if (instance != null)
            instance.updateToken(token, provider);
    }

    public void updateToken(String token, String provider) {
        // Remembered before add, so a later change of the push setting can send it again.
        this.token = token;
        this.provider = provider;
        add(new TokenCommand(token, provider));
    }

    /**
     * The receipt carries the campaign of a current special offer for the sku.
     */
    public static void InAppPurchased(String sku, double price, String currency, String transactionID, String receipt) {
        ReceiptCommand command = new ReceiptCommand(transactionID, receipt).setPrice(price).setCurrency(currency);
        // currentOffer with a null campaign matches by product only, because campaign.equals(null)
        // is false; for example, an unexpired winter-sale offer on gems_pack tags a gems_pack
        // receipt with winter-sale.
        SpecialOffer offer = instance == null ? null : instance.currentOffer(null, sku);
        if (offer != null)
            command.setCampaign(offer.campaign);
        queue(command);
    }

    public static void PushReacted(String campID) {
        queue(new PushReactedCommand(campID));
    }

    public static void PushDelivered(final String camp, final String title, final String message) {
        // Unlike queue, this returns silently when there is no instance, so neither the event nor
        // the callback happens.
        if (instance == null)
            return;
        queue(new PushDeliveredCommand(camp));
        // The instance is captured so the posted callback reaches the listener of the SDK that
        // queued the event, even if Init replaces it in the meantime.
        final LandeTor sdk = instance;
        final SpecialOffer offer = sdk.currentOffer(camp, null);
        sdk.post(new Runnable() {
            @Override
            public void run() {
                sdk.listener.onPushDelivered(offer, camp, title, message);
            }
        });
    }

    /**
     * The server's clock in epoch milliseconds: the local clock plus the offset of the last reply.
     */
    public static long GetServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public static void LoadAd() {
        if (instance != null)
            instance.loadAd();
    }

    public static boolean IsAdLoaded() {
        // Both the campaign and its cached bitmap are needed, so a campaign whose bitmap is not in
        // the cache reads as not loaded.
        String camp = instance == null ? null : instance.adCampaign;
        return camp != null && CacheManager.IsBitmapExists(camp);
    }

    public static void ShowAd() {
        if (IsAdLoaded())
            instance.showAd();
    }

    // ------------- queue

    private static void queue(Command command) {
        if (instance == null)
            L.e(TAG, "Not initialized, event dropped: " + command.getID());
        else
            instance.add(command);
    }

    private void add(Command command) {
        // A command that refuses to send is neither queued nor saved, only logged.
        if (!command.canSend()) {
            L.w(TAG, "Event cannot be sent: " + command.getID());
            return;
        }
        synchronized (queue) {
            queue.add(command);
            // Saved inside the lock so the stored array matches the list; it also stores commands
            // still waiting for a reply, so a process that dies in the middle of a request keeps
            // them.
            save();
        }
        // send runs after every add and there is no timer, so events left behind by a failed
        // request wait for the next add or the next Init.
        send();
    }

    private void save() {
        JSONArray saved = new JSONArray();
        // Callers hold the queue lock, which this iteration needs.
        for (Command command : queue)
            saved.put(command.save());
        prefs.edit().putString(QUEUE_PREF, saved.toString()).apply();
    }

    private void send() {
        final List<Command> batch = new ArrayList<Command>();
        final JSONArray events = new JSONArray();
        synchronized (queue) {
            for (Command command : queue) {
                if (command.isIdle()) {
                    // Marking WaitingResponse under the lock keeps a concurrent send from taking
                    // the same command twice; for a queue holding a login that awaits its reply
                    // and an idle profile, the batch is just the profile.
                    command.setState(Command.State.WaitingResponse);
                    batch.add(command);
                    JSONObject args = command.getArgs();
                    // A command with null args still joins the batch and leaves the queue when the
                    // reply comes, without ever being sent.
                    if (args != null)
                        events.put(args);
                }
            }
        }
        if (batch.isEmpty())
            return;

        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("game", gameID);
                    body.put("store", store);
                    body.put("platform", platform);
                    body.put("version", VERSION);
                    body.put("device", device);
                    body.put("events", events);
                    // Any failure here, from a non-200 status to unparsable JSON, lands in the
                    // catch with the batch still in the queue.
                    JSONObject reply = new JSONObject(request("events", body.toString()));
                    synchronized (queue) {
                        // Removal and save come before onReply, so if onReply throws, the catch
                        // below resets commands that are already gone from the queue, and nothing
                        // is sent twice.
                        queue.removeAll(batch);
                        save();
                    }
                    onReply(reply);
                } catch (Exception e) {
                    L.w(TAG, "Send failed, retried with the next: " + e);
                    synchronized (queue) {
                        for (Command command : batch)
                            command.setState(Command.State.Idle);
                    }
                }
            }
        });
    }

    private String request(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            // A null body sends no output and no content type, so the request is a plain GET,
            // which is how loadAd uses it.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            // The \A delimiter makes next return the whole body; an empty body makes next throw
            // NoSuchElementException, which the callers catch along with every other Exception.
            return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs on the network thread, so offers are replaced by one thread only.
     */
    private void onReply(JSONObject reply) throws JSONException {
        if (reply.has("serverTime"))
            serverTimeOffset = reply.getLong("serverTime") - System.currentTimeMillis();

        JSONArray receipts = reply.optJSONArray("receipts");
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            // A verdict without transactionId or state throws out of onReply before the offers are
            // looked at; each good verdict is posted as its own call.
            final String transactionId = receipts.getJSONObject(i).getString("transactionId");
            final String state = receipts.getJSONObject(i).getString("state");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseVerified(transactionId, state);
                }
            });
        }

        JSONArray listed = reply.optJSONArray("offers");
        // A reply without an offers key keeps the current offers and reports nothing; an empty
        // array reports every known offer as disappeared.
        if (listed == null)
            return;
        // The old map is kept for the comparison before the swap; a malformed entry throws while
        // the new map is being built and leaves offers untouched.
        Map<String, SpecialOffer> known = offers;
        Map<String, SpecialOffer> current = new LinkedHashMap<String, SpecialOffer>();
        for (int i = 0; i < listed.length(); i++) {
            SpecialOffer offer = new SpecialOffer(listed.getJSONObject(i));
            current.put(offer.campaign, offer);
        }
        offers = current;
        // For known offers {A, B} and a reply of [B, C], C appears and A disappears; B fires
        // nothing, even if its fields changed. A campaign listed twice keeps its later entry.
        for (final SpecialOffer offer : current.values()) {
            if (!known.containsKey(offer.campaign)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSpecialOfferAppeared(offer);
                    }
                });
            }
        }
        for (final SpecialOffer offer : known.values()) {
            if (!current.containsKey(offer.campaign)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSpecialOfferDisappeared(offer);
                    }
                });
            }
        }
    }

    /**
     * The known offer of the campaign, or for the product, that has not finished yet.
     */
    private SpecialOffer currentOffer(String camp, String product) {
        for (SpecialOffer offer : offers.values()) {
            // The first match in map order wins; an offer is current only while finishedAt is
            // strictly after the server clock, so one that ends exactly now is skipped.
            if ((offer.campaign.equals(camp) || offer.product.equals(product))
                    && offer.finishedAt.getTime() > GetServerTime())
                return offer;
        }
        return null;
    }

    /**
     * Listener calls go to the main thread; without a listener there is no one to call.
     */
    private void post(Runnable call) {
        if (listener != null)
            mainHandler.post(call);
    }

    // ------------- ads

    private void loadAd() {
        // Runs on the network thread behind any pending event batch, and fetches the ad
        // description and then its image.
        network.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply must name camp and image; a missing key throws, and the catch
                    // reports onAdLoadFailed.
                    JSONObject ad = new JSONObject(request("ad?game=" + URLEncoder.encode(gameID, "UTF-8"), null));
                    String camp = ad.getString("camp");
                    InputStream in = new URL(ad.getString("image")).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data it cannot decode, and that counts as a
                    // failed load.
                    if (bitmap == null)
                        throw new IOException("No image for " + camp);
                    CacheManager.AddBitmap(bitmap, camp);
                    // Set only after the bitmap is cached, so IsAdLoaded never sees the campaign
                    // without its image; a second load replaces a campaign that was never shown.
                    adCampaign = camp;
                    // The send for this event is scheduled as a new task after this one on the
                    // same thread.
                    queue(new AdvActionCommand(camp, AdvActionCommand.LOADED));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoaded();
                        }
                    });
                } catch (Exception e) {
                    L.w(TAG, "LoadAd failed: " + e);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoadFailed();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the banner in a dialog; a tap on it counts as a click and closes it.
     */
    private void showAd() {
        final String camp = adCampaign;
        // Cleared at once on the calling thread, so IsAdLoaded turns false and a second ShowAd
        // does nothing, even before the dialog exists.
        adCampaign = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                ImageView banner = new ImageView(activity);
                banner.setImageBitmap(CacheManager.GetBitmap(camp));
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap queues CLICKED before dismissing, so the close callback comes
                        // after the event.
                        queue(new AdvActionCommand(camp, AdvActionCommand.CLICKED));
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(banner);
                // Every dismissal, by a tap or by back, reports onAdClosed, but only a tap queues
                // CLICKED; listener is checked here because this call does not go through post.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface closed) {
                        if (listener != null)
                            listener.onAdClosed();
                    }
                });
                dialog.show();
                // Queued after show, so the server receives LOADED, SHOWED and then CLICKED.
                queue(new AdvActionCommand(camp, AdvActionCommand.SHOWED));
            }
        });
    }
}
