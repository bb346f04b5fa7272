/*
 * Registers a refreshed messaging token with the game server. onTokenRefresh reads the token and
 * passes a non-empty one to sendTokenToServer. That method saves the token in AppPreferences with
 * the registered flag cleared, builds a JSON request with header, data and user sections, pairs it
 * with its SHA-1 hex digest in a Payload, and sends it through ServerTask. The flag becomes true
 * only when the server's reply has status true.
 */
package com.jaldarix.ludo.service;

import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.serverUtils.ResultCallback;
import com.jaldarix.ludo.serverUtils.ServerTask;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;
import com.jaldarix.ludo.util.Payload;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LudoFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.a().d();
        Log.e("refreshedToken", "refreshedToken received");
        if(refreshedToken != null && !refreshedToken.isEmpty())
            sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String refreshedToken) {
        if(refreshedToken == null || refreshedToken.isEmpty()) return;

        // The flag is cleared before the upload, so it reads false until the server confirms this
        // token; if firebaseAuth.a() is null below, the token stays stored but unsent and the flag
        // stays false.
        AppPreferences.getInstance().setGcmIdRegistered(false);
        AppPreferences.getInstance().setFcmId(refreshedToken);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if(firebaseAuth.a() == null) return;

        String uid = firebaseAuth.a().f();
        JsonObject req = new JsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("call", "1");
        header.addProperty("versionName", "3.44");
        req.add("header", header);
        JsonObject data = new JsonObject();
        data.addProperty("token", refreshedToken);
        req.add("data", data);

        JsonObject userObj = new JsonObject();
        userObj.addProperty("uid", uid);
        req.add("user", userObj);

        String json = new Gson().toJson(req);

        // The digest is taken over the same json string stored in the Payload; the Payload is then
        // serialized again as the request body.
        String sha1 = AppUtils.sha1Hex(json);
        Payload payload = new Payload();
        payload.setJson(json);
        payload.setMsd(sha1);

        ServerTask task = new ServerTask();
        task.setCallback(new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                if(o != null) {
                    // A reply without a boolean "status" throws JSONException, which is caught and
                    // leaves the flag false.
                    JSONObject res = (JSONObject) o;
                    try {
                        if (res.getBoolean("status")) {
                            //token updated successfully
                            AppPreferences.getInstance().setGcmIdRegistered(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.d("###", "failed to update fc token: " + error);
            }
        });
        task.send("registerFcm", getString(R.string.fcmRegisterService), new Gson().toJson(payload));
    }
}
