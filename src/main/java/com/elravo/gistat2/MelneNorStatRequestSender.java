/*
 * Sends stats requests over HTTP and retries the ones kept in storage. sendRequest performs one
 * request, on a new low-priority thread or on the caller's thread, and on a non-200 result adds
 * the request to storage when StorageOnFail is set. start launches a worker that replays the head
 * of storage synchronously. The worker stops when storage empties, when stop clears the flag, or
 * when the failure count passes the limit.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class MelneNorStatRequestSender
{

	private final static String		TAG							= MelneNorStatRequestSender.class
																		.getSimpleName();

	private static final int		MAX_SEND_REQUEST_ATTEMPTS_NUMBER	= 3;

	private int						mAttemptsCount				= 0;

	private MelneNorStatRequestStorage mRequestStorage			= null;

	private Thread					mSendThread					= null;

	private volatile boolean		mWorkingFlag				= false;

	/**
	 * Written by the success callback and read right after the synchronous send, on the same
	 * thread.
	 */
	private boolean					mSendFirstRequestResult;

	protected MelneNorStatRequestSender(MelneNorStatRequestStorage requestStorage)
	{
		mRequestStorage = requestStorage;
	}

	private boolean sendFirstRequest()
	{
		try
		{
			if (mRequestStorage.size() > 0)
			{

				// element peeks at the head, and the success callback removes exactly this
				// request; the switch to synchronous sending stays on the stored object.
				final MelneNorStatRequest request = mRequestStorage.element();

				// run synchronously so the result is known before returning
				request.RunInTheBackground = false;

				// Reset before each attempt so that a failure leaves it false.
				mSendFirstRequestResult = false;

				sendRequest(request, new Runnable()
				{
					public void run()
					{
						mRequestStorage.remove(request);
						mSendFirstRequestResult = true;
					}
				}, null);

				return mSendFirstRequestResult;
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}

	protected void sendRequest(final MelneNorStatRequest request, final Runnable onSuccessfull,
			final Runnable onFailed)
	{
		Runnable sendRequestRunnable = new Runnable()
		{
			public void run()
			{
				HttpURLConnection connection = null;
				InputStream input = null;
				OutputStream output = null;

				int responseCode = -1;

				try
				{
					// The stored query string, which the builder starts with '?', is appended to
					// the server base URL.
					URL url = new URL(MelneNorStat.WORKER_SERVER_URL + request.RequestString);

					connection = (HttpURLConnection) url.openConnection();

					CustomLog.d(TAG, "URL: " + url.toString());

					if (request.Method.equals(MelneNorStatRequest.MelneNorStatRequestMethod.POST)
							&& request.PostData != null)
					{
						connection.setDoOutput(true);

						output = connection.getOutputStream();

						output.write(request.PostData);
						output.flush();
					}

					input = connection.getInputStream();

					// The body is drained before the response code is read.
					while (input.read() >= 0)
						;

					responseCode = connection.getResponseCode();

					if (input != null)
					{
						input.close();
					}

				}
				catch (IOException e)
				{
					CustomLog.e(MelneNorStat.TAG, null, e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}

					CustomLog.d(TAG, "Request response code is " + responseCode);

					// Only exactly 200 counts as success; exceptions from either callback are
					// swallowed.
					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						try
						{
							if (onSuccessfull != null)
							{
								onSuccessfull.run();
							}
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						if (request.StorageOnFail)
						{
							CustomLog.d(TAG, "Request added to storage");
							mRequestStorage.add(request);
						}

						try
						{
							if (onFailed != null)
							{
								onFailed.run();
							}
						}
						catch (Exception e)
						{
						}
					}
					
				}
			}
		};

		if (request.RunInTheBackground)
		{
			Thread sendThread = new Thread(sendRequestRunnable);
			sendThread.setPriority(Thread.MIN_PRIORITY);
			sendThread.start();
		}
		else
		{
			sendRequestRunnable.run();
		}
	}

	protected synchronized boolean start()
	{

		if (mRequestStorage != null && MelneNorStat.WORKER_SERVER_URL != ""
				&& mRequestStorage.size() > 0 && !mWorkingFlag)
		{

			mAttemptsCount = 0;
			mWorkingFlag = true;

			mSendThread = new Thread(new Runnable()
			{
				public void run()
				{
					// Successes don't raise mAttemptsCount and it is never reset inside the loop,
					// so the worker gives up after the fourth failure: counts 0, 1, 2 and 3 pass
					// the check, 4 does not.
					while (mWorkingFlag && mRequestStorage.size() > 0
							&& mAttemptsCount <= MAX_SEND_REQUEST_ATTEMPTS_NUMBER)
					{
						if (!sendFirstRequest())
						{
							CustomLog.d(TAG, "Unsuccess send request, attempt number "
									+ mAttemptsCount + " from " + MAX_SEND_REQUEST_ATTEMPTS_NUMBER);
							mAttemptsCount++;
						}
					}

					mWorkingFlag = false;
				}
			});

			mSendThread.setPriority(Thread.MIN_PRIORITY);
			mSendThread.start();

			return true;
		}

		return false;
	}

	/**
	 * Only clears the flag; a request already in flight finishes, and the loop ends at its next
	 * check.
	 */
	protected void stop()
	{
		if (mSendThread != null)
		{
			mWorkingFlag = false;
		}
	}

}
