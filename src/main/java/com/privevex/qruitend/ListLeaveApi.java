/*
 * Fetches one user's leaves for one event from the Laravel API and turns the reply's "data" array
 * into Leave objects passed to a Callback. The list is built inside Api.call's success handler,
 * and a failed call reaches onError with the error's message. Entries that are not objects or have
 * no applied date are dropped, so the list can be shorter than the array.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.util.Log;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListLeaveApi {
    public interface Callback {
        void onSuccess(List<Leave> leaveList);
        void onError(String message);
    }

    public static void listLeave(
            Context context, int uid, int eventId,
            Callback callback) {
        Api.call(Api.ownerOf(context), ApiClient.laravel().leaves(uid, eventId),
                response -> {
                    Log.d("URL_LIST_LEAVE>>>", String.valueOf(response));
                    // optJSONArray gives null when "data" is missing or not an array, and
                    // onSuccess then receives an empty list rather than an error.
                    JSONArray dataArray = response.optJSONArray("data");
                    List<Leave> leaveList = new ArrayList<>();

                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.optJSONObject(i);
                            if (item == null) continue;

                            // The isNull check keeps a JSON null from turning into the non-empty
                            // text "null", which would pass the empty test below; whitespace-only
                            // dates are dropped too.
                            String appliedDate = item.isNull("applied_date") ? "" : item.optString("applied_date");
                            if (appliedDate.trim().isEmpty()) continue;

                            // -1 marks an id or type id that is missing or not numeric; these
                            // entries are still kept.
                            int id = item.optInt("id", -1);
                            int leaveTypeId = item.optInt("leave_type_id", -1);
                            String name = item.optString("leave_type_name", "Leave");
                            String rate = item.optString("rate", "");
                            boolean payBasic = item.optBoolean("pay_basic", false);
                            // optDouble also accepts numeric strings, so "1.5" gives 1.5, while a
                            // missing or non-numeric value gives 0.0.
                            double extraHours = item.optDouble("extra_hours", 0.0);

                            leaveList.add(new Leave(
                                    id,
                                    leaveTypeId,
                                    appliedDate.trim(),
                                    name,
                                    rate,
                                    payBasic,
                                    extraHours
                            ));
                        }
                    }

                    callback.onSuccess(leaveList);
                },
                error -> callback.onError(error.getMessage())
        );
    }

}
