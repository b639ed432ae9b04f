package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.logging.Logger;

/**
 * The WebView of the overlay. It hands its page events to one {@link WebViewListener}: page
 * started and finished, a load error with its code (as onProgressChanged) and the back key
 * (shouldIntercept), and its visibility, size and scroll to a {@link ViewportListener}.
 */
public class FzWebView extends WebView {

    /**
     * Base url of the html that {@link #openUrl(String)} loads: a local page, not the server's.
     */
    public static final String LOCAL_BASE_URL = "file://android_assets/";

    /**
     * Error code reported for a page whose authentication failed (the code FzService gives a
     * failed login).
     */
    public static final int ERROR_AUTH = 2;

    final Logger logger = Logger.getLogger("FzWebView");

    private volatile WebViewListener listener = new EmptyWebViewListener();

    private volatile ViewportListener stateListener;

    /**
     * Callback of the load started by the last loadUri; cleared once it has heard onShow or onDone.
     */
    private LoadUrlCallback loadCallback;

    public FzWebView(Context context) {
        super(context);
        init();
    }

    public FzWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FzWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        if (isInEditMode()) {
            return;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The overlay lies over the game: what the page leaves transparent shows the game.
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new FzWebViewClient());
        setOnTouchListener(new FocusOnTouchListener(this));
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener == null ? new EmptyWebViewListener() : listener;
    }

    public void setStateListener(ViewportListener stateListener) {
        this.stateListener = stateListener;
    }

    public void loadUri(URI uri) {
        loadUri(uri, null);
    }

    /**
     * Loads the uri; the callback hears onShow when the page has loaded, or onDone when it
     * failed.
     */
    public void loadUri(URI uri, LoadUrlCallback callback) {
        loadCallback = callback;
        loadUrl(uri.toString());
    }

    /**
     * Runs the script in the page now; call it on the view's thread.
     */
    @SuppressLint("NewApi")
    public void runScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Runs the script in the page on the view's thread, from any thread.
     */
    public void executeScript(final String script) {
        post(new Runnable() {
            @Override
            public void run() {
                runScript(script);
            }
        });
    }

    /**
     * Opens the given html as a local page (base url {@link #LOCAL_BASE_URL}).
     */
    public void openUrl(String html) {
        post(new LoadWithBaseUrlTask(this, LOCAL_BASE_URL, html));
    }

    public void setCookie(String host, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(host, cookie);
    }

    /**
     * Stops the current load and loads the uri anew; the state listener hears onReset.
     */
    public void reset(URI uri) {
        stopLoading();
        loadCallback = null;
        if (uri != null) {
            loadUri(uri);
        }
        if (stateListener != null) {
            stateListener.onReset();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (stateListener != null) {
            stateListener.onProgress(visibility);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && listener.shouldIntercept()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (stateListener != null) {
            stateListener.onBoundsChanged(0, 0, w, h);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (stateListener != null) {
            stateListener.onViewportChanged(new Rect(0, 0, getWidth(), getHeight()));
        }
    }

    private void reportError(String url, int code) {
        listener.onProgressChanged(this, url, code);
        LoadUrlCallback callback = loadCallback;
        if (callback != null) {
            loadCallback = null;
            callback.onDone();
        }
    }

    private class FzWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            listener.onPageStarted(FzWebView.this, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            listener.onPageFinished(FzWebView.this, url);
            LoadUrlCallback callback = loadCallback;
            if (callback != null) {
                loadCallback = null;
                callback.onShow();
            }
        }

        /**
         * Links to the web and to local pages open in the view; any other scheme (such as a
         * page's close://) is only told to the listener as a page start.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = Uri.parse(url).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                    || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)) {
                return false;
            }
            listener.onPageStarted(FzWebView.this, url, null);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            boolean authFailed = errorCode == ERROR_AUTHENTICATION
                    || errorCode == ERROR_UNSUPPORTED_AUTH_SCHEME;
            reportError(failingUrl, authFailed ? ERROR_AUTH : errorCode);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                reportError(request.getUrl().toString(), errorResponse.getStatusCode());
            }
        }
    }
}
