package com.elravo.fzmobile.http;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Http Manager is the main component of Http module responsible
 * for http operations: GET and POST.
 * <br>
 * Internally maintains single {@link HttpClient}.
 * <br>
 */
public class HttpManager {

	/**
	 * Logs URLs at FINE level and unexpected failures at SEVERE.
	 */
	private final Logger logger = Logger.getLogger("HttpManager");
	
	/** Current threadPoolSize - number of threads used for asynchronous calls */
	private static final int THREAD_POOL_SIZE = 4;
    /**
     * Four worker threads are shared by all async calls; further tasks queue until a thread frees
     * up.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	
    // used to store cookies
    private volatile CookieStore cookieStore;
    
    private HttpClient httpClient;
	
	/**
	 * Returns instance of HttpManager.
	 * The instance is created lazily with double-checked locking.
	 * @return the shared instance
	 */
	public static HttpManager getInstance() {
		// The volatile field makes this double-checked lock publish a fully built manager.
		if (instance == null) {
			synchronized (HttpManager.class) {  
	        	if (instance == null) {  
	        		instance = new HttpManager();
	        	}
			}
		}
		
		return instance;
	}

	/**
	 * Shuts down the connection manager and the executor and detaches the instance.
	 */
	synchronized public static void shutdown2() {
		// After this, the next getInstance builds a new manager with a fresh client and pool; the
		// old executor's threads end once its queued tasks are done.
		if (instance != null) {
			// close all connections
			instance.httpClient.getConnectionManager().shutdown();
			instance.executor.shutdown();
			
			// detach instance
			instance = null;
		}
	}
	
	/**
	 * PRIVATE VARIABLES
	 */
	private volatile static HttpManager instance = null;
	
	/**
	 * Private constructor for singleton.
	 */
	private HttpManager() {
        // If setup throws, httpClient stays null and every later request fails with a
        // RuntimeException.
        try {
			PlainSocketFactory plainSf = PlainSocketFactory.getSocketFactory();
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// Browser-compatible verification lets a wildcard certificate match any depth of
			// subdomain.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        	SchemeRegistry registry = new SchemeRegistry();
        	registry.register(new Scheme("http", plainSf, 80));
        	registry.register(new Scheme("https", sf, 443));

        	ClientConnectionManager ccm = new
        			ThreadSafeClientConnManager(new BasicHttpParams(), registry);

        	// The thread-safe manager lets the four pool threads share one client at once.
        	httpClient = new DefaultHttpClient(ccm, new BasicHttpParams());
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Exception", e);
        }
	}
	
	/**
	 * Asynchronous Get.
	 * @param url    url which must be loaded, not null.
	 * @param callback  callback interface for handling http response
	 * 
	 */
	public void getAsync(String url, ResponseHandler callback) {
    	executor.execute(new GetTask(this, url, callback));
	}
	
	/**
	 * Asynchronous Get with query params.
	 * @param url    The base url, without query part.
	 * @param callback  callback interface for handling http response
	 * @param params   list of {@link NameValuePair} query parameters
	 */
	public void getAsyncWithParams(String url, ResponseHandler callback, List params) {
    	executor.execute(new GetWithParamsTask(this, url, callback, params));
	}
	
	/**
	 * Asynchronous Get with params and headers
	 * @param callback  callback interface for handling http response
	 * @param url
	 * @param params
	 * @param requestHeaders
	 */
	public void getAsyncWithHeaders(String url, ResponseHandler callback, List params, RequestHeaders requestHeaders) {
    	executor.execute(new GetWithHeadersTask(this, url, callback, params, requestHeaders));
	}
	
