/*
 * Wraps a Volley JsonObjectRequest built from a method, URL and string body, can gzip the body,
 * and queues the request under a tag through the RequestManager singleton. The anonymous request
 * reads this object's headers, body and compressBody only when Volley asks for them, so settings
 * must be made before the request goes out. Each request gets a 6000 ms timeout and no retries.
 */
package com.jaldarix.ludo.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ApiRequest {

    private boolean cacheEnabled = false;
    private int method = 0;
    private String url;
    private boolean compressBody;
    private String body = "";
    private Map<String, String> headers;
    private int timeoutMs = 6000;

    public ApiRequest() {
        initHeaders();
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setUrl(String requestUrl) {
        url = requestUrl;
    }

    public void setMethod(int m) {
        method = m;
    }

    public void setBody(String b) {
        body = b;
    }

    /**
     * The second Content-Type put replaces the first, so "application/json" is the value that is
     * sent.
     */
    private void initHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Content-Type", "application/json");
        // getHeaders() drops this header when compressBody is false.
        headers.put("Content-Encoding", "gzip");
    }

    public void send(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // A null JSON body is passed here, and getBody below supplies the real bytes from the
        // string body.
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                // Changes the shared headers map in place on each call, so the header always
                // follows the current compressBody value.
                if (compressBody) {
                    headers.put("Content-Encoding", "gzip");
                } else {
                    headers.remove("Content-Encoding");
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                byte[] postData;
                // A null or empty body falls back to the JsonObjectRequest's own body, which comes
                // from the null passed above.
                if (body != null && body.length() > 0) {
                    if (compressBody) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        GZIPOutputStream gzip = null;
                        try {
                            gzip = new GZIPOutputStream(bos);
                            // getBytes uses the platform default charset.
                            gzip.write(body.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (gzip != null) {
                                try {
                                    // Closing the gzip stream writes its trailer, so it must
                                    // happen before bos.toByteArray or the compressed data would
                                    // be incomplete.
                                    gzip.close();
                                } catch (IOException ignored) {
                                    ignored.printStackTrace();
                                }
                            }
                        }
                        postData = bos.toByteArray();
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        postData = body.getBytes();
                    }
                    return postData;
                }
                return super.getBody();
            }
        };

        request.setShouldCache(cacheEnabled);
        // Passes the timeout, zero retries and Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().addRequest(request, tag);
    }

    public void setCompressBody(boolean enabled) {
        compressBody = enabled;
    }
}
