/*
 * Carries a GET with query params and headers from HttpManager.getAsyncWithHeaders onto an
 * executor thread, where run hands all four values to performGet, which then calls the handler's
 * onSuccess or onFailure.
 */
package com.elravo.fzmobile.http;

import java.util.List;

class GetWithHeadersTask implements Runnable {
	
	final HttpManager manager;
	private final String url;
	private final ResponseHandler callback;
	private final List params;
	private final RequestHeaders headers;
	
	GetWithHeadersTask(HttpManager manager, String url, ResponseHandler callback, List params, RequestHeaders headers) {
		this.manager = manager;
		this.url = url;
		this.callback = callback;
		this.params = params;
		this.headers = headers;
	}
	
	@Override
	public void run() {
		manager.performGet(url, callback, params, headers);
	}
	
}
