/*
 * It has a single method, so a method reference such as paths::add can serve as the callback.
 */
package com.briroto.panda.plugins;

/**
 * Answers Device.openPhotoPicker once with the picked image's path, or null; implemented by the
 * game's scripts.
 */
public interface IPhotoPickerCallback {
    void onResult(String path);
}
