/*
 * Sends the shop-details call to a server URL read from a string resource and relays the result to
 * a ResultListener. fetchShopDetails builds a ServiceRequest, Gson turns it into JSON, and
 * sendRequest posts it through ShopRequest, whose response or error arrives through Volley's
 * listeners.
 */
package com.telsalix.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telsalix.model.ResultListener;
import com.telsalix.model.ServiceRequest;
import com.telsalix.log.Logger2;
import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * api call class.
 */
public class ShopService {

    Context context = null;
    /**
     * Static, so each new ShopService overwrites it for every instance.
     */
    static String serverUrl;

    public ShopService(Context context) {
        this.context = context;
        serverUrl = context.getString(com.jaldarix.ludo.R.string.shop_server_url);
    }

    /**
     * For configId 5 the extra_params map holds configId 5, serialized alongside callName
     * getShopDetail and the appName.
     */
    public void fetchShopDetails(ResultListener listener, String appName, int configId) {
        Logger2.log("appName :" + appName + "configId: " + configId);
        ServiceRequest serviceRequest = new ServiceRequest("getShopDetail", appName);
        HashMap<String, Object> extra_params = new HashMap<>();
        extra_params.put("configId", configId);
        serviceRequest.setExtraParams(extra_params);
        String dataInString = new Gson().toJson(serviceRequest);
        sendRequest(listener, context, dataInString);
    }



    private void sendRequest(final ResultListener listener, Context context, String dataInString) {
        ShopRequest requestData = new ShopRequest(context);
        requestData.shouldCache = false;
        requestData.requestUrl = serverUrl;
        requestData.body = dataInString;
        requestData.requestMethod = Request.Method.POST;
        Logger2.log("dataInString :"+dataInString);
        Logger2.log("requestData.requestUrl :"+requestData.requestUrl);
        requestData.makeJsonRequest(context, "json_obj_request", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                // An exception thrown by the listener is caught and printed here, so it does not
                // propagate into Volley's delivery.
                try {
                    listener.onSuccess(object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Logs the error, then forwards it; a response that is not a JSON object also
                // arrives here, since JsonObjectRequest reports parse failures as errors.
                Log.e("Error", "" + volleyError);
                listener.onError(volleyError);
            }
        });

    }
}
