/*
 * GCloudTest compares these lines exactly, so changing a message's wording or argument order
 * breaks its expected list.
 */
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the game-cloud SDK's lifecycle dispatcher: logs each call, tag GCloudAppLifecycle,
 * as the method's name followed by its arguments.
 */
public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private static void log(String method, Object... args) {
        StringBuilder message = new StringBuilder(method);
        for (Object arg : args) {
            message.append(' ').append(arg);
        }
        Log.i("GCloudAppLifecycle", message.toString());
    }

    public void addObserverByName(String className) {
        log("addObserverByName", className);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        log("onCreate", activity.getClass().getName(), savedInstanceState);
    }

    public void onStart() {
        log("onStart");
    }

    public void onResume() {
        log("onResume");
    }

    public void onPause() {
        log("onPause");
    }

    public void onStop() {
        log("onStop");
    }

    public void onRestart() {
        log("onRestart");
    }

    public void onDestroy() {
        log("onDestroy");
    }

    public void onNewIntent(Intent intent) {
        log("onNewIntent", intent.getAction());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
    }
}
