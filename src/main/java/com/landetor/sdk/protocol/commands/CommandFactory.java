/*
 * Rebuilds a command from its saved JSON by matching the "event" value against each subclass's
 * static ID and calling that subclass's JSON constructor.
 */
package com.landetor.sdk.protocol.commands;

import com.landetor.sdk.L;

import org.json.JSONObject;

public class CommandFactory {
    private static String TAG = "CommandFactory";

    /**
     * Returns null when "event" is missing or not a string (trace printed) or when the value
     * matches no known ID (logged through L.e). Each subclass constructor swallows its own load
     * errors, so a non-null result may still be only partly filled.
     */
    public static Command create(JSONObject args) {
        Command c = null;
        try {
            String commandID = args.getString(Command.COMMAND_TYPE);

            // For example {"event":"consume",...} fails every earlier comparison and reaches
            // ConsumeCommand(args); a new command type needs its own branch here to be restorable.
            if (commandID.equals(LoginCommand.ID)) {
                c = new LoginCommand(args);
            } else if (commandID.equals(AcquireCommand.ID)) {
                c = new AcquireCommand(args);
            } else if (commandID.equals(ConsumeCommand.ID)) {
                c = new ConsumeCommand(args);
            } else if (commandID.equals(ProfileCommand.ID)) {
                c = new ProfileCommand(args);
            } else if (commandID.equals(PushDeliveredCommand.ID)) {
                c = new PushDeliveredCommand(args);
            } else if (commandID.equals(PushReactedCommand.ID)) {
                c = new PushReactedCommand(args);
            }else if (commandID.equals(ReceiptCommand.ID)) {
                c = new ReceiptCommand(args);
            } else if (commandID.equals(TokenCommand.ID)) {
                c = new TokenCommand(args);
            } else if (commandID.equals(ConvertingCommand.ID)) {
                c = new ConvertingCommand(args);
            } else if (commandID.equals(ErrorCommand.ID)) {
                c = new ErrorCommand(args);
            } else if (commandID.equals(AdvActionCommand.ID)) {
                c = new AdvActionCommand(args);
            } else {
                L.e(TAG, "Command not found: " + commandID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return c;
    }
}
