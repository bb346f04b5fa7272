/*
 * Sends three referral requests to a remote service and turns the replies into local state and
 * caller callbacks. requestShareCode asks for a share code, saves a returned code in
 * AppPreferences and hands the raw reply on. sendInvite submits a code, saves it and calls
 * claimReferral on the activity when the reply names a uid, or shows a toast chosen by the error
 * code. checkInvited reports whether the server returns an invitee code. Each call builds its own
 * Gson and ApiClient, so calls share no state in this class and may run in any order.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.network.ApiClient;
import com.jaldarix.ludo.network.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Each request below is built as a JSON object with a "header" (call name and version) and a
 * "data" part, serialized once, and sent as a ResponsePayload carrying that text plus
 * LudoUtils.sha1Hex of the same text.
 */
public class ReferralManager {

    /**
     * success is the outcome; value is null, an error code as text (sendInvite), or the invitee
     * code (checkInvited).
     */
    public interface ReferralCallback {
        void onComplete(boolean success, String value);
    }

    public static void requestShareCode(Context context, String uid, String name,
                                        final ResultCallback callback) {
        JsonObject requestObject = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("call", "get_share_code");
        // The version goes out as a JSON number, and all three requests send the same 920.
        header.addProperty("versionName", 920);
        requestObject.add("header", header);

        // Keeps only the first space-separated word, then cuts it to 3 characters if it is longer
        // than 4: "Alexander Smith" becomes "Ale", while "Anna" stays "Anna"; a leading space
        // yields an empty name, and a null name throws here.
        String shortName = name.split(" ")[0];
        if (shortName.length() > 4){
            shortName = shortName.substring(0, 3);
        }

        JsonObject data = new JsonObject();
        data.addProperty("uid", uid);
        data.addProperty("name", shortName);
        requestObject.add("data", data);

        Gson gson = new Gson();
        // sha1Hex must see exactly the string sent as json, so the request object must not
        // change after this point.
        String msg = gson.toJson(requestObject);
        String formedMsg = LudoUtils.sha1Hex(msg);

        ResponsePayload responsePayload = new ResponsePayload();
        responsePayload.setJson(msg);
        responsePayload.setMsd(formedMsg);

        // Logs the payload through its toString, before anything is sent.
        Log.d("json", "msdWithRequestObject:: " + responsePayload);
        ApiClient client = new ApiClient();


        // The reply is cast to JSONObject; a null reply stores nothing and does not reach the
        // caller's callback at all.
        client.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                Log.e("jsonob logs response", jsonObject + "");
                if (jsonObject != null) {
                    try {
                        // The code is stored only when status is true and code is non-empty, but
                        // the caller still gets every non-null reply, whatever its status.
                        if (jsonObject.optBoolean("status", false)) {
                            String code = jsonObject.optString("code", null);
                            if (code != null && !code.isEmpty()) {
                                AppPreferences.getInstance().setReferralCode(code);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        // The payload object is serialized again here, so the server gets its json field as a
        // string that holds the JSON text.
        client.requestWrapped("get_share_code", context.getString(R.string.referralGeneratorService), gson.toJson(responsePayload));
    }

    public static void sendInvite(BaseLudoActivity context, String uid, final String code,
                                  final ReferralCallback callback) {
        JsonObject requestObject = new JsonObject();
        JsonObject header = new JsonObject();
        header.addProperty("call", "invite");
        header.addProperty("versionName", 920);
        requestObject.add("header", header);

        JsonObject data = new JsonObject();
        data.addProperty("uid", uid);
        data.addProperty("code", code);
        requestObject.add("data", data);

        Gson gson = new Gson();
        String msg = gson.toJson(requestObject);
        String formedMsg = LudoUtils.sha1Hex(msg);

        ResponsePayload responsePayload = new ResponsePayload();
        responsePayload.setJson(msg);
        responsePayload.setMsd(formedMsg);

        Log.d("json", "msdWithRequestObject:: " + responsePayload);
        ApiClient client = new ApiClient();

        client.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                Log.e("jsonob logs response", jsonObject + "");
                if (jsonObject != null) {
                    try {
                        if (jsonObject.optBoolean("status", false)) {
                            // This uid comes from the reply and shadows the uid parameter; the
                            // code that gets stored is the one this method sent.
                            String uid = jsonObject.optString("uid", null);
                            if (uid != null && !uid.isEmpty()) {
                                AppPreferences.getInstance().setInviteeCode(code);
                                context.claimReferral(uid);
                            }

                            // Success is reported whenever status is true, even if the reply
                            // carries no uid and nothing was claimed.
                            if (callback != null) {
                                callback.onComplete(true, null);
                            }
                        } else {
                            try {
                                // A missing code reads as 0; -1 shows the invalid-referral toast,
                                // -2 the already-claimed one, and any other value the generic
                                // failure; the number is then passed on as text, for example "-2".
                                int errorCode = jsonObject.optInt("code", 0);
                                try {
                                    // The toast is in its own try, so a failure while showing it
                                    // still lets the callback run.
                                    if (errorCode == -1) {
                                        ToastManager.getInstance().showMessage(context.getString(R.string.invalidRefferal), false);
                                    } else if (errorCode == -2) {
                                        ToastManager.getInstance().showMessage(context.getString(R.string.alreadyClaimedReferral), false);
                                    } else {
                                        ToastManager.getInstance().showMessage(context.getString(R.string.failedToSubmitReferral), false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (callback != null) {
                                    callback.onComplete(false, String.valueOf(errorCode));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onComplete(false, null);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                // A transport error shows the generic failure toast first, then reports failure
                // with a null value.
                try {
                    ToastManager.getInstance().showMessage(context.getString(R.string.failedToSubmitReferral), false);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return;
                    }
                }
                try {
                    if (callback != null) {
                        callback.onComplete(false, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        client.requestWrapped("invite", context.getString(R.string.referralSubmitService), gson.toJson(responsePayload));
    }

    /**
     * Replies with (true, null) when status is true but no invitee code is present, and with
     * (true, code) when one is; it replies false on status false, on an exception or on a
     * transport error, and a null reply gives no callback.
     */
    public static void checkInvited(BaseLudoActivity context, String uid,
                                  final ReferralCallback callback) {
        JsonObject requestObject = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("call", "isInvited");
        header.addProperty("versionName", 920);
        requestObject.add("header", header);

        JsonObject data = new JsonObject();
        data.addProperty("uid", uid);
        requestObject.add("data", data);

        Gson gson = new Gson();
        String msg = gson.toJson(requestObject);
        String formedMsg = LudoUtils.sha1Hex(msg);

        ResponsePayload responsePayload = new ResponsePayload();
        responsePayload.setJson(msg);
        responsePayload.setMsd(formedMsg);

        Log.d("json", "msdWithRequestObject:: " + responsePayload);
        ApiClient client = new ApiClient();

        client.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                Log.e("jsonob logs response", jsonObject + "");
                try {
                    if (jsonObject != null) {
                        if (jsonObject.optBoolean("status", false)) {
                            String inviteeCode = jsonObject.optString("inviteeCode", null);

                            if (inviteeCode == null || inviteeCode.isEmpty()) {
                                if (callback != null) {
                                    callback.onComplete(true, null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onComplete(true, inviteeCode);
                                }
                            }

                        } else {
                            if (callback != null) {
                                callback.onComplete(false, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (callback != null) {
                        callback.onComplete(false, null);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onComplete(false, null);
                }
            }
        });
        // The first argument and the service string match sendInvite; only the header's call value
        // "isInvited" inside the payload tells the two requests apart.
        client.requestWrapped("invite", context.getString(R.string.referralSubmitService), gson.toJson(responsePayload));
    }
}
