/*
 * Reports an ad event for a campaign, holding a campaign string and an action string next to the
 * shared type and timestamp. The field constructor sets the type, getArgs writes the four keys and
 * save reuses it, while load and the JSON constructor restore them.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class AdvActionCommand extends Command {
    public static String ID = "adAction";
    public static final String LOADED = "loaded";
    public static final String SHOWED = "showed";
    public static final String CLICKED = "clicked";
    private String camp;
    private String adAction;


    public AdvActionCommand(String camp, String adAction) {
        this.id = ID;
        this.camp = camp;
        this.adAction = adAction;
    }

    @Override
    public void load(JSONObject args) {
        // "adAction" is read before "camp"; a missing key stops loading there, leaves the later
        // field null, and only prints a trace.
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            this.adAction = args.getString("adAction");
            this.camp = args.getString("camp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getArgs() {
        // Returned as null rather than thrown when the JSON build fails.
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            ja.put("adAction", adAction);
            ja.put("camp", camp);

        } catch (Exception e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }

    public AdvActionCommand(JSONObject args) {
        load(args);
    }

    /**
     * The saved form equals the sent form.
     */
    public JSONObject save() {
        return getArgs();
    }
}
