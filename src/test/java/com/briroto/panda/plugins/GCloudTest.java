/*
 * Robolectric tests of the GCloud plugin, checked through the log lines the SDK stubs write. One
 * test runs a full UnityPlayerActivity lifecycle and compares the exact sequence of native library
 * loads, observer registrations and forwarded calls. The other feeds every hook a plain Activity
 * and expects nothing forwarded.
 */
package com.briroto.panda.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.briroto.panda.UnityPlayerActivity;
import com.briroto.panda.UnityPlayerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCloudTest {
    /**
     * ShadowLog.getLogs keeps every tag in the order written, so one list can span several stubs
     * and check both order and count.
     */
    private static List<String> sdkCalls(List<String> tags) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tags.contains(item.tag)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    // A sandbox of its own, so that GCloud's static block runs again within this test.
    @Config(instrumentedPackages = "com.tencent.gcloud.plugin")
    @Test
    public void lifecycleReachesTheSdkInOrder() {
        ActivityController<UnityPlayerActivity> controller = UnityPlayerActivityTest.launch().setup();
        UnityPlayerActivity activity = controller.get();
        // A restart after stop gives onRestart, onStart and onResume again, as the expected list
        // shows.
        controller.pause().stop().restart().resume().newIntent(new Intent("again"));
        // Called on the activity directly, so these results reach GCloud without any real activity
        // start or permission request behind them.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(9, new String[] {"android.permission.CAMERA"}, new int[] {0});
        controller.pause().stop().destroy();

        List<String> expected = new ArrayList<>();
        // The library loads and observer registrations come first, in this fixed order, ahead of
        // onCreate.
        for (String library : List.of("PluginCrosCurl", "TDataMaster", "GPixUI", "CrashSightPlugin", "GPM",
                "HttpDnsPlugin", "MSDKPIXCore", "gcloud", "grobot", "tersafe", "tgpa")) {
            expected.add("loadLibrary " + library);
        }
        for (String observer : List.of("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle",
                "com.tencent.gcloud.GCloudAppLifecycleListener",
                "com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle",
                "com.tencent.grobot.gcloud.GRobotLifecycleListener")) {
            expected.add("addObserverByName " + observer);
        }
        // onCreate logs the activity's class name and its saved state, null on a first launch;
        // onActivityResult logs only the two codes, -1 being RESULT_OK.
        expected.addAll(List.of("onCreate " + UnityPlayerActivity.class.getName() + " null", "onStart", "onResume",
                "onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent again",
                "onActivityResult 7 -1", "onRequestPermissionsResult 9 [android.permission.CAMERA] [0]",
                "onPause", "onStop", "closeCrashReport", "onDestroy"));
        assertEquals(expected, sdkCalls(List.of("PluginUtils", "GCloudAppLifecycle", "CrashReport")));
    }

    @Test
    public void otherActivitiesAreIgnored() {
        // A plain Activity, not UnityPlayerActivity, with a GCloud made directly; every hook must
        // leave both SDK stubs silent.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GCloud gCloud = new GCloud();
        gCloud.onActivityCreated(activity, new Bundle());
        gCloud.onActivityStarted(activity);
        gCloud.onActivityResumed(activity);
        gCloud.onActivityPaused(activity);
        gCloud.onActivityStopped(activity);
        gCloud.onActivityRestarted(activity);
        gCloud.onActivityGetNewIntent(activity, new Intent());
        gCloud.onActivityResult(activity, 1, 0, null);
        gCloud.onActivityGetRequestPermissionsResult(activity, 1, new String[0], new int[0]);
        gCloud.onActivityConfigurationChanged(activity, new Configuration());
        gCloud.onActivityWillDestroy(activity);
        gCloud.onActivityDestroyed(activity);
        assertTrue(sdkCalls(List.of("GCloudAppLifecycle", "CrashReport")).isEmpty());
    }
}
