package com.elravo.fzmobile.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An extension of FzWebView that passes touches down to the underlying game, if the touch happens on
 * a transparent area within the WebView. Use it as you would an FzWebView.
 */
public class TouchPassthroughView extends FzWebView {

    /**
     * Side length in pixels of the square sampled under a touch. hitTest centres on it by
     * offsetting with 5, so changing SIZE needs that offset changed too.
     */
    private static final int SIZE = 10;

    /**
     * Reused for every touch, so hitTest is not reentrant and is only meant for the UI thread.
     */
    private Bitmap bitmap;

    private Canvas canvas;

    public TouchPassthroughView(Context context) {
        super(context);

        // Every constructor must call this, or hitTest will hit a null bitmap.
        initBitmap(context);
    }

    public TouchPassthroughView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initBitmap(context);
    }

    public TouchPassthroughView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBitmap(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on a mostly transparent area returns false without being consumed, so layers
        // below the view can receive it.
        if (hitTest(event.getX(), event.getY())) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Draws a 10x10 area under the touch to the bitmap, then tests to see if it is mostly
     * transparent. If it is, returns false, indicating the touch should be allowed to
     * be forwarded to the underlying game and not consumed by the WebView. Otherwise, returns true.
     *
     * @param x touch x coordinate
     * @param y touch y coordinate
     * @return false if the touch should be forwarded to underlying layers, otherwise true
     */
    private boolean hitTest(float x, float y) {
        // clear the bitmap
        bitmap.eraseColor(Color.TRANSPARENT);

        // draw the 10x10 square around the (x,y) touch to the bitmap
        canvas.save();
        // Moves the touch point to (5,5), the centre of the 10x10 bitmap. Only the square around
        // it is drawn, since the rest is clipped.
        canvas.translate(5 - x, 5 - y);
        // super.draw draws the normal view content into the sample bitmap instead of to the
        // screen.
        super.draw(canvas);
        canvas.restore();

        // if it's mostly transparent, we'll just return false
        return !isMostlyTransparent();
    }

    /** Initializes the bitmap and canvas for use in detecting transparent areas */
    private void initBitmap(Context context) {
        bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    private boolean isMostlyTransparent() {
        int alphaSum = 0;
        for (int x = 0; x < SIZE; x += 1) {
            for (int y = 0; y < SIZE; y += 1) {
                alphaSum += Color.alpha(bitmap.getPixel(x, y));
            }
        }

        // Dividing by SIZE twice turns the sum into the mean alpha over all 100 pixels, in the
        // range 0..255. For example, a fully opaque square gives 25500 / 100 = 255.
        alphaSum /= SIZE;
        alphaSum /= SIZE;

        // A mean alpha below 15 out of 255 counts as transparent.
        return alphaSum < 15;
    }
}
