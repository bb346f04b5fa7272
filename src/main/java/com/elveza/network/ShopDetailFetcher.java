/*
 * Asks the shop server for the detail of one app and configuration, and hands the raw JSON reply
 * to a ShopDetailCallback. fetchShopDetail builds a "getShopDetail" request carrying the configId
 * as an extra parameter and serializes it with Gson. It then passes the string to sendRequest,
 * which posts it through ShopRequestSender. A successful reply reaches onSuccess as text, while a
 * null context, a serialization failure or a network error reaches onError.
 */
package com.elveza.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.b.a.a.a.a.a_2;
import com.google.gson.Gson;
import com.elveza.log.ShopLog;
import com.elveza.model.ShopDetailCallback;
import com.elveza.model.ShopDetailRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class ShopDetailFetcher {

	/**
	 * Shared by all instances, so setServerUrl changes the target for every later request.
	 */
	static String serverUrl = "http://api.example:8080/ShopService/ShopServlet";

	Context context = null;

	public ShopDetailFetcher(Context context) {
		this.context = context;
	}

	public static void setServerUrl(String serverUrl) {
		ShopDetailFetcher.serverUrl = serverUrl;
	}

	public void fetchShopDetail(final ShopDetailCallback callback,
			String appName, final int configId) {
		ShopLog.log("appName :" + appName + "configId: " + configId);
		ShopDetailRequest request = new ShopDetailRequest("getShopDetail",
				appName);
		// configId is boxed to an Integer, so Gson writes it as a JSON number.
		HashMap<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("configId", configId);
		request.setExtraParams(extraParams);
		String dataInString = null;
		try {
			Gson gson = new Gson();
			dataInString = gson.toJson(request);
			sendRequest(callback, context, dataInString);
		} catch (Exception e) {
			if (callback != null) {
				// onError gets null here because a local failure has no VolleyError.
				callback.onError(null);
			}
			a_2.a(e);
		}

	}

	private void sendRequest(final ShopDetailCallback callback, Context context,
			String dataInString) {
		if (context == null) {
			if (callback != null) {
				callback.onError(null);
			}
			return;
		}

		final ShopRequestSender requestData = new ShopRequestSender();
		// Caching is off and the method is POST, so each call goes to the server.
		requestData.shouldCache = false;
		requestData.requestUrl = serverUrl;
		requestData.requestData = dataInString;
		requestData.requestType = Request.Method.POST;
		ShopLog.log("dataInString :" + dataInString);
		ShopLog.log("requestData.requestUrl :" + requestData.requestUrl);
		requestData.send(context, "json_obj_request",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// An exception thrown while delivering the reply is caught here and passed
						// to a_2.a.
						try {
							callback.onSuccess(response.toString());
						} catch (Exception e) {
							a_2.a(e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("Error", "" + error);
						if (callback != null) {
							callback.onError(error);
						}
					}
				});
	}
}
