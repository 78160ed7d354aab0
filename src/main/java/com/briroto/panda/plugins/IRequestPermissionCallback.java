/*
 * It has a single method, so the tests pass a List<Boolean>'s add as the callback.
 */
package com.briroto.panda.plugins;

/**
 * Answers Device.requestPermission once; implemented by the game's scripts.
 */
public interface IRequestPermissionCallback {
    void onResult(boolean granted);
}
