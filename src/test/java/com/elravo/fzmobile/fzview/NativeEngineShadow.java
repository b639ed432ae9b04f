/*
 * Routes each native method of NativeHelper to a static method of NativeEngine, so tests can call
 * the bridge in the JVM and read back what the engine was given. Robolectric swaps these bodies in
 * for the annotated class. The shadow holds no state of its own; every int result is whatever
 * NativeEngine returns, and each void callback hands its arguments on unchanged.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.NativeEngine;

/** Gives NativeHelper's native methods a body under Robolectric: each hands on to the engine stand-in. */
@Implements(value = NativeHelper.class, isInAndroidSdk = false)
public class NativeEngineShadow {
    @Implementation
    protected static int nativeCloseAll() {
        return NativeEngine.closeAll();
    }

    @Implementation
    protected static void nativeHttpRequestCallback(int requestId, int statusCode, String response) {
        NativeEngine.httpRequestCallback(requestId, statusCode, response);
    }

    @Implementation
    protected static void nativeInitBitmapData(Bitmap bitmap, String key) {
        NativeEngine.initBitmapData(bitmap, key);
    }

    @Implementation
    protected static void nativeResourceLoadedCallback(String key, String path, int status) {
        NativeEngine.resourceLoaded(key, path, status);
    }

    /**
     * The boolean, float and int setters all call the overloaded setEnv, so the recorded value
     * keeps its type; NativeHelperTest compares them as Boolean, Float and Integer.
     */
    @Implementation
    protected static int nativeSetBoolEnv(String name, boolean value) {
        return NativeEngine.setEnv(name, value);
    }

    @Implementation
    protected static int nativeSetFloatEnv(String name, float value) {
        return NativeEngine.setEnv(name, value);
    }

    @Implementation
    protected static int nativeSetIntEnv(String name, int value) {
        return NativeEngine.setEnv(name, value);
    }

    /**
     * A null value through the same setEnv entry is how a cleared script variable reaches the
     * engine, as NativeHelperTest expects.
     */
    @Implementation
    protected static int nativeSetNullEnv(String name) {
        return NativeEngine.setEnv(name, null);
    }

    @Implementation
    protected static int nativeSetStringEnv(String name, String value) {
        return NativeEngine.setEnv(name, value);
    }

    @Implementation
    protected static int nativeRunScriptResource(String url) {
        return NativeEngine.runScriptResource(url);
    }

    @Implementation
    protected static int nativeDirectorIsActive() {
        return NativeEngine.directorIsActive();
    }
}
