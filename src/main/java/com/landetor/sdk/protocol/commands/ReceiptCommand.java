/*
 * Reports a purchase receipt with a transaction ID, raw receipt text, price, currency and an
 * optional campaign. The constructor takes the transaction data, and chained setters fill in
 * price, currency and campaign. canSend holds the command back until a positive price and a
 * currency are present. getArgs writes flat JSON and load reads it back.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptCommand extends Command {
    public static String ID = "receipt";
    private String transactionId;
    private String receipt;
    private double price;
    private String currency;
    private String camp;

    public ReceiptCommand(String transactionID, String transactionJSON) {
        this.id = ID;
        this.transactionId = transactionID;
        this.receipt = transactionJSON;
    }

    public ReceiptCommand setPrice(double price) {
        // Stores the price scaled by 100, e.g. setPrice(2.5) stores 250.0; load stores the "price"
        // value exactly as read.
        this.price = price * 100;
        return this;
    }

    public ReceiptCommand setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public ReceiptCommand setCampaign(String cID) {
        this.camp = cID;
        return this;
    }

    @Override
    public JSONObject getArgs() {
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            ja.put("currency", currency);
            ja.put("price", price);
            ja.put("receipt", receipt);
            ja.put("transactionId", transactionId);
            // The campaign is written only when non-empty, and load reads it only when present.
            if(camp != null && !camp.isEmpty())
                ja.put("camp", camp);

        } catch (JSONException e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }

    @Override
    public boolean canSend() {
        // The threshold stops a never-set price (0) from passing; e.g. setPrice(0.5) gives 50.0
        // and passes once the currency is non-empty, so both setters must run before sending.
        return super.canSend() && price > 0.0001f && currency != null && !currency.isEmpty();
    }

    @Override
    public void load(JSONObject args) {
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            this.currency = args.getString("currency");
            this.price = args.getDouble("price");
            this.receipt = args.getString("receipt");
            this.transactionId = args.getString("transactionId");
            if (args.has("camp"))
                this.camp = args.getString("camp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ReceiptCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
