/*
 * Parses one entry of the reply's offers array into public fields. Every key except custom is
 * required, so a missing or mistyped key throws JSONException, which aborts the whole offers
 * update in LandeTor.onReply.
 */
package com.landetor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A campaign's offer as the server lists it; the keys are those LandeTorProxy writes for Unity.
 */
public class SpecialOffer {
    public String campaign;
    public String product;
    public double countFactor;
    public double priceFactor;
    public Date finishedAt;
    public String payload;
    public boolean redeemable;
    public Map<String, Object> customValues = new HashMap<String, Object>();

    public SpecialOffer(JSONObject args) throws JSONException {
        campaign = args.getString("camp");
        product = args.getString("product");
        countFactor = args.getDouble("countFactor");
        priceFactor = args.getDouble("priceFactor");
        // Epoch milliseconds; LandeTor.currentOffer treats the offer as current only while this is
        // strictly after the server clock.
        finishedAt = new Date(args.getLong("finishedAt"));
        payload = args.getString("payload");
        redeemable = args.getBoolean("redeemable");
        // "custom" is optional; its values are copied as they are.
        JSONObject custom = args.optJSONObject("custom");
        if (custom != null) {
            for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                String key = keys.next();
                customValues.put(key, custom.get(key));
            }
        }
    }
}
