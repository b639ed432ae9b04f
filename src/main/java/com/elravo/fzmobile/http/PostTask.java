/*
 * Carries a POST from HttpManager.postAsync onto an executor thread; run passes url, body bytes
 * and headers to performPost, which reports through onSuccess or onFailure.
 */
package com.elravo.fzmobile.http;

class PostTask implements Runnable {
	
	final HttpManager manager;
	private final String url;
	private final ResponseHandler callback;
	private final byte[] body;
	private final RequestHeaders headers;
	
	PostTask(HttpManager manager, String url, ResponseHandler callback, byte[] body, RequestHeaders headers) {
		this.manager = manager;
		this.url = url;
		this.callback = callback;
		this.body = body;
		this.headers = headers;
	}
	
	@Override
	public void run() {
		manager.performPost(url, callback, body, headers);
	}
	
}
