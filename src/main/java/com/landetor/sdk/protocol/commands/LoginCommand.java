/*
 * Marks a login with no payload: its JSON holds only the type and the creation time, and load
 * restores just those two values.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class LoginCommand extends Command {
    public static String ID = "login";

    /**
     * The timestamp comes from the base constructor, so it records when this object was created;
     * nothing here updates it later.
     */
    public LoginCommand() {
        this.id = ID;
    }

    @Override
    public JSONObject getArgs() {
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
        } catch (Exception e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }


    @Override
    public void load(JSONObject args) {
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LoginCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
