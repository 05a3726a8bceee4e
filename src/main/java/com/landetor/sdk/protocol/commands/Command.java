/*
 * Base for every protocol command: holds the type string, a creation timestamp and a send state,
 * and declares getArgs, load and save, which subclasses implement over the shared "event"/"at" key
 * pair.
 */
package com.landetor.sdk.protocol.commands;

import org.json.JSONObject;

public abstract class Command {
    JSONObject args;
    public static final String COMMAND_TYPE = "event";
    public static final String COMMAND_AT = "at";

    public enum State {
        Idle,
        WaitingResponse,
        Completed
    }

    String id;
    /**
     * New commands start Idle, which isIdle reports.
     */
    State state = State.Idle;
    Command listener;
    long at = 0;

    public Command() {
        // Each construction stamps the current wall-clock milliseconds; load in subclasses
        // overwrites it with the stored value.
        at = System.currentTimeMillis();
    }

    public String getID() {
        return id;
    }

    public long getAt() {
        return at;
    }


    /**
     * Default allows sending; ReceiptCommand narrows it.
     */
    public boolean canSend() {
        return true;
    }

    public boolean isIdle() {
        return state == State.Idle;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public abstract JSONObject getArgs();

    public abstract void load(JSONObject args);

    public abstract JSONObject save();
}
