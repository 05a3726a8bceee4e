/*
 * Records spending an amount of a currency at a sink and place, optionally tied to a campaign
 * given after construction through setCampaign. getArgs builds the flat JSON that is both sent and
 * saved, and load reads the same keys back.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class ConsumeCommand extends Command {
    public static final String ID = "consume";
    String currency;
    int amount;
    String sink;
    String place;
    String camp;

    public ConsumeCommand(String currency, int amount, String sink, String place) {
        this.id = ID;
        this.currency = currency;
        this.amount = amount;
        this.sink = sink;
        this.place = place;
    }

    /**
     * Call before getArgs or save so that "camp" is included in the output.
     */
    public void setCampaign(String cID){
        this.camp = cID;
    }

    @Override
    public JSONObject getArgs() {
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            ja.put("currency", currency);
            ja.put("amount", amount);
            ja.put("sink", sink);
            ja.put("place", place);
            // With org.json, putting a null value removes the key, so an unset campaign leaves
            // "camp" out of the object.
            ja.put("camp", camp);
        } catch (Exception e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }


    @Override
    public void load(JSONObject args) {
        // A failure here is swallowed without printing anything; keys read before the failing one
        // stay set and the rest keep their defaults, e.g. JSON without "camp" fills every field
        // except camp.
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            this.currency = args.getString("currency");
            this.amount = args.getInt("amount");
            this.sink = args.getString("sink");
            this.place = args.getString("place");
            this.camp = args.getString("camp");
        } catch (Exception e) {
        }
    }

    public ConsumeCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
