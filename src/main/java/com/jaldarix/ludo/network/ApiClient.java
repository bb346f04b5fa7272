/*
 * Sends HTTP requests through ApiRequest and passes each reply to whichever callback is set.
 * requestWrapped sends a POST with caching off and gzip decided by this client's compressBody
 * flag, then gives the reply to a TextCallback as text, or to a ResultCallback either raw or
 * parsed into ApiResponse. requestJson sends a cached GET and reports to a JsonCallback. Callback
 * fields are read only when the reply arrives, so a callback set after sending still receives it.
 * Every request carries a tag that cancelRequests can use to drop it.
 */
package com.jaldarix.ludo.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Overwritten by each request, so it holds the tag of the most recent one.
     */
    private String tag;
    private boolean compressBody = true;
    private boolean parseResult;
    private RequestState state = RequestState.RUNNING;
    private ResultCallback resultCallback;
    private JsonCallback jsonCallback;
    private TextCallback textCallback;

    public ApiClient() {
    }

    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    public void setJsonCallback(JsonCallback callback){
        jsonCallback = callback;
    }

    public void setTextCallback(TextCallback callback) {
        textCallback = callback;
    }

    /**
     * Expects data[0] as the tag, data[1] as the URL and data[2] as the body, and ignores any
     * further entries; a null or shorter array reports "Invalid request." without sending
     * anything.
     */
    public void requestWrapped(String... data) {
        if (data != null && data.length > 2) {
            int offset = 0;
            tag = data[offset++];
            ApiRequest request = new ApiRequest();
            request.setCacheEnabled(false);
            // This client's compressBody flag (default true) decides whether the body is gzipped,
            // while Volley response caching stays off.
            request.setCompressBody(compressBody);
            request.setUrl(data[offset++]);
            request.setBody(data[offset]);
            request.setMethod(Request.Method.POST);
            request.send(tag, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                // A set TextCallback takes precedence and suppresses the ResultCallback, even when
                // parsing is enabled.
                void handleResponse(JSONObject response) {
                    if (textCallback != null) {
                        textCallback.onText(response.toString());
                        return;
                    }
                    try {
                        if (parseResult) {
                            // Exceptions thrown while parsing the reply or inside the callbacks
                            // land in the catch below and are reported as "Connection failed."
                            ApiResponse result = ApiResponse.fromJson2(response.toString());
                            if (result.isSuccess()) {

                                if (resultCallback != null) {
                                    resultCallback.onResult(result.getData());
                                }
                            } else {
                                if (resultCallback != null) {
                                    resultCallback.onError(result.getMessage());
                                }
                            }
                        } else {
                            if (resultCallback != null) {
                                resultCallback.onResult(response);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (resultCallback != null) {
                            resultCallback.onError("Connection failed.");
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (resultCallback != null) {
                        resultCallback.onError("Connection failed.");
                    }
                }
            });
        } else {
            if (resultCallback != null) {
                resultCallback.onError("Invalid request.");
            }
        }
    }

    /**
     * Reads data[0] as the tag and data[1] as the URL. No body is set, and compression keeps
     * ApiRequest's default of off.
     */
    public void requestJson(String... data) {
        ApiRequest request = new ApiRequest();
        request.setCacheEnabled(true);
        int offset = 0;
        tag = data[offset++];
        request.setUrl(data[offset]);
        request.setMethod(Request.Method.GET);
        request.send(tag, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            void handleResponse(JSONObject response) {
                if (jsonCallback != null) {
                    jsonCallback.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (jsonCallback != null) {
                    jsonCallback.onFailure();
                }
            }
        });
    }

    /**
     * Cancels every queued request carrying this tag, from this client or any other, because they
     * share one queue.
     */
    public static void cancelRequests(String tag) {
        RequestManager.getInstance().cancelAll(tag);
    }

    public void setCompressBody(boolean enabled) {
        compressBody = enabled;
    }

    public enum RequestState {
        RUNNING, FINISHED
    }
}
