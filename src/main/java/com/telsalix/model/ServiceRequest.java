/*
 * Carries a call name, app name and extra parameters that ShopService serializes with Gson into a
 * request body.
 */
package com.telsalix.model;

import java.util.HashMap;

/**
 * service request method
 */

public class ServiceRequest {


    /**
     * Starts empty, not null; setExtraParams stores the caller's map itself, so later changes to
     * it show up here.
     */
    private HashMap<String, Object> extra_params = new HashMap<>();
    private String callName;
    private String appName;

    public ServiceRequest(String callName, String appName) {
        this.callName = callName;
        this.appName = appName;
    }

    public String getCallName() {
        return callName;
    }

    public String getAppName() {
        return appName;
    }

    public void setExtraParams(HashMap<String, Object> extra_params) {
        this.extra_params = extra_params;
    }

    public HashMap<String, Object> getExtraParams() {
        return extra_params;
    }
}
