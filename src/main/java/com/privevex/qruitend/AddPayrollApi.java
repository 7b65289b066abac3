/*
 * Posts a prebuilt payroll body to the Laravel API. It then pulls a message and two file links out
 * of the response for the callback.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.util.Log;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPayrollApi {

  public interface Callback {
    void onSuccess(String message, String pdfLink, String excelLink);
    void onError(String message);
  }

  public static void addPayroll(Context context, JSONObject body, Callback callback) {
    Log.d("add_payroll>",String.valueOf(body));
    Api.call(Api.ownerOf(context), ApiClient.laravel().addPayroll(body), response -> {
          Log.d("add_payroll>>",String.valueOf(response));
          // Falls back to Payroll saved when the response has no message key.
          String message = response.optString("message", "Payroll saved");
          String pdfLink = "";
          String excelLink = "";
          JSONArray data = response.optJSONArray("data");
          // Links are read only from the first entry of data; a missing or empty data array, or a
          // first entry without files, leaves both links as empty strings.
          if (data != null && data.length() > 0) {
            JSONObject first = data.optJSONObject(0);
            if (first != null) {
              JSONObject files = first.optJSONObject("files");
              if (files != null) {
                pdfLink = files.optString("pdf", "");
                excelLink = files.optString("excel", "");
              }
            }
          }
          callback.onSuccess(message, pdfLink, excelLink);
        }, error -> callback.onError(error.getMessage()));
  }
}
