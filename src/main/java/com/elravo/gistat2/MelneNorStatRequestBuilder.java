/*
 * Builds signed query strings for the stats server. The metric overload collects the app key,
 * custom UDID, current level, time, metric and optional p0, p1 and so on into a sorted map. The
 * map overload then signs that map and encodes it.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.CommonHelper;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

public final class MelneNorStatRequestBuilder
{
	static final String				PATH_WEB			= "web/";

	static final String				PARAM_APPKEY		= "id";
	static final String				PARAM_LEVEL			= "l";
	static final String				PARAM_TIME			= "t";
	static final String				PARAM_METRIC		= "m";
	static final String				PARAM_FUNCTION		= "f";
	static final String				PARAM_CUSTOM_UDID	= "uid";
	static final String				PARAM_PARAM_PREFIX	= "p";
	static final String				PARAM_SIGNATURE		= "s";

	/**
	 * Extra values become p0, p1, and so on, in argument order. The level argument is ignored; the
	 * current level is read again from MelneNorStat.
	 */
	protected static String buildSignedRequest(String metricParam, long time, long level,
			String... metricAdditionalParams)
	{

		// TreeMap sorts keys in string order, which fixes one order for both the signature and the
		// query; p10 sorts before p2.
		TreeMap<String, String> params = new TreeMap<String, String>();

		params.put(PARAM_APPKEY, MelneNorStat.getAppKey());
		params.put(PARAM_CUSTOM_UDID, MelneNorStat.getCustomUDID());
		params.put(PARAM_LEVEL, Long.toString(MelneNorStat.getCurrentLevel()));
		params.put(PARAM_TIME, Long.toString(time));
		params.put(PARAM_METRIC, metricParam);


		int paramIndex = 0;

		for (String additionalParam : metricAdditionalParams)
		{
			params.put(PARAM_PARAM_PREFIX.concat(Integer.toString(paramIndex)), additionalParam);
			paramIndex++;
		}

		return buildSignedRequest(params, MelneNorStat.getAppKey(), MelneNorStat.getSecretKey());
	}

	protected static String buildSignedRequest(TreeMap<String, String> params, String appKey,
			String secretKey)
	{
		// signature is the MD5 of the sorted key=value pairs followed by the secret key
		StringBuilder signatureBuilder = new StringBuilder();

		try
		{
			for (Map.Entry<String, String> param : params.entrySet())
			{
				signatureBuilder.append(param.getKey());
				signatureBuilder.append("=");
				signatureBuilder.append(param.getValue());
			}
		}
		catch (Exception e)
		{
			CustomLog.e(MelneNorStat.TAG, null, e);
			return null;
		}

		// Example: {id=A, l=3, m=X, t=100, uid=U} with secret K signs the string
		// id=Al=3m=Xt=100uid=UK; values are unencoded here but URL-encoded in the query.
		String signature = signatureBuilder.append(secretKey).toString();

		String hash = CommonHelper.getMD5(signature);

		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('?');

		// An encoding failure is logged and the loop stops, so the query keeps only the pairs
		// already appended, still followed by the signature.
		try
		{
			for (Map.Entry<String, String> param : params.entrySet())
			{
				stringBuilder.append(param.getKey());
				stringBuilder.append('=');
				stringBuilder.append(URLEncoder.encode(param.getValue(), Charset.defaultCharset()
						.name()));
				stringBuilder.append('&');
			}
		}
		catch (Exception e)
		{
			CustomLog.e("MelneNor", e.getMessage());
		}

		// Each pair ends with '&', so the signature is always the last parameter, as in
		// ?id=A&l=3&m=X&t=100&uid=U&s=hash.
		stringBuilder.append(PARAM_SIGNATURE).append('=').append(hash);

		return stringBuilder.toString();
	}
}
