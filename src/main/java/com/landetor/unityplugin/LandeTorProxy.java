/*
 * Connects a Unity game to the LandeTor SDK in both directions. Unity calls the instance methods,
 * which log their arguments and forward them to static LandeTor methods, converting string price
 * or flag arguments where needed. The SDK reports events through the LandeTorListener callbacks,
 * which build a string payload, often JSON, and send it with UnityPlayer.UnitySendMessage to the
 * game object stored by initialize. initialize must run first: it stores the listener name and
 * activity in static fields and registers the shared instance with LandeTor.Init on the UI thread.
 */
package com.landetor.unityplugin;

import android.app.Activity;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.LandeTorListener;
import com.landetor.sdk.L;
import com.landetor.sdk.SpecialOffer;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

/**
 * Bridges the SDK and Unity. Calls from Unity are forwarded to LandeTor, and listener events
 * go to the Unity object named listenerName through UnitySendMessage, using the matching Internal_
 * method names.
 */
public class LandeTorProxy implements LandeTorListener{

    private final static String TAG = "LandeTorProxy";
    /**
     * Name of the Unity game object that receives every UnitySendMessage call below; it stays null
     * until initialize has run.
     */
    private static String listenerName;
    /**
     * Taken from UnityPlayer.currentActivity during initialize and used to post SDK setup onto
     * that activity's UI thread.
     */
    private static Activity activity;

    static LandeTorProxy INSTANCE = null;

    /**
     * Created lazily on first call, by Unity or by initialize, which registers it as the listener.
     */
    public static LandeTorProxy instance() {
        if (INSTANCE == null)
            INSTANCE = new LandeTorProxy();

        return INSTANCE;
    }

