/*
 * Stand-in for the Volley fork (com.android.volley.toolbox) the app was built with, written for this project: the
 * fork is not served. The HttpStack over java.net.HttpURLConnection, used when the caller gives none.
 */
package com.android.volley.toolbox;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends one request over HttpURLConnection and returns its status, headers and body; unlike
 * Volley's HurlStack, it has no constructor that takes a URL rewriter or an SSL socket factory.
 */
public class HurlStack implements HttpStack {

    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /**
     * Volley's HurlStack also takes a map of extra headers here; this one sends only the request's
     * own headers.
     */
    @Override
    public NetworkResponse performRequest(Request<?> request) throws IOException, VolleyError {
        byte[] body = request.getBody();
        int method = request.getMethod();
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);
            // PATCH is not known to HttpURLConnection; it goes as POST.
            connection.setRequestMethod(method == Request.Method.DEPRECATED_GET_OR_POST
                    ? (body == null ? "GET" : "POST") : method == Request.Method.PATCH ? "POST" : METHODS[method]);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), TextUtils.join(",", header.getValue()));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        data.write(buffer, 0, n);
                    }
                }
            }
            return new NetworkResponse(status, data.toByteArray(), headers);
        } finally {
            connection.disconnect();
        }
    }
}
