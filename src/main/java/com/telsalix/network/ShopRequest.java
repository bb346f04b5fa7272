/*
 * Builds a Volley JSON object request from public fields set by the caller, sends the string body
 * gzip-compressed, and adds it to the shared RequestManager queue. The caller sets url, method,
 * body and caching before makeJsonRequest, which reads them when it builds the request.
 */
package com.telsalix.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telsalix.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * shop request model and call method.
 */
public class ShopRequest {

    private Map<String, String> headers;
    public Map<String, String> extraHeaders;
    public String requestTag;
    public boolean shouldCache = false;
    public String requestUrl;
    /**
     * 0 is Volley's Request.Method.GET, used unless the caller sets another method.
     */
    public int requestMethod = 0;
    public String body = "";

    public ShopRequest(Context context) {
        requestTag = "";
        initHeaders();
    }

    private void initHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }

        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // Replaces the previous Content-Type, so the headers sent are Content-Type
        // application/json and Content-Encoding gzip.
        headers.put("Content-Type", "application/json");
        headers.put("Content-Encoding", "gzip");

    }

    public void makeJsonRequest(Context context, String requestTag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // Making json object request

        this.requestTag = requestTag;
        System.out.println("logEventToDb makeRequestForJsonObjResponse");
        Logger2.log("makeRequestForJsonObjResponse ");
        Logger2.log("requestType " + this.requestMethod);
        Logger2.log("jsonRequestTag " + requestTag);
        Logger2.log("data " + extraHeaders);
        Logger2.log("requestUrl " + requestUrl);

        // Passes null as the JSON payload; getBody below supplies the body instead.
        JsonObjectRequest req = new JsonObjectRequest(
                this.requestMethod,
                this.requestUrl,
                null,
                listener,
                errorListener) {

            // Returns the map filled by initHeaders for every send.
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            // Compresses body on each call; a null or empty body falls back to the base class,
            // which holds the null payload passed above.
            @Override
            public byte[] getBody() {

                byte[] bytes = null;
                if (body != null && body.length() > 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gos = null;
                    try {
                        gos = new GZIPOutputStream(bos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        gos.write(body.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Must precede toByteArray: closing the gzip stream writes the remaining
                        // compressed data and the trailer, without which bos holds an incomplete
                        // stream.
                        gos.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }


                    bytes = bos.toByteArray();

                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    bytes = super.getBody();
                }
                return bytes;
            }
        };

        req.setShouldCache(this.shouldCache);
        // A 6000 ms timeout, 0 retries and backoff multiplier 1 give each request one attempt
        // before the error listener runs.
        req.setRetryPolicy(new DefaultRetryPolicy(6000, 0, 1f));

        // Adding request to request queue
        RequestManager.getInstance(context).addToRequestQueue(req, requestTag);
    }
}
