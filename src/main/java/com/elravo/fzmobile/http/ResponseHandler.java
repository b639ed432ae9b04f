/*
 * Callbacks for asynchronous requests, invoked on the executor thread.
 */
package com.elravo.fzmobile.http;

public interface ResponseHandler {
	
	void onSuccess(HttpResult result);
	
	void onFailure(HttpResult result);

}
