/*
 * Gson model of a server reply, with the JSON keys "a", "b" and "c" mapping to the success flag,
 * message and data; parse and toString convert between JSON text and this object.
 */
package com.jaldarix.ludo.serverUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("a")
    private boolean success;
    @SerializedName("b")
    private String message;
    @SerializedName("c")
    private ResponseData data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ResponseData getData() {
        return data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, ServerResponse.class);
    }

    public static ServerResponse parse(String response) {
        return new Gson().fromJson(response, ServerResponse.class);
    }
}
