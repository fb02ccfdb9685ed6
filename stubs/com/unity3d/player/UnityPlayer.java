package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player (a whole engine, not rebuilt): the game's current
 * activity, and UnitySendMessage, which prints what it would hand to the Unity side. Compile and
 * test class path only.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
