/*
 * Records a currency acquisition as a command: an amount of a currency with its source and place.
 * The field constructor sets the type, and getArgs writes everything into one flat JSON object
 * under the shared "event" and "at" keys plus four payload keys. Because load reads those same
 * keys back, feeding save output to the JSON constructor rebuilds an equal command.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class AcquireCommand extends Command {
    public static String ID = "acquire";
    String currency;
    int amount;
    String source;
    String place;

    public AcquireCommand(String currency, int amount, String source, String place) {
        this.id = ID;
        this.currency = currency;
        this.amount = amount;
        this.source = source;
        this.place = place;
    }

    @Override
    public JSONObject getArgs() {
        // Stays null if building fails, so callers of getArgs or save must check for null.
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            ja.put("currency", currency);
            ja.put("amount", amount);
            ja.put("source", source);
            ja.put("place", place);
        } catch (Exception e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }


    @Override
    public void load(JSONObject args) {
        // Keys are read in order; a missing or mistyped key stops loading there, later fields keep
        // their defaults, and the error is only printed.
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            this.currency = args.getString("currency");
            this.amount = args.getInt("amount");
            this.source = args.getString("source");
            this.place = args.getString("place");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AcquireCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