	void performGet(String url, ResponseHandler callback, List params, RequestHeaders requestHeaders) {
		// Fresh result so a failure before executeGet returns still has an object to carry the
		// error code.
		HttpResult result = new HttpResult();
		
		try {
			result = executeGet(url, params, requestHeaders);
		} catch (IOException e) {
			// On failure body and statusCode stay at their defaults, null and 0.
			result.resultCode = ResultCode.NETWORK_ERROR;
			callback.onFailure(result);
			return;
		} catch (RuntimeException e) {
			result.resultCode = ResultCode.UNEXPECTED_ERROR;
			callback.onFailure(result);
			return;
		}
		// Outside the try: an exception thrown by onSuccess is the caller's and is not reported
		// through onFailure as well.
		callback.onSuccess(result);
	}
	
	/**
	 * Synchronously retrieves content by http.
	 * @param url  url which must be loaded, not null.
	 * @return http content
	 * @throws IOException
	 */
	public HttpResult get(String url) throws IOException {
		return executeGet(url, null, null);
	}
	
	/**
	 * Synchronously retrieves content by http.
	 * @param url    The base url, without query parameters.
	 * @param params list of {@link NameValuePair} query parameters
	 * @return http content
	 * @throws IOException
	 */
	public HttpResult getWithParams(String url, List params) throws IOException {
		return executeGet(url, params, null);
	}
	
	/**
	 * Synchronuosly retrieves content by http, sending custom headers.
	 * @param url
	 * @param params
	 * @param requestHeaders
	 * @return http content
	 * @throws IOException
	 */
	public HttpResult getWithHeaders(String url, List params, RequestHeaders requestHeaders) throws IOException {
		return executeGet(url, params, requestHeaders);
	}
	
