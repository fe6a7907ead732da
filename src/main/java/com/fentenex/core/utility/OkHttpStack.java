/*
 * Lets Volley send its requests through OkHttp. performRequest copies the shared client, applies
 * the request's timeout to the copy and rebuilds the Volley request as an OkHttp one. It then runs
 * that request synchronously on the calling thread and turns the reply into a NetworkResponse,
 * with the full body read into memory.
 */
package com.fentenex.core.utility;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley's HttpStack over OkHttp: sends each request with the given client (its cookies included),
 * with the request's method, headers and body, and the timeout of the request's current attempt.
 */
public class OkHttpStack implements HttpStack {

    /**
     * Indexed by Volley's Request.Method constants, from GET at 0 up to PATCH at 7, so this order
     * must match them.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final OkHttpClient mClient;

    public OkHttpStack(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws IOException, VolleyError {
        // The timeouts are set on the copy, so the shared client's own settings stay unchanged
        // from one request to the next.
        OkHttpClient client = mClient.clone();
        int timeoutMs = request.getTimeoutMs();
        client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // In the deprecated mode the body decides the method: no body means GET and any body means
        // POST.
        String method = request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST
                ? (body == null ? "GET" : "POST") : METHODS[request.getMethod()];
        RequestBody requestBody = null;
        if (body != null && !method.equals("GET") && !method.equals("HEAD")) {
            requestBody = RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
            // OkHttp refuses POST, PUT or PATCH without a body, so an empty one is sent; GET and
            // HEAD never get a body.
            requestBody = RequestBody.create(null, new byte[0]);
        }
        builder.method(method, requestBody);

        Response response = client.newCall(builder.build()).execute();
        Map<String, String> headers = new HashMap<>();
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            // put keeps only the last value of a header that appears more than once in the
            // response.
            headers.put(responseHeaders.name(i), responseHeaders.value(i));
        }
        return new NetworkResponse(response.code(), response.body().bytes(), headers);
    }
}
