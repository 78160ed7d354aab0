/*
 * Declares the lifecycle hooks the host activity passes to its plugins. Each hook takes the
 * activity first, then the arguments of the matching Activity callback, so one plugin object can
 * check which activity an event came from and ignore the others.
 */
package com.briroto.panda;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A plugin in com.briroto.panda.plugins that UnityPlayerActivity hands its lifecycle events to.
 * Every event is a no-op unless the plugin overrides it.
 */
public interface ActivityCallbacks {
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    default void onActivityStarted(Activity activity) {}

    default void onActivityResumed(Activity activity) {}

    default void onActivityPaused(Activity activity) {}

    default void onActivityStopped(Activity activity) {}

    default void onActivityWillDestroy(Activity activity) {}

    default void onActivityDestroyed(Activity activity) {}

    default void onActivityRestarted(Activity activity) {}

    default void onActivityGetNewIntent(Activity activity, Intent intent) {}

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {}

    /**
     * grantResults lines up index by index with permissions, and each entry is
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    default void onActivityGetRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}

    default void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {}

    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
