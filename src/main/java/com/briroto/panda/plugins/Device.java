/*
 * Gives static device queries and actions to outside callers and, as a lifecycle listener,
 * finishes two kinds of asynchronous request. requestPermission and openPhotoPicker each store a
 * callback in a Hashtable under a new request code, and the matching permission-result or
 * activity-result event removes that entry and calls it once. onActivityCreated fills the static
 * notch helper and cached user agent, so GetNotchHeight and GetUserAgent depend on it having run.
 * The remaining helpers read ABIs, system properties and permission status, drive the vibrator,
 * and query content providers for file paths.
 */
package com.briroto.panda.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.briroto.panda.ActivityCallbacks;
import com.briroto.panda.plugins.notch.NotchAndroidP;
import com.briroto.panda.plugins.notch.NotchBase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Hashtable;

public class Device implements ActivityCallbacks {
    public static final int SDK_LEVEL = Build.VERSION.SDK_INT;
    /**
     * Null until onActivityCreated; GetNotchHeight dereferences it whenever the emulator check
     * does not return first.
     */
    private static NotchBase notch;
    /**
     * Null until onActivityCreated copies the WebView default user agent; GetUserAgent returns it
     * as is.
     */
    private static String _userAgent;

    //是否有异形屏,延伸高度值
    public static int GetNotchHeight() {
        // On an x86 ABI device the height is 0 and the notch helper is never consulted.
        if(isEmulator()){
            return 0;
        }

        if(!notch.hasNotch()){
            return 0;
        }
        return notch.getNotchHeight();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        notch = new NotchAndroidP();
        // The WebView exists only to read its default user agent string and is destroyed right
        // away; each create event refreshes both statics.
        WebView webView = new WebView(activity);
        _userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
    }

