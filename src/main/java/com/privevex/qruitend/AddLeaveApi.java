/*
 * Sends a leave request for one user and event to the Laravel API and reports the outcome through
 * a two-method callback. The two shorter overloads pass null for the trailing optional values and
 * end in the full one. The full overload puts the required ids and appliedDate into a JSON body
 * and adds notes, rate, payBasic and extraHours only when they are given.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.util.Log;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLeaveApi {

  public interface Callback {
    void onSuccess();
    void onError(String message);
  }

  public static void addLeave(Context context, int uid, int userId, int eventId, int businessCardId,
                              int leaveTypeId, String appliedDate, String notes, Callback callback) {
    addLeave(context, uid, userId, eventId, businessCardId, leaveTypeId, appliedDate, notes, null, callback);
  }

  public static void addLeave(Context context, int uid, int userId, int eventId, int businessCardId,
                              int leaveTypeId, String appliedDate, String notes, String rate,
                              Callback callback) {
    addLeave(context, uid, userId, eventId, businessCardId, leaveTypeId, appliedDate, notes, rate,
        null, null, callback);
  }

  public static void addLeave(Context context, int uid, int userId, int eventId, int businessCardId,
                              int leaveTypeId, String appliedDate, String notes, String rate,
                              Boolean payBasic, Double extraHours, Callback callback) {
    JSONObject params = new JSONObject();
    try {
      params.put("uid", uid);
      params.put("userId", userId);
      params.put("eventId", eventId);
      params.put("businessCardId", businessCardId);
      params.put("leaveTypeId", leaveTypeId);
      params.put("appliedDate", appliedDate);
      // Notes and rate are trimmed and left out when null or blank, so a value of two spaces sends
      // no key at all instead of an empty string.
      if (notes != null && !notes.trim().isEmpty()) params.put("notes", notes.trim());
      if (rate != null && !rate.trim().isEmpty()) params.put("rate", rate.trim());
      // payBasic goes out as 1 or 0, not as a JSON boolean.
      if (payBasic != null) params.put("payBasic", payBasic ? 1 : 0);
      if (extraHours != null) params.put("extraHours", extraHours);
    } catch (JSONException e) {
      callback.onError("Failed to build leave request");
      return;
    }

    Log.d("notes>>",String.valueOf(params));

    // Success ignores the response body; failure forwards only the error's message text.
    Api.call(Api.ownerOf(context), ApiClient.laravel().addLeave(params),
        response -> callback.onSuccess(),
        error -> callback.onError(error.getMessage()));
  }
}
