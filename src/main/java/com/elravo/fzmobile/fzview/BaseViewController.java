package com.elravo.fzmobile.fzview;

import android.annotation.TargetApi;
import android.os.Build;

import com.elravo.fzmobile.webview.FzWebView;

/**
 * <p>Common base for the controllers of the web views in {@link FzView}.</p>
 *
 */
public abstract class BaseViewController {

    private final FzView fzView;

    public BaseViewController(FzView fzView) {
        if (fzView == null)
            throw new NullPointerException("fzView must not be null");

        this.fzView = fzView;
    }

    protected FzView getFzView() {
        return fzView;
    }

    protected abstract FzWebView getWebView();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void pauseWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // only HONEYCOMB and higher
            getWebView().onPause();
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void resumeWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // only HONEYCOMB and higher
            getWebView().onResume();
        }
    }
}