	/**
	 * Central method for all visible get methods.
	 * Can perform loads with parameters and custom headers
	 * 
	 * @param url
	 * @param params
	 * @param requestHeaders
	 * @return http content
	 * @throws IOException
	 */
	private HttpResult executeGet(String url, List params, RequestHeaders requestHeaders) throws IOException {
		// check corner cases
		if (url == null) throw new NullPointerException("url must not be null");
		// let it crash if we have null values in params
		
		String compositeUrl = "";
		
		try {
			String paramsString = params != null ? URLEncodedUtils.format(toNameValuePairs(params), "utf-8") : "";
			// MessageFormat treats single quotes and braces in the url as pattern syntax, so such
			// characters are not copied as they stand.
			compositeUrl = paramsString.equals("") ? url : MessageFormat.format("{0}?{1}", url, paramsString);
			
			logger.fine(MessageFormat.format("HttpGet loading url: {0}", compositeUrl));
			
			HttpGet request = new HttpGet(compositeUrl);
			if (requestHeaders != null && requestHeaders.getHeaders() != null) {
				// The unchecked cast throws ClassCastException on iteration if the list holds
				// non-Header items.
				for (Header header : (List<Header>) requestHeaders.getHeaders()) {
					request.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}
			
			// creating context which allows to use same cookie store across all calls
			HttpContext context = new BasicHttpContext();
			// A null cookieStore lets the client fall back to its own store.
			context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			
			HttpResponse response = httpClient.execute(request, context);
			
			// retrieving body
			String responseString = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
		
			HttpResult result = new HttpResult();
			result.body = responseString;
			result.statusCode = response.getStatusLine().getStatusCode();
			result.response = response;
			
			// Only 200 counts as OK; other 2xx codes such as 204 are HTTP_ERROR.
			if (result.statusCode == HttpStatus.SC_OK) {
				result.resultCode = ResultCode.OK;
			} else {
				result.resultCode = ResultCode.HTTP_ERROR;
			}
			
			return result;
			
		} catch (IOException e) {
			logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), compositeUrl), e);
			throw e;
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), compositeUrl), e);
			throw e;
		}
	}
	
	/**
	 * Synchronously requests for http status, without reading the body.
	 * @param url  url which must be loaded, not null.
	 * @return http content
	 * @throws IOException
	 */
	public HttpResult getStatusOnly(String url) throws IOException {
		return executeStatusOnlyGet(url, null, null);
	}
	
	/**
	 * Synchronously requests for http status, without reading the body.
	 * @param url  url which must be loaded, not null.
	 * @return http content
	 * @throws IOException
	 */
	public HttpResult getStatusOnlyWithParams(String url, List params) throws IOException {
		return executeStatusOnlyGet(url, params, null);
	}
	
	/**
	 * Asynchronously requests for http status, without reading the body.
	 * @param url  url which must be loaded, not null.
	 */
	public void getStatusOnlyAsync(String url, ResponseHandler callback) {
    	executor.execute(new StatusGetTask(this, url, callback));
	}
	
	/**
	 * Asynchronously requests for http status, without reading the body. Allows to specify url params.
	 * @param url  url which must be loaded, not null.
	 * @param params - url params to append to the request
	 */
	public void getStatusOnlyAsyncWithParams(String url, ResponseHandler callback, List params) {
    	executor.execute(new StatusGetWithParamsTask(this, url, callback, params));
	}
	
	/**
	 * Same error mapping as performGet, but for the status-only request.
	 */
	void performStatusOnlyGet(String url, ResponseHandler callback, List params) {
		HttpResult result = new HttpResult();	
		
		try {
			result = executeStatusOnlyGet(url, params, null);
		} catch (IOException e) {
			result.resultCode = ResultCode.NETWORK_ERROR;
			callback.onFailure(result);
			return;
		} catch (RuntimeException e) {
			result.resultCode = ResultCode.UNEXPECTED_ERROR;
			callback.onFailure(result);
			return;
		}
		callback.onSuccess(result);
		// What the callback left unread of the body is dropped, so the pooled connection goes back
		// to the pool.
		EntityUtils.consumeQuietly(result.response.getEntity());
	}

	private HttpResult executeStatusOnlyGet(String url, List params, RequestHeaders requestHeaders) throws IOException {
		// check corner cases
		if (url == null) throw new NullPointerException("url must not be null");
		// let it crash if we have null values in params
		 
		String compositeUrl = "";
		
		try {
			String paramsString = "";
			if (params != null) paramsString = URLEncodedUtils.format(toNameValuePairs(params), "utf-8");
			
			// As in executeGet, no trailing "?" is added when there are no params.
			if (paramsString.equals("")) {
				compositeUrl = url;
			} else {
				// if we have params, make sure that there is '?' between url and params
				compositeUrl = MessageFormat.format("{0}?{1}", url, paramsString);
			}
			
			logger.fine(MessageFormat.format("HttpGet loading url: {0}", compositeUrl));
			
			HttpGet request = new HttpGet(compositeUrl);
			if (requestHeaders != null && requestHeaders.getHeaders() != null) {
				for (Header header : (List<Header>) requestHeaders.getHeaders()) {
					request.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}
			
			// creating context which allows to use same cookie store across all calls
			HttpContext context = new BasicHttpContext();
			context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			
			// The entity is left for the caller to read; the pooled connection stays allocated until
			// it is read to its end or closed (performStatusOnlyGet does so after its callback).
			HttpResponse response = httpClient.execute(request, context);
			
			HttpResult result = new HttpResult();
			result.body = "";
			result.statusCode = response.getStatusLine().getStatusCode();
			result.response = response;
			
			if (result.statusCode == HttpStatus.SC_OK) {
				result.resultCode = ResultCode.OK;
			} else {
				result.resultCode = ResultCode.HTTP_ERROR;
			}
			
			return result;
			
		} catch (IOException e) {
			logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), compositeUrl), e);
			throw e;
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), compositeUrl), e);
			throw e;
		}
	}

	private List toNameValuePairs(List params) {
		List nameValuePairs = new ArrayList();
		// Copies the module's pairs into the library's type because URLEncodedUtils needs that
		// type.
		for (NameValuePair nameValuePair : (List<NameValuePair>) params) {
			nameValuePairs.add(new BasicNameValuePair(nameValuePair.getName(), nameValuePair.getValue()));
		}
		return nameValuePairs;
	}
	
    /**
     * Posts request without body to server and retrieves response.
     * @param url    The base url, without query parameters.
     * @return response
     * @throws IOException
     */
    public HttpResult postEmpty(String url) throws IOException {
		return executePost(url, null, null);
	}
	
	/**
	 * Posts request to server and retrieves response.
	 * @param url    The base url, without query parameters.
	 * @param body   request body.
	 * @return response
	 * @throws IOException
	 */
	public HttpResult post(String url, byte[] body) throws IOException {
		// Only checked with assertions enabled; otherwise null is sent as an empty post.
		assert body != null;
		return executePost(url, body, null);
	}
	
	/**
	 * Posts request to server with specified headers and retrieves response.
	 * @param url    The base url, without query parameters.
	 * @param body   request body.
	 * @param requestHeaders    HTTP headers.
	 * @return response
	 * @throws IOException
	 */
	public HttpResult postWithHeaders(String url, byte[] body, RequestHeaders requestHeaders) throws IOException {
		assert requestHeaders != null;
		return executePost(url, body, requestHeaders);
	}
	
	/**
	 * Asynchronously posts request to server and retrieves response.
	 * @param url       The base url, without query parameters.
	 * @param callback  callback interface for handling http response
	 * @param body      request body.
	 * @param headers   http headers
	 */
	public void postAsync(String url, ResponseHandler callback, byte[] body, RequestHeaders headers) {
		executor.execute(new PostTask(this, url, callback, body, headers));
	}
	
	void performPost(String url, ResponseHandler callback, byte[] body, RequestHeaders headers) {
		HttpResult result = new HttpResult();
		
		try {
			result = executePost(url, body, headers);
		} catch (IOException e) {
			result.resultCode = ResultCode.NETWORK_ERROR;
			callback.onFailure(result);
			return;
		} catch (RuntimeException e) {
			result.resultCode = ResultCode.UNEXPECTED_ERROR;
			callback.onFailure(result);
			return;
		}
		callback.onSuccess(result);
	}
	
	private HttpResult executePost(String url, byte[] body, RequestHeaders requestHeaders) throws IOException {
		// check corner cases
		if (url == null) throw new NullPointerException("url must not be null");
		
		try {
			logger.fine(MessageFormat.format("HttpPost posting to: {0}", url));
			
			HttpPost request = new HttpPost(url);
			// Without an entity the post goes out with no body.
			if (body != null) {
				request.setEntity(new ByteArrayEntity(body));
			}
			
			// setting user headers
			if (requestHeaders != null && requestHeaders.getHeaders() != null) {
				for (Header header : (List<Header>) requestHeaders.getHeaders()) {
					request.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}
			
			// creating context which allows to use same cookie store across all calls
			HttpContext context = new BasicHttpContext();
			context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			
			HttpResponse response = httpClient.execute(request, context);
					
			// retrieving body
			String stringResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
			
			HttpResult result = new HttpResult();
			result.body = stringResponse;
			result.statusCode = response.getStatusLine().getStatusCode();
			result.response = response;
			
			if (result.statusCode == HttpStatus.SC_OK) {
				result.resultCode = ResultCode.OK;
			} else {
				result.resultCode = ResultCode.HTTP_ERROR;
			}
			
			return result;
			
		} catch (IOException e) {
			// Logged as HttpGet although this is a post.
			logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), url), e);
			throw e;
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), url), e);
			throw e;
		}
	}
	
	/**
	 * Saves specified cookie store. This store will be attached to every http request.
	 * @param cookieStore
	 */
	public void setCookieStore(CookieStore cookieStore) {
		// Null is rejected, so the stored value only becomes non-null once set.
		if (cookieStore == null) throw new NullPointerException("cookieStore must not be null");
		this.cookieStore = cookieStore;
	}
	
	public CookieStore getCookieStore() {
		return cookieStore;
	}
	
}
