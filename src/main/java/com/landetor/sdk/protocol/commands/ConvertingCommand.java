/*
 * Reports a conversion of resources at a place, keeping the resources as JSON object text and an
 * optional campaign. getArgs parses that text into a nested object, so it must be valid JSON at
 * send or save time. The map constructor serializes its map into that text at once and delegates
 * to the string constructor.
 */
package com.landetor.sdk.protocol.commands;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class ConvertingCommand extends Command {
    public static final String ID = "converting";
    String camp;
    String place;
    /**
     * Defaults to empty object text, so a command whose loading stops before "resources" still
     * serializes.
     */
    String resources = "{}";

    public ConvertingCommand(String resources, String place) {
        this.id = ID;
        this.resources = resources;
        this.place = place;
    }


    public void setCampaign(String cID) {
        this.camp = cID;
    }

    @Override
    public JSONObject getArgs() {
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            // new JSONObject(resources) throws on malformed text; the catch logs place and
            // resources and returns null.
            ja.put("resources", new JSONObject(resources));
            ja.put("place", place);
            // The campaign is written only when non-empty, and load reads it only when present, so
            // commands without a campaign round-trip without the key.
            if (camp != null && !camp.isEmpty())
                ja.put("camp", camp);
        } catch (Exception e) {
            Log.e("LandeTor::Convert", " json error for: place: " + place + "   resources: " + resources);
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }

    @Override
    public void load(JSONObject args) {
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.resources = args.getString("resources");
            this.at = args.getLong(Command.COMMAND_AT);
            this.place = args.getString("place");
            if (args.has("camp"))
                this.camp = args.getString("camp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ConvertingCommand(JSONObject args) {
        load(args);
    }

    public ConvertingCommand(Map<String, Long> resources, String place) {
        // Serializes the map immediately, e.g. a map of gold to 5 becomes the text {"gold":5}.
        this(new JSONObject(resources).toString(), place);
    }
}
