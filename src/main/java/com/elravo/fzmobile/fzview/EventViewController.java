package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements WebViewListener
{
    /** Callback status: the script was dispatched. */
    public static final int STATUS_SUCCESS = 200;
    /** Callback status: the loading view or the main view is visible. */
    public static final int STATUS_LOADING = 120;
    /** Callback status: an event is already running or pending, or the director is active. */
    public static final int STATUS_BLOCKED = 121;
    /** Callback status: the event view is suspended. */
    public static final int STATUS_BUSY = 122;
    public static final int STATUS_ERROR = 123;

    final Logger logger = Logger.getLogger("EventViewController");

    private ConcurrentLinkedQueue<String> pendingEvents = new ConcurrentLinkedQueue<String>();
    private volatile boolean busy = false;

    /** Indicate the client app wants to show a event as soon as resumed */
    private volatile boolean pendingShow = false;

    /** Suspended counter. If non-zero, it won't show and will store the urls in the pendingEvents queue */
    private volatile int suspendCount = 1;

    private String callbackName = null;

    public EventViewController(FzView view) {
        super(view);
    }

    /**
     * Hide the event view.
     */
    @JavascriptInterface
    public void closeEvent() {
        busy = false;

        getFzView().postRunnable(new EventCloseTask(this));
    }

    @JavascriptInterface
    public void showEvent() {
        if (suspendCount > 0) {
            // don't try to show the surface if suspended
            pendingShow = true;
        } else {
            pendingShow = false;

            logger.log(Level.FINE, "showEvent");

            getFzView().postRunnable(new EventShowTask(this));
        }
    }

    /** Pushes allowed: lifts the suspension that disablePushes (or the start) set. */
    public void enablePushes() {
        decrementSuspend();
    }

    /** Pushes not allowed: events are suspended and queued. */
    public void disablePushes() {
        incrementSuspend();
    }

    public void incrementSuspend() {
        ++suspendCount;
        assert suspendCount < 4;
    }

    public void decrementSuspend() {
        --suspendCount;
        assert suspendCount >= 0;

        // safety
        if (suspendCount < 0) suspendCount = 0;

        if (suspendCount == 0) {
            if (pendingShow) showEvent();
            else drainPending();
        }
    }

    private boolean isReadyToDispatch() {
        if (suspendCount > 0) {
            sendCallback(STATUS_BUSY);
        } else if (busy || pendingShow) {
            sendCallback(STATUS_BLOCKED);
        } else if (getFzView().getControllerLoading().isLoadingVisible() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            sendCallback(STATUS_LOADING);
        } else if (NativeHelper.isDirectorActive()) {
            sendCallback(STATUS_BLOCKED);
        } else {
            return true;
        }

        return false;
    }

    void loadEventWithCallback(String event, String callback) {
        callbackName = callback;

        if (isReadyToDispatch()) {
            dispatchEvent(event);
            sendCallback(STATUS_SUCCESS);
        }
    }

    void runResourceWithCallback(String resourceSwf, String flashvars, String callback) {
        callbackName = "".equals(callback) ? null : callback;

        if (isReadyToDispatch()) {
            NativeHelper.runScriptResource(resourceSwf, flashvars);
        }
    }

    void sendCallback(int status) {
        if (callbackName != null) {
            String scr = MessageFormat.format(";{0}({1});", callbackName, status);
            getFzView().getControllerHidden().executeScript(scr);

            callbackName = null;
        }
    }

    void dispatchEvent(String url) {
        if (busy || suspendCount != 0 || getFzView().getControllerLoading().isLoadingVisible() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            pendingEvents.offer(url);
        } else {
            busy = true;
            getFzView().postRunnable(new EventLoadUrlTask(this, url));
        }
    }

    final void drainPending() {
        if (!pendingEvents.isEmpty()) {
            // show next event in the queue
            String url = pendingEvents.poll();
            dispatchEvent(url);
        }
    }

    @Override
    public void onPageStarted(FzWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void  onPageFinished(FzWebView webView, String url) {
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onProgressChanged(FzWebView view, String url, int progress) {
        closeEvent();
    }

    @Override
    public boolean shouldIntercept() {
        executeScript(";closeEvent();");
        return true;
    }

    @Override
    protected FzWebView getWebView() {
        return getFzView().getWebViewEvent();
    }
}
