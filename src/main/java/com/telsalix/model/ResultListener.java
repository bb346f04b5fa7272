package com.telsalix.model;

import com.android.volley.VolleyError;

/**
 * interface for response and error
 */

public interface ResultListener {

    public void onSuccess(String response);
    public void onError(VolleyError error);
}
