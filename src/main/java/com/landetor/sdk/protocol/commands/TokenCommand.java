/*
 * Sends a push token with its provider name. getArgs checks LandeTor.IsPushNotificationEnabled()
 * on every call and writes an empty token when notifications are disabled, while the token field
 * itself is left unchanged. Because save reuses getArgs, a saved command carries whatever the
 * token looked like at save time.
 */
package com.landetor.sdk.protocol.commands;

import com.landetor.sdk.LandeTor;

import org.json.JSONObject;

public class TokenCommand extends Command {
    public static String ID = "token";
    String token;
    String provider;

    public TokenCommand(String token, String provider) {
        this.id = ID;
        this.token = token;
        this.provider = provider;
    }

    @Override
    public JSONObject getArgs() {
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            // For example, with notifications disabled "token" becomes "" even though the field
            // still holds the real token.
            if(LandeTor.IsPushNotificationEnabled())
                ja.put("token", token);
            else
                ja.put("token", "");
            ja.put("provider", provider);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null straight away on failure.
            return null;
        }
        return ja;
    }


    @Override
    public void load(JSONObject args) {
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            // Restores whatever token was saved, which may be the empty string.
            this.token = args.getString("token");
            this.provider = args.getString("provider");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TokenCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
