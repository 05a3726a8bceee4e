/*
 * LandeTor calls these on the main thread, one posted call per event, and makes none when it was
 * built with a null listener; onAdClosed comes from the ad dialog's dismiss handler.
 */
package com.landetor.sdk;

/**
 * What the SDK reports back to the game. Every call runs on the main thread.
 */
public interface LandeTorListener {
    /**
     * offer is the current special offer of the push's campaign, or null.
     */
    void onPushDelivered(SpecialOffer offer, String camp, String title, String message);

    void onPurchaseVerified(String transactionID, String state);

    void onSpecialOfferAppeared(SpecialOffer specialOffer);

    void onSpecialOfferDisappeared(SpecialOffer specialOffer);

    void onAdLoaded();

    void onAdLoadFailed();

    void onAdClosed();
}
