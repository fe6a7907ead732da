/*
 * Stand-in for the Volley fork (com.android.volley.request) the app was built with, written for this project: the
 * fork is not served. A multipart/form-data POST of text parts and files, whose answer is read as a string.
 */
package com.android.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SimpleMultiPartRequest extends Request<String> {

    private final String mBoundary = "volley-" + UUID.randomUUID();
    private final Response.Listener<String> mListener;
    /** Each part: name, content type, and either a text value or a file path. */
    private final List<String[]> mParams = new ArrayList<>();
    private final List<String[]> mFiles = new ArrayList<>();

    public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    public void addMultipartParam(String name, String contentType, String value) {
        mParams.add(new String[]{name, contentType, value});
    }

    public void addFile(String name, String filePath) {
        mFiles.add(new String[]{name, filePath});
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws VolleyError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (String[] param : mParams) {
                writePartHeader(body, "name=\"" + param[0] + "\"", param[1]);
                body.write(String.valueOf(param[2]).getBytes(StandardCharsets.UTF_8));
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            for (String[] file : mFiles) {
                File f = new File(file[1]);
                String type = URLConnection.guessContentTypeFromName(f.getName());
                writePartHeader(body, "name=\"" + file[0] + "\"; filename=\"" + f.getName() + "\"",
                        type == null ? "application/octet-stream" : type);
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new VolleyError(e);
        }
        return body.toByteArray();
    }

    private void writePartHeader(ByteArrayOutputStream body, String disposition, String contentType) throws IOException {
        body.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; " + disposition
                + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(new String(response.data, parseCharset(response.headers)));
        } catch (UnsupportedEncodingException e) {
            return Response.success(new String(response.data, StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
