/*
 * Prefills an employee's position field from the server record for the given id, using the stored
 * user's id as the requester.
 */
package com.privevex.qruitend;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmployeePosition {

    private EmployeePosition() {
    }

    // Fills `into` once, and only while it is still empty, so a slow
    // response can never undo something the employee typed.
    public static void prefill(AppCompatActivity activity, int id, EditText into) {
        if (id <= 0 || into.length() > 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("uid", String.valueOf(SharedPrefManager.getInstance(activity).getUser().getId()));
            body.put("id", String.valueOf(id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Api.call(activity, ApiClient.laravel().employee(body), response -> {
            JSONObject data = response.optJSONObject("data");
            // A missing data object or position gives an empty string, which writes nothing.
            // Errors are ignored, so the field keeps whatever it holds.
            String position = data == null ? "" : data.optString("position").trim();

            if (!position.isEmpty() && into.length() == 0) {
                into.setText(position);
            }
        }, Api.IGNORE_ERRORS);
    }
}
