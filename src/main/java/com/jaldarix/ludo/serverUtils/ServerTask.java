/*
 * Sends a POST through ServerRequest and routes the JSON reply to either a RawCallback or a
 * ResultCallback. A raw callback, when set, gets the reply text and nothing else runs. Otherwise
 * the reply is either parsed into ServerResponse or handed over as is, depending on parseResponse.
 * Transport errors, and exceptions raised while handling the reply, both report "Connection
 * failed." to the result callback. The request tag given to send is the same one cancelRequests
 * needs.
 */
package com.jaldarix.ludo.serverUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ServerTask {
    private ResultCallback callback;
    private RawCallback rawCallback;
    private boolean parseResponse;
    private String url;
    private Status status = Status.RUNNING;
    /**
     * Bodies are gzipped by default, which also keeps the Content-Encoding header.
     */
    private boolean compressBody = true;


    public enum Status {
        RUNNING,
        FINISHED
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void setRawCallback(RawCallback rawCallback) {
        this.rawCallback = rawCallback;
    }

    // params: request tag, url, body
    public void send(String ... params) {
        // At least three params are needed; fewer, or null, reports "Invalid request." and sends
        // nothing.
        if (params == null || params.length <= 2) {
            if ( callback != null ) {
                callback.onError("Invalid request.");
            }
            return;
        }

        // params[0] is kept in url and used as the queue tag, while params[1] is the address
        // actually requested.
        url = params[0];
        final ServerRequest sRequest = new ServerRequest();
        sRequest.setShouldCache(false);
        sRequest.setCompress(compressBody);
        sRequest.setUrl(params[1]);
        sRequest.setBody(params[2]);
        sRequest.setMethod(Request.Method.POST);
        sRequest.send(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (rawCallback != null) {
                            rawCallback.onRaw(response.toString());
                            return;
                        }

                        try {
                            if (parseResponse) {
                                ServerResponse serverResponse = ServerResponse.parse(response.toString());
                                // A reply with "a" false sends the "b" message to onError.
                                if (serverResponse.isSuccess()) {
                                    if (callback != null) {
                                        callback.onSuccess(serverResponse.getData());
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(serverResponse.getMessage());
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    // Without parsing, the whole JSONObject is the success
                                    // payload.
                                    callback.onSuccess(response);
                                }
                            }

                        } catch (Exception e) {
                            // Any exception here, including one thrown inside a callback, is
                            // reported as a connection failure.
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onError("Connection failed.");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onError("Connection failed.");
                        }
                    }
                }
        );
    }

    public static void cancelRequests(String tag) {
        RequestManager.getInstance().cancelAll(tag);
    }
}
