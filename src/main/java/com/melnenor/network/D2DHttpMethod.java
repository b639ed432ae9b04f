/*
 * Lists HTTP verbs, each with the name string set on connections.
 */
package com.melnenor.network;

public enum D2DHttpMethod
{
	GET("GET"),
	POST("POST");
	
	private String method;
	
	D2DHttpMethod(String method)
	{
		this.method = method;
	}
	
	public String get()
	{
		return method;
	}
}
