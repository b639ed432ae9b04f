/*
 * Receives viewport rectangle and bounds changes, reset notices and progress values.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Rect;

public interface ViewportListener {
    public void onViewportChanged(Rect rect);

    public void onBoundsChanged(int width, int height, int extendedHeight, int extendedTop);

    public void onReset();

    public void onProgress(int progress);
}