    public static void initialize(final String gameID, final String store, final String androidProjectID, String unityListenerName, String version, boolean debugLogging) {

        L.isDebug = debugLogging;
        L.i(TAG,"initialize unity proxy");
        L.i(TAG,"Listener name: " + unityListenerName);
        L.i(TAG,"GameID: " + gameID);
        L.i(TAG,"Android Project iD: " + androidProjectID);
        L.i(TAG,"Store: " + store);
        listenerName = unityListenerName;
        activity = UnityPlayer.currentActivity;
        // Both are set before Init is posted, so the SDK already sees the Unity platform tag and
        // the version passed in from the game.
        LandeTor.platform = "unity";
        LandeTor.VERSION = version;

        // Init runs later on the activity's UI thread, so initialize returns before the SDK has
        // been set up or the listener registered.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LandeTor.Init(activity, gameID, store, LandeTorProxy.instance());

                // An empty project ID skips the call, so Unity can pass "" when it has none.
                if (!androidProjectID.isEmpty()){
                    LandeTor.SetAndroidProjectID(androidProjectID);
                }
            }
        });
    }


    public void showAd(){
        LandeTor.ShowAd();
    }

    public boolean isAdLoaded(){
        return LandeTor.IsAdLoaded();
    }

    public void loadAd(){
        LandeTor.LoadAd();
    }


    public void setPushNotificationsEnable(String value){
        // Only the exact lowercase string "true" enables notifications; "True" or "1" both give
        // false.
        boolean bvalue = value.equals("true");
        L.i(TAG,"setPushNotificationsEnable:  " + Boolean.toString(bvalue));
        LandeTor.SetPushNotificationsEnable(bvalue);
    }

    public void reportError(String message, String stacktrace){
        L.i(TAG,"reportError:  " + message + " " + stacktrace);
        LandeTor.ReportError(message,stacktrace);
    }

    public void acquire(String currency, long amount, String source, long number, String place){
        L.i(TAG,"acquire "+ currency + " " + amount + " " + source +  "  " + place);
        LandeTor.Acquire(currency, amount, source, number, place);
    }

    public void converting(String resourcesJson, String place){
        L.i(TAG,"converting: "+ resourcesJson + " \nplace: " + place);
        LandeTor.Converting(resourcesJson,place);
    }

    public void consume(String currency, long number, String sink, long amount, String place){
        L.i(TAG,"consume "+ currency + " " + number + " " + sink +  " " + place);
        LandeTor.Consume(currency, number, sink, amount, place);
    }

    public void profile(String paramsJson){
        L.i(TAG,"profile: " + paramsJson);
        LandeTor.Profile(paramsJson);
    }

    public void updateToken(String token, String provider) {
        L.i(TAG,"updateToken: " + provider + " " + token);
        LandeTor.UpdateToken(token,provider);

    }

    public void inAppPurchased(String sku, String doublePrice, String currency, String transactionID, String receipt){

        L.i(TAG,"inAppPurchased: " + sku + " " + doublePrice + " " + currency + " " + transactionID + " " + receipt);

        // A price such as "4.99" parses to 4.99; text that does not parse prints the stack trace
        // and returns, so that purchase is never reported to the SDK.
        double price = 0;
        try {
            price = Double.parseDouble(doublePrice);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        LandeTor.InAppPurchased(sku, price, currency, transactionID, receipt);
    }

    public void pushReacted(String campID){
        L.i(TAG,"pushReacted: " + campID);
        LandeTor.PushReacted(campID);
    }

    /**
     * The SDK time value is turned into its decimal string so it can cross to Unity as text.
     */
    public String getServerTime(){
        return String.valueOf(LandeTor.GetServerTime());
    }

    //----------- listener
    void unityCallOnPushDelivered(final String offerProduct, final String campID, final String title, final String message ) {
        L.i(TAG,"unityCallOnPushDelivered " + campID + "  " + title + "  " + message );
        JSONObject json = new JSONObject();
        // If building the JSON throws, nothing is sent to Unity and the error is only printed.
        try {
            json.put("camp", campID);
            json.put("title", title);
            json.put("message", message);
            // The offerProduct key carries the offer's product, or "" when there is no offer.
            json.put("offerProduct", offerProduct);

            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnPushDelivered", json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void unityCallOnSpecialOfferAppeared(String offerJson) {
        L.i(TAG,"unityCallOnSpecialOfferAppeared " + offerJson );
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnSpecialOfferAppeared", offerJson);
    }

    void unityCallOnSpecialOfferDisappeared(String offerJson) {
        L.i(TAG,"unityCallOnSpecialOfferDisappeared " + offerJson );
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnSpecialOfferDisappeared", offerJson);
    }

    void unityCallOnFutureSpecialOfferAppeared(String offerJson) {
        L.i(TAG,"unityCallOnFutureSpecialOfferAppeared " + offerJson );
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnFutureSpecialOfferAppeared", offerJson);
    }

    void unityCallOnPurchaseVerified(String transactionID, String state){

        L.i(TAG,"unityCallOnPurchaseVerified " + state + "  " + transactionID);

        JSONObject json = new JSONObject();
        try {
            json.put("transactionID", transactionID);
            json.put("verifyState", state);
            // Unity receives one JSON string of the form
            // {"transactionID":"t1","verifyState":"..."} and must parse both fields from it.
            UnityPlayer.UnitySendMessage(listenerName, "Internal_OnPurchaseVerified", json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    void unityCallOnAdLoaded(){
        // Ad events carry no data, so the message argument is an empty string.
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdLoaded", "");
    }

    void unityCallOnAdLoadFailed(){
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdLoadFailed", "");
    }

    void unityCallOnAdClosed() {
        UnityPlayer.UnitySendMessage(listenerName, "Internal_OnAdClosed", "");
    }

    // ------------- util
    String specialOfferToString(SpecialOffer offer){
        // Serializes an offer to the JSON handed to Unity; finishedAt is sent as the long returned
        // by finishedAt.getTime(), and each customValues entry is copied into a nested "custom"
        // object.
        JSONObject json = new JSONObject();
        try {
            json.put("camp", offer.campaign);
            json.put("countFactor", offer.countFactor);
            json.put("priceFactor", offer.priceFactor);
            json.put("finishedAt", offer.finishedAt.getTime());
            json.put("product", offer.product);
            json.put("payload", offer.payload);
            json.put("redeemable", offer.redeemable);

            JSONObject custom = new JSONObject();
            for(Map.Entry<String,Object> kv : offer.customValues.entrySet())
                custom.put(kv.getKey(), kv.getValue());
            json.put("custom", custom);

        }catch (Exception e) {
            // Any failure, such as a null finishedAt or customValues, yields "{}" rather than a
            // partly built object.
            e.printStackTrace();
            return "{}";
        }
        return json.toString();
    }

    @Override
    public void onPushDelivered(SpecialOffer offer, String camp, String title, String message) {
        // A null offer is allowed here; only the offer's product is taken from it.
        String offerProduct = "";
        if(offer != null)
            offerProduct = offer.product;
        unityCallOnPushDelivered(offerProduct, camp, title, message);
    }

    @Override
    public void onPurchaseVerified(String transactionID, String state){
        unityCallOnPurchaseVerified(transactionID, state);
    }

    @Override
    public void onSpecialOfferAppeared(SpecialOffer specialOffer) {
        // Appearance sends the whole serialized offer, built by specialOfferToString, to Unity.
        unityCallOnSpecialOfferAppeared(specialOfferToString(specialOffer));
    }

    @Override
    public void onSpecialOfferDisappeared(SpecialOffer specialOffer) {
        unityCallOnSpecialOfferDisappeared(specialOffer.product);
    }

    @Override
    public void onAdLoaded() {
        unityCallOnAdLoaded();
    }

    @Override
    public void onAdLoadFailed() {
        unityCallOnAdLoadFailed();
    }

    @Override
    public void onAdClosed() {
        unityCallOnAdClosed();
    }
}
