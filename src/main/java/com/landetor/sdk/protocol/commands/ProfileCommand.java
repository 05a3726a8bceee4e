/*
 * Sends user profile parameters kept as JSON object text. The constructors accept that text
 * directly or a map, and getArgs reparses the text into a nested "params" object each time it
 * runs.
 */
package com.landetor.sdk.protocol.commands;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class ProfileCommand extends Command {
    public static final String ID = "profile";
    String params = "{}";




    public ProfileCommand(String paramsJson) {
        this.id = ID;
        params = paramsJson;
    }

    public ProfileCommand(Map<String, Object> map) {
        this.id = ID;
        // The map is turned into text at once, so later changes to the map do not reach the
        // command.
        params = new JSONObject(map).toString();
    }

    @Override
    public JSONObject getArgs() {
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            // Malformed params text throws here; the catch logs the text and returns null, so the
            // problem only shows when getArgs or save runs.
            ja.put("params", new JSONObject(params));
        } catch (Exception e) {
            Log.e("LandeTor::Profile", " json error for: " +  params);
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }


    @Override
    public void load(JSONObject args) {
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            // "params" is read before "at"; if it fails, at keeps the construction time.
            this.params = args.getString("params");
            this.at = args.getLong(Command.COMMAND_AT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ProfileCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
