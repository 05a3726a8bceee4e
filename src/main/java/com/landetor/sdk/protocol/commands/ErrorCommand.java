/*
 * Carries an error message and stacktrace text as a command, serialized as flat JSON with the
 * shared type and time keys and restored by load.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public class ErrorCommand extends Command {
    public static final String ID = "error";
    String message;
    String stacktrace;

    public ErrorCommand(String message, String stacktrace) {
        this.id = ID;
        this.message = message;
        this.stacktrace = stacktrace;
    }


    @Override
    public JSONObject getArgs() {
        // Stays null when the build fails, and that null is what save returns.
        JSONObject ja = null;

        try {
            ja = new JSONObject();
            ja.put(Command.COMMAND_TYPE, getID());
            ja.put(Command.COMMAND_AT, getAt());
            ja.put("message", message);
            ja.put("stacktrace", stacktrace);
        } catch (Exception e) {
            e.printStackTrace();
            ja = null;
        }
        return ja;
    }

    @Override
    public void load(JSONObject args) {
        // A missing "message" or "stacktrace" stops loading at that key; the trace is printed and
        // the remaining fields stay null.
        try {
            this.id = args.getString(Command.COMMAND_TYPE);
            this.at = args.getLong(Command.COMMAND_AT);
            this.message = args.getString("message");
            this.stacktrace = args.getString("stacktrace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject save() {
        return getArgs();
    }

    /**
     * Here the type comes only from the stored "event" value, not from ID.
     */
    public ErrorCommand(JSONObject args) {
        load(args);
    }
}
