/*
 * Stand-in for the Volley fork (com.android.volley) the app was built with, written for this project: the fork is
 * not served. The base of every request: method, URL, tag, retry policy, cancel flag, body, and the two hooks a
 * request type fills in (turning the network answer into its result, and handing the result to its listener).
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {

    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private RetryPolicy mRetryPolicy = new DefaultRetryPolicy();
    private Object mTag;
    private volatile boolean mCanceled;

    protected Request(int method, String url, Response.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = errorListener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /** The timeout of the current attempt, in milliseconds (grows with each retry). */
    public int getTimeoutMs() {
        return mRetryPolicy.getCurrentTimeout();
    }

    public Request<?> setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** Extra headers sent with the request. */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The body to send, or null for none. */
    public byte[] getBody() throws VolleyError {
        return null;
    }

    /** Turns the answer of the server (status 2xx) into this request's result, or an error. Runs on a worker. */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /** Hands the result to the listener. Runs on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Hands an error to the error listener. Runs on the main thread. */
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    /** The charset named by the Content-Type header of the answer, else UTF-8. */
    protected static String parseCharset(Map<String, String> headers) {
        String contentType = headers == null ? null : headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "UTF-8";
    }

    @Override
    public String toString() {
        return (mCanceled ? "[X] " : "[ ] ") + mMethod + " " + mUrl + " " + mTag;
    }
}
