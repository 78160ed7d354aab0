/*
 * Null until an activity's onCreate runs.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player: only the activity it is running in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
