/*
 * Runs HttpManager.getStatusOnlyAsync's request on an executor thread; performStatusOnlyGet skips
 * reading the body and drains it after onSuccess.
 */
package com.elravo.fzmobile.http;

class StatusGetTask implements Runnable {
	
	final HttpManager manager;
	private final String url;
	private final ResponseHandler callback;
	
	StatusGetTask(HttpManager manager, String url, ResponseHandler callback) {
		this.manager = manager;
		this.url = url;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		manager.performStatusOnlyGet(url, callback, null);
	}
	
}
