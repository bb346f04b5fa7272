/*
 * Holds the settings for one HTTP call and turns them into a Volley JsonObjectRequest when send
 * runs. The defaults are GET, an empty body, caching off and compression off; the headers always
 * carry a JSON content type. The anonymous request subclass reads this object's fields when it
 * runs, so compression and body decide the bytes and headers actually sent. Each request is queued
 * under a tag on the RequestManager singleton.
 */
package com.jaldarix.ludo.serverUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ServerRequest {
    private String url;
    private String body;
    private Map <String, String> headers;
    private boolean shouldCache = false;
    private boolean compress;
    private int method = Request.Method.GET;

    public ServerRequest() {
        body = "";
        initHeaders();
    }

    public void setShouldCache(boolean flag) {
        shouldCache = flag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setBody(String body) {
        this.body = body;
    }

    private void initHeaders () {
        if ( headers == null ) {
            headers = new HashMap<String, String> ();
        }

        // The second put replaces the first, so Content-Type ends up as application/json.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Content-Type", "application/json");
        headers.put("Content-Encoding", "gzip");
    }

    public void send(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, null,
                listener,
                errorListener) {

            @Override
            public Map<String, String> getHeaders() {
                // The removal changes the shared headers map, so Content-Encoding stays off for
                // this object from then on.
                if ( ! compress ) {
                    headers.remove("Content-Encoding");
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                // An empty or null body defers to JsonObjectRequest's own body handling.
                if ( body == null || body.length() <= 0 ) {
                    return super.getBody ();
                }

                if ( ! compress ) {
                    // getBytes uses the platform default charset.
                    return body.getBytes ();
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gzip = null;
                try {
                    gzip = new GZIPOutputStream(bos);
                    gzip.write(body.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (gzip != null) {
                        try {
                            gzip.close();
                        } catch (IOException ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }

                // If writing failed, this returns whatever bytes reached the stream before the
                // error.
                byte[] data = bos.toByteArray();
                try{
                    bos.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
                return data;
            }
        };

        jsonObjectRequest.setShouldCache(shouldCache);
        // A 6000 ms timeout, zero retries and a backoff multiplier of 1.0, so a slow reply fails
        // once with no further attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 0, 1.0f));
        RequestManager.getInstance().addToRequestQueue(jsonObjectRequest, tag);
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
}
