/*
 * Holds the notch queries that per-version classes such as NotchAndroidP implement.
 */
package com.briroto.panda.plugins.notch;

public abstract class NotchBase {
    public abstract boolean hasNotch();

    /** The height the notch takes from the top of the screen, in pixels. */
    public abstract int getNotchHeight();
}
