package com.telsalix.model;

import java.util.HashMap;

/**
 * The shop server's reply: errorCode 0 on success, and the payload in extra_params.
 */
public class ShopResponse {
    private int errorCode;
    private HashMap<String, Object> extra_params;

    public int getErrorCode() {
        return errorCode;
    }

    public HashMap<String, Object> getExtra_params() {
        return extra_params;
    }
}
