/*
 * Robolectric tests that launch UnityPlayerActivity the way Android does. They check that its
 * plugin scan registers Device and GCloud and forwards every lifecycle step to them, and that
 * getPublicKeyHash digests the first signing certificate. DeviceTest and GCloudTest share launch,
 * so its manifest check guards them too.
 */
package com.briroto.panda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.briroto.panda.plugins.Device;
import com.briroto.panda.plugins.GCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /** Starts the app as Android does: the package's launch intent, built into its activity. */
    public static ActivityController<UnityPlayerActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launcher activity is UnityPlayerActivity; without any
        // launcher, getLaunchIntentForPackage returns null and getComponent throws.
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent);
    }

    @Test
    public void lifecycleReachesThePluginsFoundInTheApk() {
        ActivityController<UnityPlayerActivity> controller = launch().setup();
        // The private listener list is read by field name, so renaming that field breaks this test
        // at run time, not at compile time.
        List<ActivityCallbacks> listeners = ReflectionHelpers.getField(controller.get(), "activityCallbacksListeners");
        List<Class<?>> classes = new ArrayList<>();
        for (ActivityCallbacks listener : listeners) {
            classes.add(listener.getClass());
        }
        // List equality also checks order, so Device must be registered before GCloud.
        assertEquals(List.of(Device.class, GCloud.class), classes);
        assertNotNull(Device.GetUserAgent());

        // The callback interfaces are scanned and skipped; the notch subpackage is never scanned.
        List<String> scanned = new ArrayList<>();
        // Each class the activity scans is logged at info level under its tag; a count of 4 leaves
        // room only for the two listeners and the two callback interfaces.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayerActivity")) {
            if (item.type == Log.INFO) {
                scanned.add(item.msg);
            }
        }
        assertTrue(scanned.contains("com.briroto.panda.plugins.IRequestPermissionCallback"));
        assertEquals(4, scanned.size());

        controller.newIntent(new Intent("again")).configurationChange(new Configuration())
                .saveInstanceState(new Bundle()).pause().stop().restart().resume()
                .pause().stop().destroy();
        List<String> sdk = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCloudAppLifecycle")) {
            // Keeps only the method name, the first word of each log line, since some lines carry
            // arguments after it.
            sdk.add(item.msg.split(" ")[0]);
        }
        // containsAll checks presence, not order or count; GCloudTest checks the exact sequence.
        assertTrue(sdk.containsAll(List.of("onCreate", "onStart", "onResume", "onNewIntent", "onPause",
                "onStop", "onRestart", "onDestroy")));
    }

    @Test
    public void publicKeyHashIsTheMd5OfTheFirstSignature() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first of the two signatures should be hashed; the second makes the test fail if
        // it were mixed in.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("cafe0123"), new Signature("00")};
        byte[] expected = HexFormat.of().parseHex("fafdc31ffaea5b60444524f5171c4592");
        assertArrayEquals(expected, UnityPlayerActivity.getPublicKeyHash(app));

        // A package name that is not installed makes the lookup fail, and getPublicKeyHash answers
        // null rather than throwing.
        assertNull(UnityPlayerActivity.getPublicKeyHash(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "not.installed";
            }
        }));
    }
}
