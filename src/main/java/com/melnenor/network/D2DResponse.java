package com.melnenor.network;

/**
 * The outcome of one D2DRequest: the HTTP status code (-1 when the request threw) and the body
 * (the exception message in that case).
 */
public final class D2DResponse
{
	private final int statusCode;
	private final String response;

	public D2DResponse(int statusCode, String response)
	{
		this.statusCode = statusCode;
		this.response = response;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getResponse()
	{
		return response;
	}
}
