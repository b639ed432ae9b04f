/*
 * Holds one request to the stats server: the method, the signed query string, whether to send it
 * on a background thread, whether to keep it in storage on failure, and an optional
 * gzip-compressed body.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

public final class MelneNorStatRequest implements Serializable
{
	private static final long						serialVersionUID	= 1L;

	protected boolean								RunInTheBackground;
	protected boolean								StorageOnFail;
	protected String								RequestString;
	protected MelneNorStatRequestMethod				Method;
	protected byte[]								PostData			= null;

	protected enum MelneNorStatRequestMethod
	{
		GET, POST;
	}

	protected MelneNorStatRequest(MelneNorStatRequestMethod method, String requestString,
			boolean runInTheBackground, boolean storageOnFail)
	{
		this.Method = method;
		this.RequestString = requestString;
		this.RunInTheBackground = runInTheBackground;
		this.StorageOnFail = storageOnFail;
	}

	protected MelneNorStatRequest(String requestString, boolean runInTheBackground,
			boolean storageOnFail)
	{
		this(MelneNorStatRequestMethod.GET, requestString, runInTheBackground, storageOnFail);
	}

	protected void setPostData(String postData) throws IOException
	{
		// Encodes with the platform default charset.
		setPostData(postData.getBytes());
	}

	protected void setPostData(byte[] postData) throws IOException
	{
		// Logs the uncompressed body before compressing it.
		CustomLog.d("MelneNor", "String: " + new String(postData));
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		GZIPOutputStream gZipOutStream = new GZIPOutputStream(byteStream);

		gZipOutStream.write(postData);
		// close writes the gzip trailer, so toByteArray must come after it or the body would be
		// incomplete.
		gZipOutStream.flush();
		gZipOutStream.close();

		this.PostData = byteStream.toByteArray();

		byteStream.close();
	}

}
