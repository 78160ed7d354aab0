/*
 * Reports the notch from the display cutout in the window's current root insets. Missing insets or
 * a missing cutout mean no notch and a height of 0; otherwise the height is the cutout's safe top
 * inset.
 */
package com.briroto.panda.plugins.notch;

import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

/**
 * Android P's display-cutout API on UnityPlayer.currentActivity's window. The insets are read at
 * each call, since the window is not attached yet when this is made.
 */
public class NotchAndroidP extends NotchBase {
    private DisplayCutout getDisplayCutout() {
        WindowInsets insets = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    @Override
    public boolean hasNotch() {
        return getDisplayCutout() != null;
    }

    @Override
    public int getNotchHeight() {
        DisplayCutout cutout = getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
