/*
 * Turns the outcome of a texture resource load into a native bitmap call. A loaded file is decoded
 * as an ARGB_8888 bitmap and handed to native code with its key. A failed load, or a decode that
 * runs out of memory, hands over null instead.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.logging.Level;

/**
 * Asynchronous resource loader listener for textures.
 * Creates JNI level bitmap from resource file, if such exists.
 */
class TextureLoadCallback implements NativeHelper.ResourceCallback {

    @Override
    public void onLoaded(String resourceKey) {
        NativeHelper.LOGGER.log(Level.SEVERE, "Error on loading texture " + resourceKey);
        NativeHelper.nativeInitBitmapData(null, resourceKey);
    }

    @Override
    public void onLoaded(String resourceKey, String filename) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // BitmapFactory.decodeFile returns null for a file it cannot decode, so native code
            // receives null in that case too.
            NativeHelper.nativeInitBitmapData(BitmapFactory.decodeFile(filename, opts), resourceKey);
        } catch (OutOfMemoryError e) {
            NativeHelper.LOGGER.log(Level.SEVERE, "Out of Memory error on loading texture image " + resourceKey, e);
            NativeHelper.nativeInitBitmapData(null, resourceKey);
        }
    }
}
