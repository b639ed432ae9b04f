/*
 * Drives the hidden web view that runs the scripts page. Scripts sent before the page reports
 * "fzclient_ready" are queued, then run in order after the start script; later scripts run at
 * once. A progress callback starts a retry thread that reloads the page after a growing delay.
 * Page messages also record whether the push token reached the server.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.fzview.observer.JsMessageListener;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends BaseFzViewController implements WebViewListener, JsMessageListener {

    public static final String ON_SDK_START = "onSDKStart();";
    public static final String ON_SDK_RESUME = "onSDKResume();";
    public static final String ON_SDK_PAUSE = "onSDKPause();";
    public static final String ON_JS_WEBVIEW_READY = "onJSWebViewReady();";

    private final Logger logger = Logger.getLogger("HiddenFzViewController");

    /**
     * The retry delay starts at 5 s, grows by 1.5 on each retry and is capped at 60 s; with long
     * truncation the delays run 5000, 7500, 11250, 16875, 25312, 37968, 56952, then 60000.
     */
    private static final long INITIAL_RETRY_DELAY = 5000; // ms
    static final float RETRY_BACKOFF = 1.5f;
    static final long MAX_RETRY_DELAY = 60000; // ms

    /**
     * Current retry delay in milliseconds. See {@link #loadHiddenPage()}.
     */
    volatile long retryDelay = INITIAL_RETRY_DELAY;
    /**
     * Set once the page reports fzclient_ready; until then sendScript queues, and sendResume and
     * sendPause do nothing.
     */
    private volatile boolean ready;

    private List<String> pendingScripts = Collections.synchronizedList(new LinkedList<String>());

    public HiddenFzViewController(FzView fzView) {
        super(fzView);
        fzView.getController().addObserver(this);
    }

    @Override
    public void onPageStarted(FzWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(FzWebView view, String url) {
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    /**
     * Each progress callback starts a new retry thread, which sleeps for retryDelay and then posts
     * a reload of the hidden page.
     */
    @Override
    public void onProgressChanged(FzWebView view, String url, int progress) {
        (new HiddenRetryThread(this)).start();
    }

    @Override
    public boolean shouldIntercept() {
        return false;
    }

    public void sendResume() {
        // Before ready, resume and pause are dropped, not queued.
        if (this.ready) getFzView().getWebViewHidden().runScript(ON_SDK_RESUME);
    }

    public void sendPause() {
        if (ready) getFzView().getWebViewHidden().runScript(ON_SDK_PAUSE);
    }

    /**
     * Loads the scripts page into the hidden web view.
     *
     */
    public void loadHiddenPage() {
        URI resUri = resolveScriptUri();
        getFzView().getWebViewHidden().loadUrl(resUri.toString());
    }

    public void sendScript(String script) {
        synchronized (pendingScripts) {
            if (!ready) {
                pendingScripts.add(script);
            } else {
                executeScript(script);
            }
        }
    }

    @Override
    public void onJsMessage2(String origin, String msg) {
        // Only messages whose origin equals this class's name are handled.
        if (origin.equals(this.getClass().getName())) {
            if (msg.equals("fzclient_ready")) {
                // Under the list's lock, so a script sent meanwhile is neither lost nor run twice.
                synchronized (pendingScripts) {
                    // The start script runs first, then the flag is set, then queued scripts run
                    // in the order sent; with A and B queued the order is start, A, B.
                    executeScript(ON_SDK_START);
                    ready = true;
                    for (String s : pendingScripts) executeScript(s);
                    pendingScripts.clear();
                }
                return;
            }

            // The token-update replies set the push registrar's registered-on-server flag to false
            // or true; any other message is ignored.
            if (msg.equals("rpc_token_update_error")) {
                PushRegistrar.setRegisteredOnServer(getActivityContext(), false);
            } else if(msg.equals("rpc_token_update_sucess")) {
                PushRegistrar.setRegisteredOnServer(getActivityContext(), true);

            }
        }
    }

    private URI resolveScriptUri() {
        URI resUri = null;
        try {
            // Resolving an absolute path keeps the host's scheme and authority and replaces its
            // path with /scripts; on any failure this logs and returns null.
            resUri = getFzView().getHost().resolve("/scripts");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
        }
        return resUri;
    }

    @Override
    protected FzWebView getWebView() {
        return getFzView().getWebViewHidden();
    }
}
