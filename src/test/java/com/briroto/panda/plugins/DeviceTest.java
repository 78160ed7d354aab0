/*
 * Robolectric tests of the Device plugin's static API. Each test starts UnityPlayerActivity
 * through UnityPlayerActivityTest.launch, so Device is among the activity's listeners and sees its
 * create, permission and activity-result events. The notch is driven by writing a cutout into the
 * view root's insets state. The ABI checks swap ShadowBuild's supported ABIs. The permission and
 * photo picker flows are run by answering the activity's requests as the system would, with image
 * paths served by MediaProvider, a fake media store.
 */
package com.briroto.panda.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.DisplayCutout;
import android.view.ViewRootImpl;
import android.webkit.WebView;

import com.briroto.panda.UnityPlayerActivity;
import com.briroto.panda.UnityPlayerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Runs Robolectric's full setup (create, start, resume and visible), so the window is attached
     * and Device has seen the create event before the test uses it.
     */
    private static UnityPlayerActivity start() {
        return UnityPlayerActivityTest.launch().setup().get();
    }

    @Test
    public void notchHeightIsTheCutoutsTopInsetOffX86() {
        UnityPlayerActivity activity = start();
        // Off x86 the cutout is read; the window is attached but has no cutout yet, so the height
        // is 0.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertEquals(0, Device.GetNotchHeight());

        // Writes an 84-pixel top cutout into the view root's insets state through hidden methods,
        // since the public API has no setter for it.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        Object state = ReflectionHelpers.callInstanceMethod(root.getInsetsController(), "getState");
        ReflectionHelpers.callInstanceMethod(state, "setDisplayCutout",
                ClassParameter.from(DisplayCutout.class, new DisplayCutout(Insets.of(0, 84, 0, 0), null, null, null, null)));
        // Drops the view root's cached insets so getRootWindowInsets computes them again and sees
        // the new cutout, instead of the earlier value without one.
        ReflectionHelpers.setField(root, "mLastWindowInsets", null);
        // The height is the cutout's safe top inset, so Insets.of(0, 84, 0, 0) gives 84.
        assertEquals(84, Device.GetNotchHeight());

        ShadowBuild.setSupportedAbis(new String[] {"x86"});
        // With the same cutout still in place, an x86 ABI reports 0, so emulator ABIs count as
        // having no notch.
        assertEquals(0, Device.GetNotchHeight());
    }

    @Test
    public void userAgentIsReadOnCreate() {
        // Clears the static cache first, so only this launch can fill it.
        ReflectionHelpers.setStaticField(Device.class, "_userAgent", null);
        // create() alone, without start or resume, is enough to set it.
        UnityPlayerActivity activity = UnityPlayerActivityTest.launch().create().get();
        assertNotNull(Device.GetUserAgent());
        // The value is the default user agent string of a WebView made on this activity.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), Device.GetUserAgent());
    }

    @Test
    public void abiChecks() {
        // x86 and x86_64 count as emulators and arm ABIs do not. arm64-v8a and x86_64 count as
        // 64-bit, and arm64-v8a still does when a 32-bit ABI follows it in the list.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        assertFalse(Device.isEmulator());
        assertFalse(Device.is64BitEnvironment());
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        assertFalse(Device.isEmulator());
        assertTrue(Device.is64BitEnvironment());
        ShadowBuild.setSupportedAbis(new String[] {"x86"});
        assertTrue(Device.isEmulator());
        assertFalse(Device.is64BitEnvironment());
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertTrue(Device.isEmulator());
        assertTrue(Device.is64BitEnvironment());

        // The emulator that is not supported runs SDK 32; here it is 35.
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "b1c1-0.1-4948814");
        assertFalse(Device.isNotSupportEmulator());

        ShadowSystemProperties.override("ro.product.brand", "panda");
        // getProperty reads a system property by key; an unset key gives an empty string, not
        // null.
        assertEquals("panda", Device.getProperty("ro.product.brand"));
        assertEquals("", Device.getProperty("ro.panda.unset"));
    }

    @Test
    public void vibrationPlaysOnceUntilStopped() {
        // Device keeps the vibrator in its static vibrator field, which the test reads back
        // through its shadow.
        Device.startContinuousVibration(start(), 500);
        ShadowVibrator vibrator = shadowOf(Device.vibrator);
        assertTrue(vibrator.isVibrating());
        // The pattern is one 500 ms pulse with repeat -1, Android's value for no repeat, so the
        // vibration plays once rather than looping.
        assertArrayEquals(new long[] {500}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());

        Device.stopContinuousVibration();
        // Stopping cancels through the same stored vibrator, so it must be the one the start call
        // used.
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());
    }

    /** Answers the activity's open permission request, as the system does. */
    private static void answer(Activity activity, int requestCode, String permission, int result) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void grantedPermissionAnswersTrueAndClearsItsFlag() {
        UnityPlayerActivity activity = start();
        // The flags live in the SHOULD_SHOW_PERMISSION_DESC preferences, keyed by permission name;
        // one is preset here to show that a grant removes it.
        SharedPreferences flags = activity.getSharedPreferences("SHOULD_SHOW_PERMISSION_DESC", 0);
        flags.edit().putBoolean(Manifest.permission.CAMERA, true).commit();
        List<Boolean> answers = new ArrayList<>();
        Device.requestPermission(activity, Manifest.permission.CAMERA, answers::add);
        // The request reaches the system with the single permission, and the callback stays
        // unanswered until the result comes back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertTrue(answers.isEmpty());

        answer(activity, request.requestCode, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true), answers);
        // A grant answers true once and removes that permission's flag.
        assertFalse(flags.contains(Manifest.permission.CAMERA));
    }

    @Test
    public void permissionRules() {
        UnityPlayerActivity activity = start();
        List<Boolean> answers = new ArrayList<>();
        // A permission already granted is answered true at once without asking the system.
        // WRITE_EXTERNAL_STORAGE, not granted here, is answered true the same way, so neither call
        // records a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Device.requestPermission(activity, Manifest.permission.CAMERA, answers::add);
        Device.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, answers::add);
        assertEquals(List.of(true, true), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Device.requestPermission(activity, Manifest.permission.RECORD_AUDIO, answers::add);
        // RECORD_AUDIO is not granted, so it opens a system request; its code is kept to answer it
        // later.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A second request while the first is open is answered at once with an empty result.
        Device.requestPermission(activity, Manifest.permission.READ_CONTACTS, answers::add);
        // The second request still reaches the system with code + 1, although its callback has
        // already received false.
        assertEquals(code + 1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(true, true, false), answers);

        // Only the first result for a request code answers. Denied gives false, and the later
        // grant for the same code adds nothing.
        answer(activity, code, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        answer(activity, code, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(true, true, false, false), answers);
    }

    /**
     * The phone's media store: image 7 is /sdcard/DCIM/7.jpg, image 9 has no data column, there
     * are no others.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The picked URI ends in the image id, so the last path segment chooses the answer.
            // Every query returns a one-column cursor, whatever projection is asked for.
            String id = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {"9".equals(id) ? MediaStore.Images.ImageColumns._ID : MediaStore.Images.ImageColumns.DATA});
            // Any id other than 7 or 9, such as 8, gets a DATA column with no rows.
            if ("7".equals(id)) {
                cursor.addRow(new Object[] {"/sdcard/DCIM/7.jpg"});
            } else if ("9".equals(id)) {
                cursor.addRow(new Object[] {9});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ShadowActivity startWithMediaStore() {
        // Registers the fake provider under MediaStore's authority before the activity starts, so
        // queries on media URIs reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        return shadowOf(start());
    }

    private static Intent picked(long id) {
        // For id 7 this is EXTERNAL_CONTENT_URI followed by /7, which MediaProvider reads back
        // with getLastPathSegment.
        return new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
    }

    @Test
    public void photoPickerAnswersWithThePickedPath() {
        ShadowActivity activity = startWithMediaStore();
        List<String> paths = new ArrayList<>();
        Device.openPhotoPicker(paths::add);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // The picker is an ACTION_PICK on external images, started for a result so the answer
        // comes back through onActivityResult.
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        // RESULT_OK with image 7 makes Device read that image's DATA column and answer with its
        // path.
        activity.receiveResult(started.intent, Activity.RESULT_OK, picked(7));
        assertEquals(List.of("/sdcard/DCIM/7.jpg"), paths);

        // Answered once: the same code again changes nothing.
        activity.callOnActivityResult(started.requestCode, Activity.RESULT_OK, picked(7));
        assertEquals(1, paths.size());
    }

    @Test
    public void photoPickerAnswersNullWhenCancelledOrNotFound() {
        ShadowActivity activity = startWithMediaStore();
        List<String> paths = new ArrayList<>();
        Device.openPhotoPicker(paths::add);
        ShadowActivity.IntentForResult cancelled = activity.getNextStartedActivityForResult();
        Device.openPhotoPicker(paths::add);
        ShadowActivity.IntentForResult missing = activity.getNextStartedActivityForResult();
        // Each picker gets its own request code, one above the last, so three can be open at once
        // and each result reaches its own callback.
        assertEquals(cancelled.requestCode + 1, missing.requestCode);
        Device.openPhotoPicker(paths::add);
        ShadowActivity.IntentForResult noData = activity.getNextStartedActivityForResult();

        // A cancel, an id with no row, and a row without the DATA column each answer null, one per
        // request, in the order the results arrive.
        activity.callOnActivityResult(cancelled.requestCode, Activity.RESULT_CANCELED, null);
        activity.callOnActivityResult(missing.requestCode, Activity.RESULT_OK, picked(8));
        activity.callOnActivityResult(noData.requestCode, Activity.RESULT_OK, picked(9));
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(java.util.Arrays.asList(null, null, null), paths);
    }
}
