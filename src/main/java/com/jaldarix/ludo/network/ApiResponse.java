/*
 * Gson model of a server reply with a success flag, a message and a payload. fromJson2 parses a
 * JSON string into it, and toString turns it back into JSON; each creates a new Gson instance.
 */
package com.jaldarix.ludo.network;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    // The JSON keys are the single letters "a", "b" and "c".
    @SerializedName("a")
    private boolean success;
    @SerializedName("b")
    private String message;
    @SerializedName("c")
    private ApiPayload data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ApiPayload getData() {
        return data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, ApiResponse.class);
    }

    /**
     * Malformed JSON makes Gson throw here; ApiClient catches that and reports it as a connection
     * failure.
     */
    public static ApiResponse fromJson2(String json) {

        return new Gson().fromJson(json, ApiResponse.class);
    }
}
