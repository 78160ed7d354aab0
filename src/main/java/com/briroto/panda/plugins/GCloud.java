/*
 * Loads a fixed list of native libraries when the class is initialized, which happens when the
 * forwarding activity calls Class.forName on it. On creation of a Unity player activity it
 * registers lifecycle observers by class name with GCloudAppLifecycle.Instance, asks for any
 * listed runtime permissions not yet granted, and then forwards the create event. Every later
 * handler passes its event straight to the same singleton, and each ignores activities that are
 * not Unity player activities. Crash reporting is closed in the will-destroy step, before the base
 * activity's onDestroy.
 */
package com.briroto.panda.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.briroto.panda.ActivityCallbacks;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.unity3d.player.UnityPlayerActivity;
import com.uqm.crashsight.crashreport.CrashReport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloud implements ActivityCallbacks {

    static {
        // Libraries load in the listed order during static initialization, before any instance
        // exists.
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPixUI");
        loadPluginByReflection("CrashSightPlugin");
        loadPluginByReflection("GPM");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("MSDKPIXCore");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("grobot");
        loadPluginByReflection("tersafe");
        loadPluginByReflection("tgpa");
    }
    /**
     * Calls PluginUtils.loadLibrary through reflection; if the class or method is missing or the
     * call throws, the same name goes to System.loadLibrary, which maps it to a lib<name>.so file.
     */
    public static void loadPluginByReflection(String pluginName) {
        try {
            Class<?> pluginUtilsClass = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method method = pluginUtilsClass.getDeclaredMethod("loadLibrary", String.class);
            // The Class object is passed as receiver, which Method.invoke ignores when the target
            // method is static.
            method.invoke(pluginUtilsClass, pluginName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(pluginName);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 动态权限请求，对尚未授予的权限统一发起请求
     * @param activity 进行动态权限申请的Activity
     */
    private void RequestPermission(Activity activity, List<String> permissions, int requestCode) {
        // A null activity or list returns without requesting anything.
        if (activity == null || permissions == null) {
            return;
        }

        List<String> askPermissions = new ArrayList<String>();

        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            // Null entries are skipped rather than passed to the permission check.
            if (permission == null) {
                continue;
            }

            // Collects only permissions not yet granted; for example, with two listed and one
            // granted, the request holds one.
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                askPermissions.add(permission);
            }
        }

        // When nothing is left to ask, no request is made, so no permission result event follows.
        if (askPermissions.size() > 0) {
            String[] array = askPermissions.toArray(new String[askPermissions.size()]);
            ActivityCompat.requestPermissions(activity, array, requestCode);
        }
    }

    /** GCloudSDK动态权限申请请求接口
     * @param activity 进行动态权限申请的Activity
     */
    private void GCloudSDKRequestDynamicPermissions(Activity activity){
        List<String> permissionList = new ArrayList<String>();
        // Results with code 100 are broadcast to all listeners, so Device also sees them and logs
        // an invalid code.
        int PermissionRequestCode = 100;
        RequestPermission(activity, permissionList, PermissionRequestCode);
    }

    /**
     * @param activity     需要监听onCreate事件的Activity
     * @param savedStateBundle 初始化资源
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedStateBundle) {
        // Each handler repeats this guard, so only Unity player activities reach the lifecycle
        // singleton.
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //初始化 msdk
        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        //初始化 gcloud sdk
        String cls = "com.tencent.gcloud.GCloudAppLifecycleListener";
        // Observers are all added before Instance.onCreate is called below; new registrations
        // belong above that call.
        GCloudAppLifecycle.Instance.addObserverByName(cls);
        // 添加数据上报module
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");

        // 添加GRobot module
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.grobot.gcloud.GRobotLifecycleListener");

        //动态权限申请
        GCloudSDKRequestDynamicPermissions(activity);

        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onCreate(activity, savedStateBundle);
    }

    /**
     * 注册 onStart 事件
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onStart();
    }

    /**
     * 注册 onResume 事件
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onResume();
    }

    /**
     * 注册 onPause 事件
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onStop();
    }

    /**
     * 注册 onDestroy 事件
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onDestroy();

    }

    @Override
    public void onActivityWillDestroy(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }

        // Reached from the forwarding activity's onDestroy before super.onDestroy and before
        // onActivityDestroyed forwards GCloud's onDestroy.
        CrashReport.closeCrashReport();
    }

    /**
     * 注册 onRestart 事件
     */
    public void onActivityRestarted(Activity activity) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onRestart();
    }

    /**
     * 注册 onNewIntent 事件
     */
    @Override
    public void onActivityGetNewIntent(Activity activity, Intent intent) {
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }

    /**
     * 注册 onActivityResult 事件
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Forwarded for every request code, including Device's photo picker codes.
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 转发 Activity 的 onRequestPermissionsResult 事件
     */
    @Override
    public void onActivityGetRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        // Also forwarded for every code, including Device's permission codes.
        if (!(activity instanceof UnityPlayerActivity)) {
            return;
        }
        //执行 GCloud 生命周期事件
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
