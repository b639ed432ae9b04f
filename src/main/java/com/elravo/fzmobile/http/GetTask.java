/*
 * Runnable queued by HttpManager.getAsync; on an executor thread it calls performGet with null
 * params and headers.
 */
package com.elravo.fzmobile.http;

class GetTask implements Runnable {
	
	final HttpManager manager;
	private final String url;
	private final ResponseHandler callback;
	
	GetTask(HttpManager manager, String url, ResponseHandler callback) {
		this.manager = manager;
		this.url = url;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		manager.performGet(url, callback, null, null);
	}
	
}
