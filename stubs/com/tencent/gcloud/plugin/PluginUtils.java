/*
 * GCloudTest reads these lines back.
 */
package com.tencent.gcloud.plugin;

import android.util.Log;

/**
 * Stand-in for the game-cloud SDK's native loader. There are no native libraries here, so it only
 * logs the call.
 */
public class PluginUtils {
    public static void loadLibrary(String name) {
        Log.i("PluginUtils", "loadLibrary " + name);
    }
}
