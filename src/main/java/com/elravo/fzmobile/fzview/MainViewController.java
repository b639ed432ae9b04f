/*
 * Controls the main web view: showFunzai resets per-show state and loads a built URI. The web view
 * callbacks (onPageFinished, onProgressChanged) and the main_view_ready JS message then decide
 * whether the view is shown, closed or replaced by an error page. The volatile fields cancelState,
 * hasError, urlHandled and mainUrl are shared by these callbacks and reset when each show starts.
 * A cancel moves cancelState from NOT_CANCELLED to CANCELLED_FZ_NOT_HIDDEN, and whichever callback
 * closes the view first moves it to CANCELLED_FZ_HIDDEN, so the close happens once. UI work is
 * handed to the view as postRunnable tasks.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.ErrorMessages;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.facebook.SessionFacebookProvider;
import com.elravo.fzmobile.fzview.observer.JsMessageListener;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.WebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

class MainViewController extends BaseFzViewController implements
		WebViewListener, JsMessageListener {

	final Logger logger = Logger.getLogger("MainFzViewController");

	volatile URI mainUrl;
	private volatile CancelState cancelState;
	FacebookProvider facebookProvider = new SessionFacebookProvider();

	/**
	 * Cancel progress for the current show: only cancelLoading enters CANCELLED_FZ_NOT_HIDDEN,
	 * only closeMainView enters CANCELLED_FZ_HIDDEN, and only showFunzai and resetState return to
	 * NOT_CANCELLED.
	 */
	enum CancelState {
		NOT_CANCELLED, CANCELLED_FZ_NOT_HIDDEN, CANCELLED_FZ_HIDDEN
	}

	public static final String FB_CONNECT = "fbconnect";

	volatile boolean hasError = false;

	public MainViewController(FzView fzView) {
		super(fzView);
		// Registers this controller as an observer of the view's controller; incoming JS messages
		// are then filtered by sender in onJsMessage2.
		fzView.getController().addObserver(this);
	}

	public void showFunzai(final Constants.Location location, final String encodedJson) {

		// Flags are cleared before loading, so callbacks from this load are not judged by an
		// earlier error or cancel.
		hasError = false;
		cancelState = CancelState.NOT_CANCELLED;

		final FzWebView wView = getWebView();
		urlHandled = false;
		resumeWebView();
		try {
			mainUrl = buildFunzayUri(location, encodedJson);
			wView.loadUri(mainUrl);

		} catch (final Exception e) {
			// Failure to build or load the URI ends the show at once: the loading screen is hidden
			// and observers get a hide notification.
			logger.log(Level.WARNING, "Error occured on showFunzai", e);
			getFzView().getControllerLoading().hideLoading();
			getFzView().getObservable().notifyHide();
		}
	}

	public void hideMainView() {
		final FzWebView wView = getWebView();
		// onPageFinished ignores about:blank, so blanking the view runs no close, bridge or zoom
		// logic.
		wView.loadUrl("about:blank");
		wView.setVisibility(View.INVISIBLE);
		wView.requestLayout();
		getFzView().getControllerMain().pauseWebView();
	}

	public void resetState() {
		hasError = false;
		cancelState = CancelState.NOT_CANCELLED;
	}

	@Override
	public void onJsMessage2(final String sender, final String message) {
		// Only messages whose sender is this class's fully qualified name are handled, and
		// main_view_ready is the only one acted on.
		if (!sender.equals(getClass().getName())) {
			return;
		}
		if (message.equals("main_view_ready")) {
			onMainViewReady();
		}
	}

	void cancelLoading() {
		// The state is set before the stop task is posted, so page callbacks that run in between
		// already see the cancel.
		cancelState = CancelState.CANCELLED_FZ_NOT_HIDDEN;
		getFzView().postRunnable(new StopLoadingTask(this));
	}

	@Override
	protected void executeScript(String script) {
		getFzView().postRunnable(new ExecuteWhenLoadedTask(this, script));
	}

	@Override
	protected void dispatchCommand(final String command, final JSONArray params) {
		if (command.equals(FB_CONNECT)) {
			authorizeFacebook(params);
		} else {
			super.dispatchCommand(command, params);
		}
	}

	private void authorizeFacebook(final JSONArray params) {
		getFzView().postRunnable(new FacebookAuthorizeTask(this, params));
	}

	void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// The activity context must be an Activity, or the cast throws.
		this.facebookProvider.onActivityResult((Activity) getActivityContext(),
				requestCode, resultCode, data);
	}

	@Override
	public void onPageStarted(FzWebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(final FzWebView view, final String url) {
		if ("about:blank".equals(url)) {
			return;
		}
		// When the local asset page finishes, a pending cancel is closed and the loading screen is
		// hidden in every case.
		if ("file://android_assets/".equals(url)) {
			if(cancelState == CancelState.CANCELLED_FZ_NOT_HIDDEN) {
				closeMainView();				
			}
			getFzView().getControllerLoading().hideLoading();
		} else {
			try {
				// The FzClient bridge is exposed only to pages whose host matches mainUrl's host,
				// ignoring case. It is removed for other hosts and for an unparseable URL.
				final URI parsedUrl = new URI(url);
				if (isMainHost(parsedUrl)) {
					getWebView().addJavascriptInterface(this, "FzClient");
				} else {
					getWebView().removeJavascriptInterface("FzClient");
				}
				final String path = parsedUrl.getPath();
				if ((path != null)
						&& path.startsWith(Constants.Location.PAGE_CLANS
								.toString())) {
					// Zoom is the larger of the two ratios, each scaled by density; for example, a
					// 1024 by 600 web view at density 1 gives max(1.0, 1.28) = 1.28.
					float density = getActivityContext().getResources()
							.getDisplayMetrics().density;
					float zoom = Math.max(1024f / getWebviewWidth() * density,
							768f / getWebviewHeight() * density);
					getFzView().getControllerMain().applyZoom(zoom);
				}
			} catch (URISyntaxException e) {
				getWebView().removeJavascriptInterface("FzClient");
				logger.log(Level.WARNING, "Can't parse main view url", e);
			}
			// Once an error page has been shown, later page finishes skip the cancel handling for
			// the rest of this show.
			if (hasError) {
				return;
			}
			if (mainUrl != null) {
				// The host match here is a substring test on the raw URL, looser than isMainHost.
				// urlHandled lets only the first such finish in a show act on a pending cancel.
				if (url.contains((mainUrl).getHost())) {
					if(!urlHandled) {
						urlHandled = true;						
						if (cancelState == CancelState.CANCELLED_FZ_NOT_HIDDEN) {
							closeMainView();
						}
					}
				}
			}
		}
	}

	private boolean isMainHost(final URI uri) {
		// The volatile field is read once, so every check uses the same URI; any null host gives
		// false.
		final URI main = mainUrl;
		return main != null && main.getHost() != null && uri.getHost() != null
				&& main.getHost().equalsIgnoreCase(uri.getHost());
	}

	private void onMainViewReady() {
		// A cancel that arrives before the page reports ready closes the view instead of showing
		// it, unless the view was already closed for that cancel.
		if (cancelState == CancelState.NOT_CANCELLED) {
			getFzView().postRunnable(new ShowWebViewTask(this));
		} else if (cancelState == CancelState.CANCELLED_FZ_NOT_HIDDEN) {
			closeMainView();
		}
		getFzView().getControllerLoading().hideLoading();
	}
	
	private void closeMainView() {
		// The state is marked hidden before closing, so a later page finish or ready message does
		// not close the view again.
		cancelState = CancelState.CANCELLED_FZ_HIDDEN;
		closeFunzay();
	}

	volatile boolean urlHandled;
	
	@Override
	public void onProgressChanged(final FzWebView view, final String url,
			final int newProgress) {

		// Progress values act as error codes here: 401 triggers a retry instead of the error page,
		// ERROR_AUTH asks the player to log in and anything else says the page is inaccessible.
		if (url.contains(mainUrl.getHost())) {
			// Once cancelled, errors reported for the main host are ignored.
			if (cancelState != CancelState.NOT_CANCELLED) {
				return;
			}
			if (newProgress == 401) {
				retry();
				return;
			}
			// hasError stops onPageFinished from acting until the next showFunzai or resetState.
			hasError = true;
			final int messageId = newProgress == FzWebView.ERROR_AUTH
					? ErrorMessages.MESSAGE_AUTH_REQUIRED : ErrorMessages.MESSAGE_PAGE_INACCESSIBLE;
			showErrorPage(ErrorMessages.getMessage(messageId));
		}
	}

	@Override
	public boolean shouldIntercept() {
		// When the view is visible, the page's HistoryBack() is run and true reports the event as
		// consumed; when it is hidden, false leaves the event to the caller.
		if (getWebView().getVisibility() == View.VISIBLE) {
			getWebView().executeScript("HistoryBack()");
			return true;
		}
		return false;
	}

	@Override
	@JavascriptInterface
	public void retry() {

		FzServiceInterface fzService = getFzView().getFzService();
		try {
			// A logged-in service needs only a reload. A null service, a logged-out one or a
			// RemoteException falls through to restarting FzService and refreshing the main view.
			if (fzService != null && fzService.isLoggedIn()) {
				logger.log(Level.FINE, "retry only reload");
				getFzView().postRunnable(new HideWebViewTask(this));
				getFzView().getControllerLoading().reloadLoading();
				return;
			}
		} catch (RemoteException e) {
		}
		logger.log(Level.FINE, "retry with restart service");
		Context context = getFzView().getContext();
		context.startService(new Intent(context, FzService.class));
		getFzView().postRunnable(new RefreshMainTask(this));

		getFzView().getControllerLoading().reloadLoading();
	}

	/**
	 * Replaces the default SessionFacebookProvider that onActivityResult forwards results to.
	 */
	void setFacebookProvider(FacebookProvider facebookProvider) {
		this.facebookProvider = facebookProvider;
	}

	@Override
	protected FzWebView getWebView() {
		return getFzView().getWebViewMain();
	}

}
