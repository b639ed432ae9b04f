/*
 * Wraps an FzWebView in a plain View that measures, lays out, draws and forwards input to it, and
 * turns it 90 degrees when the space is taller than wide. onMeasure computes offsetY as height
 * minus width, floored at zero. On API 11 and up, onSizeChanged applies a view rotation and
 * translation. On older versions it builds a rotation matrix and its inverse, which onDraw and
 * dispatchTouchEvent use. Through ViewportListener the delegate reports progress visibility,
 * resets and dirty regions, which the wrapper turns into its own visibility and invalidations.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.ViewportListener;

public class WebViewWrapper extends View implements ViewportListener {
    
    private FzWebView delegate;
    /**
     * Built only before API 11 when offsetY is positive. While it is null, drawing and touches
     * pass through unchanged.
     */
    private Matrix rotationMatrix = null;
    private Matrix inverseRotationMatrix = null;
    /**
     * How much taller than wide the measured space is, in pixels. A positive value means the
     * wrapper runs rotated. onMeasure writes it, and onLayout and onSizeChanged read it.
     */
    private int offsetY = 0;

    public WebViewWrapper(Context context) {
        super(context);
        delegate = new FzWebView(context);
        setupView();
    }

    public WebViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = new FzWebView(context);
        setupView();
    }

    public WebViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        delegate = new FzWebView(context);
        setupView();
    }

    public WebViewWrapper(Context context, FzWebView delegate) {
        super(context);
        this.delegate = delegate;
        // The wrapper copies the supplied delegate's visibility first, because setupView then
        // pushes the wrapper's visibility onto the delegate. Without this copy the delegate's own
        // state would be overwritten.
        super.setVisibility(this.delegate.getVisibility());
        setupView();
    }

    public FzWebView getDelegate() {
        return delegate;
    }
    
    
    private void setupView() {
        // Registering as the delegate's listener lets the delegate drive this view's visibility
        // and redraws through onProgress, onReset, onBoundsChanged and onViewportChanged.
        delegate.setStateListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        delegate.setVisibility(getVisibility());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The delegate is laid out shifted down by offsetY relative to the wrapper's own bounds.
        delegate.layout(l, t + offsetY, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example with exact specs: a space 1080 wide by 1920 high gives offsetY 840. The wrapper
        // then measures itself 1920 by 1920, and the delegate gets the specs swapped, 1920 wide by
        // 1080 high. A space 1920 by 1080 gives offsetY 0 and passes the specs on unchanged.
        offsetY = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - MeasureSpec.getSize(widthMeasureSpec));
        if (offsetY > 0) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            delegate.measure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            delegate.measure(widthMeasureSpec, heightMeasureSpec);
        }
        
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both matrices are dropped on every size change and rebuilt below only in the pre-API 11
        // rotated case.
        rotationMatrix = null;
        inverseRotationMatrix = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and up the framework rotates the view itself: 90 degrees when offsetY is
            // positive, back to 0 otherwise. The view is also shifted left by offsetY.
            setRotation(offsetY <= 0 ? 0 : 90);
            setTranslationX(-offsetY);
        } else if (offsetY > 0){
            // rotate the delegate by hand before API 11
            rotationMatrix = new Matrix();
            inverseRotationMatrix = new Matrix();
            // Example with the square size from onMeasure, 1920 by 1920, and offsetY 840: the
            // translation is (0, 840), followed by a 90 degree turn about the centre (960, 960).
            // Odd differences are halved with integer division.
            rotationMatrix.postTranslate((getHeight() - getWidth()) / 2, (getWidth() - getHeight()) / 2 + offsetY);
            rotationMatrix.postRotate(90, getWidth()/2, getHeight()/2);
            // The inverse maps touch points back into the delegate's unrotated coordinates.
            rotationMatrix.invert(inverseRotationMatrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rotationMatrix != null) {
            canvas.save();
            // setMatrix replaces the canvas's whole current matrix rather than adding to it. save
            // and restore bring the previous matrix back for whatever draws next.
            canvas.setMatrix(rotationMatrix);
            delegate.draw(canvas);
            canvas.restore();
        } else {
            delegate.draw(canvas);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only the delegate's visibility changes here. The wrapper's own visibility is set through
        // super.setVisibility, in onProgress and in the constructor that takes a delegate.
        delegate.setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(inverseRotationMatrix != null) {
            // The view's own coordinates are mapped, wherever the view lies on the screen.
            float[] pt = {event.getX(), event.getY()};
            inverseRotationMatrix.mapPoints(pt);
            // setLocation changes the event in place, so the caller's event object carries the
            // mapped coordinates afterwards.
            event.setLocation(pt[0], pt[1]);
        }
        return delegate.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go to the delegate only, and the wrapper's own key handling is skipped.
        return delegate.dispatchKeyEvent(event);
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        delegate.dispatchConfigurationChanged(newConfig);
    }

    @Override
    public void dispatchDisplayHint(int hint) {
        super.dispatchDisplayHint(hint);
        delegate.dispatchDisplayHint(hint);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The wrapper's own pre-IME handling still runs, but its result is dropped and only the
        // delegate's answer is returned.
        super.dispatchKeyEventPreIme(event);
        return delegate.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // As with pre-IME keys, only the delegate's result counts.
        super.dispatchKeyShortcutEvent(event);
        return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        delegate.dispatchWindowFocusChanged(hasFocus);
    }

    @ViewDebug.ExportedProperty(category = "focus")
    @Override
    public boolean hasFocus() {
        // Until delegate is assigned, the View's own focus state answers. isFocused below does the
        // same.
        return delegate == null ? super.hasFocus() : delegate.hasFocus();
    }

    @Override
    public boolean hasFocusable() {
        return delegate.hasFocusable();
    }

    @ViewDebug.ExportedProperty(category = "focus")
    @Override
    public boolean isFocused() {
        return delegate == null ? super.isFocused() : delegate.isFocused();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The wrapper requests focus for itself as well, yet only the delegate's result is
        // returned.
        super.requestFocus(direction, previouslyFocusedRect);
        return delegate.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return delegate.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The input connection comes from the delegate, so typed text goes to the web view even
        // though the wrapper is the focused view.
        return delegate.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Returning true lets the input method accept calls from other views, such as the
        // delegate, while this wrapper is the input target.
        return true;
    }
    
    @Override
    public void onProgress(int visibility) {
        // Sets only the wrapper's visibility. The overridden setVisibility would instead pass the
        // value back to the delegate.
        super.setVisibility(visibility);
    }
    
    @Override
    public void onReset() {
        // The delegate is drawn through this wrapper's onDraw, so its changes appear only after
        // the wrapper is invalidated.
        invalidate();       
    }
    
    @Override
    public void onBoundsChanged(int left, int top, int right, int bottom) {
        // Only the reported rectangle is redrawn. onViewportChanged does the same with the
        // viewport rectangle.
        invalidate(left, top, right, bottom);
    }

    @Override
    public void onViewportChanged(Rect viewport) {
        invalidate(viewport);
    }
}
