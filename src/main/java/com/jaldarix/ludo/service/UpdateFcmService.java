/*
 * Runs as a background job that takes an FCM token from an intent extra and registers it with the
 * backend for the signed-in Firebase user. enqueueFcmUpdate schedules the work, and onHandleWork
 * reads the "fcmToken" extra and passes it through updateToken to sendTokenToServer. That method
 * saves the token, clears the registered flag in AppPreferences, builds a JSON packet with header,
 * data and user sections, attaches its SHA-1 hex digest, and posts the wrapped payload through
 * ApiClient. The callback sets the flag back to true only when the reply's "status" is true.
 */
package com.jaldarix.ludo.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.network.ResultCallback;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ResponsePayload;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFcmService extends JobIntentService {

    /**
     * Every call uses job id 1001, so all token updates share one job. Any exception from
     * enqueueWork is printed and dropped, and the update is then not scheduled.
     */
    static void enqueueFcmUpdate(Context context, Intent intent) {
        try {
            enqueueWork(context, UpdateFcmService.class, 1001, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateToken(String refreshedToken) {
        Log.e("###", "refreshed FCM Token received");
        if (refreshedToken == null || refreshedToken.isEmpty()) {
            return;
        }
        sendTokenToServer(refreshedToken);
    }


    private void sendTokenToServer(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }
        // The flag is cleared before any network step, so if no user is signed in or the request
        // fails, the stored token is still marked as not yet registered.
        AppPreferences.getInstance().setGcmIdRegistered(false);
        AppPreferences.getInstance().setFcmId(token);

        try {
            if (getApplicationContext() == null) {
                return;
            }
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            // With no signed-in user, the token stays saved locally but nothing is sent.
            if (currentUser == null) {
                return;
            }
            JsonObject packet = new JsonObject();
            JsonObject header = new JsonObject();
            header.addProperty("call", "1");
            header.addProperty("versionName", "9.20");
            packet.add("header", header);

            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            packet.add("data", data);

            JsonObject user = new JsonObject();
            user.addProperty("uid", currentUser.getUid());
            packet.add("user", user);

            String json = new Gson().toJson(packet);
            // The digest covers the exact serialized string stored as json, so both must come from
            // this one value; rebuilding the packet between these steps would break the match.
            String encodedString = LudoUtils.sha1Hex(json);
            ResponsePayload responsePayload = new ResponsePayload();
            responsePayload.setJson(json);
            responsePayload.setMsd(encodedString);

            ApiClient apiClient = new ApiClient();
            apiClient.setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null) {
                        JSONObject object = (JSONObject) result;
                        try {
                            // A missing or non-boolean "status" raises JSONException, which is
                            // caught and leaves the flag false.
                            boolean status = object.getBoolean("status");
                            if (status) {
                                AppPreferences.getInstance().setGcmIdRegistered(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    Log.d("###", "failed to update fc token: " + errorMsg);
                }
            });

            String url = "registerFcm";
            apiClient.requestWrapped(url, getString(R.string.fcmRegisterService), new Gson().toJson(responsePayload));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra gives null, which updateToken ignores.
        String refreshedToken = intent.getStringExtra("fcmToken");
        updateToken(refreshedToken);
    }
}
