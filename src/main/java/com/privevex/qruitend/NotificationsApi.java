/*
 * Holds the inbox's shared server calls: reading the unread count, marking everything read, and
 * building the uid params that each request carries. Both calls drop errors through
 * Api.IGNORE_ERRORS. fetchUnread ties its call to Api.ownerOf(context), while markAllRead passes
 * no owner and discards the response.
 */
package com.privevex.qruitend;

import android.content.Context;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared Laravel calls for the in-app notifications inbox. */
public final class NotificationsApi {

    /** Receives the {@code unread_total} count. */
    public interface UnreadCallback {
        void onUnread(int unreadTotal);
    }

    private NotificationsApi() {
    }

    /** Quietly asks how many notifications are unread. */
    public static void fetchUnread(Context context, UnreadCallback callback) {
        Api.call(Api.ownerOf(context), ApiClient.laravel().unreadNotifications(params(context)),
                response -> callback.onUnread(response.optInt("unread_total")),
                Api.IGNORE_ERRORS);
    }

    /** Marks the whole inbox as read. */
    public static void markAllRead(Context context) {
        Api.call(null, ApiClient.laravel().readNotifications(params(context)),
                response -> {
                },
                Api.IGNORE_ERRORS);
    }

    static JSONObject params(Context context) {
        JSONObject params = new JSONObject();
        try {
            // The stored user's id is sent as a string under uid.
            params.put("uid", String.valueOf(SharedPrefManager.getInstance(context).getUser().getId()));
        } catch (JSONException e) {
            // put with a String value does not throw, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return params;
    }
}
