/*
 * Configures and sends one Volley JSON-object request whose body is the requestData string,
 * gzip-compressed. Callers set the public fields (method, URL, body, caching) and then call send.
 * send builds a JsonObjectRequest with fixed headers and a single-attempt retry policy, and queues
 * it on the shared RequestManager. The reply or error goes directly to the listeners passed to
 * send.
 */
package com.elveza.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.b.a.a.a.a.a_2;
import com.elveza.log.ShopLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ShopRequestSender {

	public boolean shouldCache = false;
	public int requestType = Request.Method.GET;
	public String requestData = "";
	/**
	 * Must be set before send, because it becomes the request URL.
	 */
	public String requestUrl;
	public String requestTag = "";
	/**
	 * Only logged by send and never added to the request.
	 */
	public Map<String, String> extraParams;
	private Map<String, String> headers;

	public ShopRequestSender() {
		initHeaders();
	}

	private void initHeaders() {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		// This put replaces the previous one, so the Content-Type sent is application/json.
		headers.put("Content-Type", "application/json");
		// Declares the gzip encoding that getBody applies to non-empty requestData.
		headers.put("Content-Encoding", "gzip");

	}

	public void send(Context context, String jsonRequestTag,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		requestTag = jsonRequestTag;
		System.out.println("logEventToDb makeRequestForJsonObjResponse");
		ShopLog.log("makeRequestForJsonObjResponse ");
		ShopLog.log("requestType " + requestType);
		ShopLog.log("jsonRequestTag " + jsonRequestTag);
		ShopLog.log("data " + extraParams);
		ShopLog.log("requestUrl " + requestUrl);

		JsonObjectRequest jr = new JsonObjectRequest(requestType, requestUrl,
				null, listener, errorListener) {

			@Override
			public Map<String, String> getHeaders() {
				return headers;
			}

			// Non-empty request data is sent gzip-compressed
			@Override
			public byte[] getBody() {
				if (requestData != null && requestData.length() > 0) {
					return getCompressedData(requestData);
				} else {
					return super.getBody();
				}
			}

		};

		jr.setShouldCache(shouldCache);
		// Timeout of 6000 ms, zero retries and backoff multiplier 1 mean one attempt, after which
		// the error listener is called.
		jr.setRetryPolicy(new DefaultRetryPolicy(6000, 0, 1));
		RequestManager.getInstance(context).addToRequestQueue(jr,
				jsonRequestTag);
	}

	/**
	 * Encodes the string with the platform default charset and writes it through GZIP. The gzip
	 * stream is closed before the bytes are read so that the compressed output is complete,
	 * including its trailer.
	 */
	private byte[] getCompressedData(String requestString) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = null;
		try {
			gos = new GZIPOutputStream(bos);
		} catch (IOException e) {

			a_2.a(e);

		}
		try {
			gos.write(requestString.getBytes());
		} catch (IOException e) {
			a_2.a(e);
		}

		try {
			gos.close();
		} catch (IOException e) {
			a_2.a(e);
		}

		byte[] compressed = bos.toByteArray();

		try {
			bos.close();
		} catch (IOException e) {
			a_2.a(e);
		}
		return compressed;

	}

}
