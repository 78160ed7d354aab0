/*
 * Closes nothing; only logs.
 */
package com.uqm.crashsight.crashreport;

import android.util.Log;

/**
 * Stand-in for the crash reporter: logs the call.
 */
public class CrashReport {
    public static void closeCrashReport() {
        Log.i("CrashReport", "closeCrashReport");
    }
}
