/*
 * Like StatusGetTask but with query params: run passes them to performStatusOnlyGet, which puts
 * them after a '?' and drains the unread body once onSuccess returns.
 */
package com.elravo.fzmobile.http;

import java.util.List;

class StatusGetWithParamsTask implements Runnable {
	
	final HttpManager manager;
	private final String url;
	private final ResponseHandler callback;
	private final List params;
	
	StatusGetWithParamsTask(HttpManager manager, String url, ResponseHandler callback, List params) {
		this.manager = manager;
		this.url = url;
		this.callback = callback;
		this.params = params;
	}
	
	@Override
	public void run() {
		manager.performStatusOnlyGet(url, callback, params);
	}
	
}
