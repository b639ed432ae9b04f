/*
 * Carries a GET with query params from HttpManager.getAsyncWithParams onto an executor thread; run
 * passes them to performGet with null headers.
 */
package com.elravo.fzmobile.http;

import java.util.List;

class GetWithParamsTask implements Runnable {
	
	final HttpManager manager;
	private final String url;
	private final ResponseHandler callback;
	private final List params;
	
	GetWithParamsTask(HttpManager manager, String url, ResponseHandler callback, List params) {
		this.manager = manager;
		this.url = url;
		this.callback = callback;
		this.params = params;
	}
	
	@Override
	public void run() {
		manager.performGet(url, callback, params, null);
	}
	
}
