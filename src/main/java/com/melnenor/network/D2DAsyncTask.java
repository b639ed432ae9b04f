/*
 * Runs one HTTP request from a D2DRequest on an AsyncTask worker and delivers the result to a
 * D2DResponseListener. doInBackground passes the first request to makeRequest. makeRequest sends
 * it as GET or, for any other method, as a form-encoded POST, then reads the body and status into
 * a D2DResponse. Any exception becomes status -1 with the exception message. onPostExecute then
 * calls onSuccess for status 200 and onFailure otherwise.
 */
package com.melnenor.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class D2DAsyncTask extends AsyncTask<D2DRequest,Void,D2DResponse>
{
	private D2DResponseListener listener;

    /**
     * Without a listener the result is computed and then dropped.
     */
    public D2DAsyncTask() {
	}
	
	public D2DAsyncTask(D2DResponseListener listener)
	{
		this.listener = listener;		
	}

    private D2DResponse makeRequest(D2DRequest melneNorRequest) {
        D2DResponse d2DResponse;

        // Any method other than GET takes the POST branch.
        if(melneNorRequest.getMethod().equals(D2DHttpMethod.GET)) {

            HttpURLConnection connection = null;

            try {

                URL url = new URL(melneNorRequest.getUrl());

                connection = (HttpURLConnection) url.openConnection();

                // The agent string is the system http.agent property with " GIAndroid" appended.
                String userAgent = System.getProperties().getProperty("http.agent") + " GIAndroid";

                connection.setRequestProperty("User-Agent", userAgent);

                String response;

                // HttpURLConnection throws here for error statuses of 400 and up, so such
                // responses reach the listener as -1 with the exception message, not the server's
                // code.
                try (InputStream inputStream = connection.getInputStream()) {

                    response = read(inputStream);

                }

                int responseCode = connection.getResponseCode();

                d2DResponse = new D2DResponse(responseCode,response);


            } catch (Exception e) {

                e.printStackTrace();

                d2DResponse = new D2DResponse(-1,e.getMessage());

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }

            }

        } else {

            HttpURLConnection connection = null;

            try {

                URL url = new URL(melneNorRequest.getUrl());

                connection = (HttpURLConnection) url.openConnection();

                String userAgent = System.getProperties().getProperty("http.agent") + " GIAndroid";

                connection.setRequestProperty("User-Agent", userAgent);

                connection.setRequestMethod(D2DHttpMethod.POST.get());

                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                connection.setDoOutput(true);

                connection.setDoInput(true);
                
                connection.connect();

                // A null post body throws here and, like a failed write, becomes a -1 response.
                try (OutputStream out = connection.getOutputStream()) {

                    out.write(melneNorRequest.getPostData());

                    out.flush();

                }

                String response;

                try (InputStream inputStream = connection.getInputStream()) {

                    response = read(inputStream);

                }

                int responseCode = connection.getResponseCode();

                d2DResponse = new D2DResponse(responseCode, response);

            } catch (Exception e) {

                d2DResponse = new D2DResponse(-1,e.getMessage());

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }

            }

        }

        return d2DResponse;
    }

    private static String read(InputStream in) throws IOException
    {
        // Reads in 32 KiB chunks until read reports end of stream, then decodes the bytes with the
        // platform default charset.
        byte[] data = new byte[32 * 1024];
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int read;
        while ((read = in.read(data)) > 0)
        {
            payload.write(data, 0, read);
        }
        return new String(payload.toByteArray());
    }


	@Override
	protected D2DResponse doInBackground(D2DRequest... params)
	{
		// Only the first request is used; any others passed to execute are ignored.
		D2DRequest melneNorRequest = params[0];
		
		return makeRequest(melneNorRequest);
	}
	
	@Override
	protected void onPostExecute(D2DResponse result)
	{
		if(listener != null)
		{
			// Runs on the main thread; every status except exactly 200, including -1, goes to
			// onFailure.
			if(result.getStatusCode() == HttpURLConnection.HTTP_OK)
			{
				listener.onSuccess(result);
			}
			else
			{
				listener.onFailure(result.getStatusCode(), result.getResponse());
			}
		}
	}	
}
