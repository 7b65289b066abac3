package com.privevex.qruitend;

import android.content.Context;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the leave types from the backend.
 */
public class LeaveTypeApi {

    public interface Callback {
        void onSuccess(List<LeaveType> leaveTypes);

        void onError(String message);
    }

    /**
     * Lists the leave types; the name falls back to {@code leave_type},
     * {@code title}, then a numbered placeholder.
     */
    public static void fetchLeaveTypes(Context context, Callback callback) {
        Api.call(Api.ownerOf(context), ApiClient.laravel().leaveTypes(), response -> {
            try {
                JSONArray data = response.getJSONArray("data");
                List<LeaveType> list = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject entry = data.getJSONObject(i);
                    // A missing id falls back to the entry's position in the list.
                    int id = entry.optInt("id", i);
                    // Each absent or null key yields null and moves on to the next fallback.
                    String name = entry.isNull("name") ? null : entry.optString("name");
                    if (name == null) {
                        name = entry.isNull("leave_type") ? null : entry.optString("leave_type");
                    }
                    if (name == null) {
                        name = entry.isNull("title") ? null : entry.optString("title");
                    }
                    if (name == null) {
                        name = "Leave Type " + (i + 1);
                    }
                    list.add(new LeaveType(id, name, entry.optString("code", "")));
                }
                callback.onSuccess(list);
            } catch (JSONException e) {
                callback.onError("Failed to parse leave types");
            }
        }, err -> callback.onError(err.getMessage()));
    }
}
