/*
 * Discovers listener classes at startup by listing the class names in the app's own code file,
 * keeping top-level names under the plugins package, and instantiating each through its
 * no-argument constructor. The list is built in onCreate and then read by every overridden
 * callback, which calls the matching listener method on each entry in list order. A class that
 * cannot be loaded, constructed or cast to ActivityCallbacks is logged and left out, so the list
 * may be shorter than the names found. A static helper hashes the app's first signing certificate.
 */
package com.briroto.panda;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Forwards each lifecycle event to every class placed directly in com.briroto.panda.plugins.
 * Listeners run in the order the dex lists their classes. Each one sees the event after super has
 * handled it, except onActivityWillDestroy.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    private static final String TAG = "com.briroto.panda";
    /**
     * Stays null until onCreate assigns it; the other overrides iterate it without a null check,
     * so they rely on onCreate having run first. A recreated activity builds fresh listener
     * instances.
     */
    private List<ActivityCallbacks> activityCallbacksListeners;

    //查找插件目录下的java实现插件
    private void initActivityCallbacksListeners() {
        // Subpackages are not scanned, so classes in com.briroto.panda.plugins.notch never become
        // listeners.
        List<String> classes = loadPluginClasses(getApplicationContext(),"com.briroto.panda.plugins");
        // Sized to the number of matching names; the final size is smaller when some classes fail
        // below.
        activityCallbacksListeners = new ArrayList<>(classes.size());
        for (String className : classes) {
            Log.i("UnityPlayerActivity",className);
            try {
                Class<?> pluginClass = Class.forName(className);
                // Class.forName also runs the class's static initializer, which for GCloud loads
                // its native libraries. A class without an accessible no-argument constructor, or
                // one that is not an ActivityCallbacks, throws here and goes to the catch.
                ActivityCallbacks callbacks = (ActivityCallbacks) pluginClass.newInstance();
                activityCallbacksListeners.add(callbacks);
            } catch (Exception e) {
                // The failure affects only this class; the loop continues with the remaining
                // names.
                Log.e("UnityPlayerActivity","Plugins init failed",e);
            }
        }
    }

    private List<String> loadPluginClasses(Context context, String pluginPackage) {
        ArrayList<String> plugins = new ArrayList<>();
        try {
            // Only names are read from the installed package's code file here; nothing is loaded
            // until Class.forName in the caller.
            DexFile dexFile = new DexFile(context.getPackageCodePath());
            // "\\w+$" admits only top-level classes. For example,
            // "com.briroto.panda.plugins.Device" matches.
            // "com.briroto.panda.plugins.notch.NotchBase" and nested classes containing '$' do not.
            String pattern = "^" + pluginPackage + ".\\w+$";
            for (Enumeration<String> iter = dexFile.entries(); iter.hasMoreElements(); ) {
                String name = iter.nextElement();
                if (name.matches(pattern)) {
                    plugins.add(name);
                }
            }
            // On IOException the method still returns the names gathered so far, possibly none, so
            // the caller gets an empty list rather than null.
            dexFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plugins;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are built after super.onCreate returns, so their onActivityCreated sees an
        // activity whose base setup has finished.
        initActivityCallbacksListeners();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityCreated(this, savedInstanceState);
        }
    }
    public void onStart() {
        super.onStart();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityStarted(this);
        }
    }
    public void onResume() {
        super.onResume();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityResumed(this);
        }
    }
    public void onPause() {
        super.onPause();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityPaused(this);
        }
    }
    public void onStop() {
        super.onStop();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityStopped(this);
        }
    }
    public void onDestroy() {
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            // Runs before super.onDestroy so listeners can act while the base activity is intact;
            // GCloud closes crash reporting here. onActivityDestroyed follows after teardown.
            callbacks.onActivityWillDestroy(this);
        }
        super.onDestroy();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityDestroyed(this);
        }
    }
    public void onRestart() {
        super.onRestart();
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityRestarted(this);
        }
    }
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityGetNewIntent(this, intent);
        }
    }
    public void onActivityResult(int reqCode, int resCode, Intent intent) {
        // Every listener receives every result regardless of request code; each must filter its
        // own codes, as Device does with its callback table.
        super.onActivityResult(reqCode, resCode, intent);
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityResult(this, reqCode, resCode, intent);
        }
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are likewise broadcast, so Device and GCloud both see results for
        // requests the other made.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityGetRequestPermissionsResult(this,requestCode,permissions,grantResults);
        }
    }
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivityConfigurationChanged(this, newConfig);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (ActivityCallbacks callbacks : activityCallbacksListeners) {
            callbacks.onActivitySaveInstanceState(this, outState);
        }
    }

    /**
     * Returns the 16-byte MD5 digest of the first signing certificate's encoded bytes, or null
     * when the package lookup or the MD5 algorithm fails, so callers must handle null. Signers
     * after index 0 are ignored.
     */
    public static byte[] getPublicKeyHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(packageInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