    @Override
    public void onActivityGetRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The check is against the Unity base class, which the forwarding activity extends, so its
        // events pass.
        if(!(activity instanceof UnityPlayerActivity)){
            Log.d("Device","onActivityGetRequestPermissionsResult invalid activity");
            return;
        }
        if(_requestPermissionCallbacks.containsKey(requestCode)){
            Log.d("Device","onActivityGetRequestPermissionsResult requestcode:"+requestCode);
            IRequestPermissionCallback callback = _requestPermissionCallbacks.get(requestCode);
            // Removing before invoking makes each callback fire at most once; a repeated result
            // with the same code then takes the invalid-code branch.
            _requestPermissionCallbacks.remove(requestCode);
            // 请求被中断时结果数组为空，按未授权处理
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Only the first result is read because requestPermission always asks for exactly one
            // permission. On a grant, permissions[0] exists since granted implies a non-empty
            // result, and commit() writes the preference removal synchronously before the callback
            // runs.
            if(granted){
                // 权限通过,清除标记
                activity.getSharedPreferences("SHOULD_SHOW_PERMISSION_DESC", Context.MODE_PRIVATE).edit().remove(permissions[0]).commit();
            }
            callback.onResult(granted);
        }else{
            // Codes from other requesters, such as GCloud's 100, reach this branch because all
            // listeners get every result.
            Log.d("Device","onActivityGetRequestPermissionsResult invalid request code:"+requestCode);
        }
    }
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(!(activity instanceof UnityPlayerActivity)){
            Log.d("Device","onActivityResult invalid activity");
            return;
        }
        if(_photoPickerCallbacks.containsKey(requestCode)){
            Log.d("Device","onActivityResult requestcode:"+requestCode);
            IPhotoPickerCallback callback = _photoPickerCallbacks.get(requestCode);
            // Removed before the callback for the same at-most-once reason as the permission
            // table.
            _photoPickerCallbacks.remove(requestCode);

            // 取消选择时没有返回数据
            Uri uri = data != null ? data.getData() : null;
            // A cancelled pick and a URI whose path lookup fails both reach the callback as null.
            callback.onResult(uri != null ? GetPathFromUri(activity, uri) : null);
        }else{
            Log.d("Device","onActivityResult invalid request code:"+requestCode);
        }
    }

    public static String GetUserAgent() {
        return _userAgent;
    }

    /**
     * A substring match, so x86 and x86_64 entries both return true; ARM-only lists return false.
     */
    public static boolean isEmulator() {
        for(String abi : Build.SUPPORTED_ABIS)
        {
            if(abi.toLowerCase().contains("x86"))
            {
                //abi中含有x86则为模拟器
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when all three hold: SDK level equals S_V2 (API 32), some ABI is exactly
     * x86 or x86_64, and Build.BOOTLOADER equals the fixed string below.
     */
    public static boolean isNotSupportEmulator() {
        boolean check_x86 = false;
        boolean check_x64 = false;
        for(String abi : Build.SUPPORTED_ABIS)
        {
            Log.i("CheckEmulator", "ABIS:" + abi);
            if(abi.toLowerCase().equals("x86"))
            {
                check_x86 = true;
            }else if(abi.toLowerCase().equals("x86_64"))
            {
                check_x64 = true;
            }
        }
        //check brand
        String brand = getProperty("ro.product.brand");
        //check bootloader
        String bootloader = Build.BOOTLOADER;
        //check SDK version
        int version = SDK_LEVEL;
        //check Incremental
        String incremental = Build.VERSION.INCREMENTAL;

        return version == Build.VERSION_CODES.S_V2 && (check_x64 || check_x86) && bootloader.equals("b1c1-0.1-4948814");
    }

    /**
     * Exact matches only; a list holding just armeabi-v7a or x86 returns false.
     */
    public static boolean is64BitEnvironment() {
        for (String abi : Build.SUPPORTED_ABIS) {
            Log.i("CheckEmulator", "ABIS:" + abi);
            if (abi.toLowerCase().equals("x86_64")) {
                return true;
            }

            if (abi.toLowerCase().equals("arm64-v8a")) {
                return true;
            }
        }
        return false;
    }

    /**
     * SystemProperties is reached by reflection because it is not part of the public SDK. Any
     * Throwable, including a missing class or method, yields null, so callers must handle null.
     */
    public static String getProperty(String propName) {
        String value = null;
        Object result;
        try {
            result = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, propName);
            if (result != null) {
                value = (String) result;
            } else {
                value = null;
            }
        } catch (Throwable e) {
            value = null;
        }
        return value;
    }

    /**
     * Fetched lazily on the first start call, from that caller's context, and shared by start and
     * stop.
     */
    static Vibrator vibrator = null;

    /**
     * 开始持续震动
     * @param activity   当前的上下文
     * @param duration   振动时长，单位毫秒
     */
    public static void startContinuousVibration(Context activity, long duration) {
        if (vibrator == null){
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // One segment at full amplitude with repeat -1, so it plays once. For example, duration 500
        // vibrates once for 500 ms.
        VibrationEffect effect = VibrationEffect.createWaveform(new long[] {duration},
                new int[] {VibrationEffect.MAX_AMPLITUDE}, -1);
        vibrator.vibrate(effect);
    }

    /**
     * 停止震动
     */
    public static void stopContinuousVibration() {
        // Before any start call the field is null and stopping does nothing.
        if (null != vibrator) {
            vibrator.cancel();
        }
    }


    /**
     * Logs the raw status, then overrides it in two cases: above Q (API 30 and up)
     * WRITE_EXTERNAL_STORAGE counts as granted, and below S (API 31) BLUETOOTH_CONNECT counts as
     * granted. For example, on API 29 a WRITE_EXTERNAL_STORAGE check falls through to the real
     * status.
     */
    public static boolean isPermissonGranted(Context context, String permission) {
        int status = ContextCompat.checkSelfPermission(context, permission);
        Log.i("Device", "permission：" + permission + " Status:" + status);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            Log.i("Device", "Current ver higher Android Q WRITE_EXTERNAL_STORAGE always true");
            return true;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            Log.i("Device", "Current ver higher Android Q WRITE_EXTERNAL_STORAGE always true");
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
            Log.i("Device", "Current ver lower Android S BLUETOOTH_CONNECT always true");
            return true;
        }

        if (status == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Incremented before use, so the first request code is 1024 and the next 1025. The counter is
     * static, so codes stay distinct within a process and start over after a restart.
     */
    static int _permissionReqCode = 1023;
    /**
     * An entry lives from requestPermission until onActivityGetRequestPermissionsResult sees its
     * code.
     */
    static Hashtable<Integer, IRequestPermissionCallback> _requestPermissionCallbacks = new Hashtable<>();
    public static void requestPermission(Activity activity, String permission, IRequestPermissionCallback callback){
        // Already granted, including the forced cases above: the callback runs at once and nothing
        // is stored or requested.
        if(isPermissonGranted(activity,permission)){
            Log.d("Device","Permission" + permission + " granted");
            callback.onResult(true);
        }else{
            // 获取请求码
            _permissionReqCode += 1;
            int requestCode = _permissionReqCode;
            Log.d("Device","Permission request code:" + requestCode);
            _requestPermissionCallbacks.put(requestCode,callback);
            // 请求权限
            Log.d("Device","Request permission" + permission);
            String[] permissions = {permission};
            // A single-element array; the result handler relies on this when it reads index 0.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }


    /**
     * Same scheme as the permission counter; the first photo picker code is 2024, the next 2025.
     */
    static int _photoPickerReqCode = 2023;
    static Hashtable<Integer, IPhotoPickerCallback> _photoPickerCallbacks = new Hashtable<>();
    public static void openPhotoPicker(IPhotoPickerCallback callback){
        _photoPickerReqCode += 1;
        int requestCode = _photoPickerReqCode;
        Log.d("Device","Photo picker request code:" + requestCode);
        _photoPickerCallbacks.put(requestCode, callback);

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Launched from UnityPlayer.currentActivity rather than a passed activity; the result
        // returns through the forwarding activity's onActivityResult to Device.onActivityResult.
        UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从uri获取文件路径
     *
     * @param uri the Uri of image
     * @return 文件路径，查询失败时为 null */
    public static String GetPathFromUri(final Context context, final Uri uri) {
        // Queries every column of the URI and reads the first row's DATA column.
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // A null cursor, an empty result or a provider with no data column gives null.
        if(null == cursor) return null;
        try {
            // Only the first row is used; the finally block closes the cursor even if reading
            // throws.
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (idx >= 0) path = cursor.getString(idx);
            }
        } finally {
            cursor.close();
        }
        return path;
    }

    /**
     * Constant-first equals, so a URI with no authority gives false rather than throwing.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Unlike GetPathFromUri, this narrows the projection to _data and uses getColumnIndexOrThrow,
     * so a provider lacking the column throws IllegalArgumentException instead of returning null.
     * A null cursor or no rows return null.
     */
    private static String getDataColumn(final Context context, final Uri uri, final String selection, final String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
