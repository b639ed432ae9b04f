/*
 * Holds a URL, an HTTP method and an optional body; the constructor is private, so instances come
 * only from the GET and POST factories below.
 */
package com.melnenor.network;

public final class D2DRequest
{
    private final String url;
    private final D2DHttpMethod method;
    private final byte[] postData;

    private D2DRequest(String url, D2DHttpMethod method, byte[] postData)
    {
        this.url = url;
        this.method = method;
        this.postData = postData;
    }

    public static D2DRequest createGet(String url)
    {
        // GET requests carry no body, so getPostData returns null for them.
        return new D2DRequest(url, D2DHttpMethod.GET, null);
    }

    public static D2DRequest createPost(String url, byte[] postData)
    {
        return new D2DRequest(url, D2DHttpMethod.POST, postData);
    }

    public D2DHttpMethod getMethod()
    {
        return method;
    }

    public byte[] getPostData()
    {
        // Returns the same array reference passed to createPost.
        return postData;
    }

    public String getUrl()
    {
        return url;
    }
}
