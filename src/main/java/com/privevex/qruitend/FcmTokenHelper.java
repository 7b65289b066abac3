/*
 * Obtains the device's Firebase Cloud Messaging token and posts it to the backend for the stored
 * logged-in user, along with the Android ID and the device's brand and model. registerToken checks
 * the login state, asks Firebase for the token asynchronously, and passes a successful result to
 * sendTokenToServer. sendTokenToServer checks the login state again because it is public and can
 * be called directly with a token. Nothing is sent when no user is logged in, and failures in
 * either step are only logged.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the device's FCM token registered against the logged-in user on the
 * Laravel backend.
 */
public class FcmTokenHelper {

    /**
     * Log tag used for every message written here.
     */
    private static final String TAG = "FCM";

    /**
     * Only static helpers live here, so instances are never created.
     */
    private FcmTokenHelper() {
    }

    /** Fetches the current FCM token and uploads it, when a user is logged in. */
    public static void registerToken(Context context) {
        if (!SharedPrefManager.getInstance(context).isLoggedIn()) {
            return;
        }
        // getToken completes later on a Task, so the upload happens inside the listener rather
        // than after this method returns.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                Log.w(TAG, "Fetching FCM token failed", task.getException());
                return;
            }
            String token = task.getResult();
            Log.d(TAG, "FCM token: " + token);
            sendTokenToServer(context, token);
        });
    }

    /** Posts the given token to the Laravel backend. */
    public static void sendTokenToServer(Context context, String token) {
        // A null or empty token, or a logged-out user, ends the call before any request is built.
        if (token == null || token.isEmpty() || !SharedPrefManager.getInstance(context).isLoggedIn()) {
            return;
        }
        User user = SharedPrefManager.getInstance(context).getUser();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Brand and model are joined by one space; for example, brand "abc" and model "x1" give
        // "abc x1".
        String deviceModel = Build.BRAND + " " + Build.MODEL;

        // These four keys are the field names in the JSON body; the map is wrapped in a JSONObject
        // for the request.
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(user.getId()));
        params.put("fcm_token", token);
        params.put("deviceId", deviceId);
        params.put("deviceModel", deviceModel);
        Log.d(TAG, "sendTokenToServer: " + params);

        // Background work; errors are ignored.
        Api.call(null, ApiClient.laravel().updateFcmToken(new JSONObject(params)),
                o -> Log.i(TAG, "Token registered: " + o), Api.IGNORE_ERRORS);
    }
}
