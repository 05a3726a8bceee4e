/*
 * Reports that a push for a campaign was delivered, storing the campaign ID under "camp" next to
 * the shared type and time keys. getArgs, save and load mirror each other, so a saved command
 * restores through the JSON constructor.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class PushDeliveredCommand extends Command {
    public static String ID = "pushDelivered";
    private String campID;

    public PushDeliveredCommand(String camp) {
        this.campID = camp;
        this.id = ID;
    }

    @Override
    public void load(JSONObject args) {
        try {
            // If "camp" is missing, id and at are already loaded and campID stays null; the error
            // is only printed.
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            this.campID = args.getString("camp");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getArgs() {
        // Stays null if the build fails.
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            ja.put("camp", campID);
        } catch (Exception e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }

    public PushDeliveredCommand(JSONObject args) {
        load(args);
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }
}
