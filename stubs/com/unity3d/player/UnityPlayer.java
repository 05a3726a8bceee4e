// Stand-in for the Unity engine's UnityPlayer: the current activity, and messages to the game's
// objects, which are printed and recorded here instead of reaching C# scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {object, method, payload}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        System.out.println("Unity <- " + gameObject + "." + method + "(" + payload + ")");
        messages.add(new String[] {gameObject, method, payload});
    }
}
