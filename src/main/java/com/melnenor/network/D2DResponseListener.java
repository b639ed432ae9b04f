/*
 * Receives D2DAsyncTask results: onSuccess for status 200, onFailure otherwise.
 */
package com.melnenor.network;

public interface D2DResponseListener
{
	
	public void onSuccess(D2DResponse response);
	public void onFailure(int responseCode, String response);

}
