/*
 * Stores salary details on the server per attendee, event and salary type, and writes the last
 * saved values back into empty or still-default form fields. A screen calls load with its ids; the
 * server's "data" object reaches the OnLoaded callback, which then calls fillText, fillTextOver or
 * fillNumber for each field and key. save sends the details back so the next load can return them.
 * Both requests carry the signed-in user's id from SharedPrefManager as "uid", separate from the
 * attendee's userId.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared logic for prefilling salary/hours from the last-used salary details.
 */
public final class SavedPayroll {

    private SavedPayroll() {}

    /**
     * Receives the server's "data" object; it is called only when the response holds one.
     */
    public interface OnLoaded {
        void onLoaded(JSONObject details);
    }

    /** Fetch saved details for an attendee/event/salary type and hand them to the caller. */
    public static void load(AppCompatActivity activity, int userId, int evId, String type, OnLoaded loaded) {
        // A zero or negative id sends no request, so the callback never runs.
        if (userId <= 0 || evId <= 0) return;
        JSONObject body = new JSONObject();
        try {
            body.put("uid", String.valueOf(SharedPrefManager.getInstance(activity).getUser().getId()));
            body.put("user_id", String.valueOf(userId));
            body.put("ev_id", String.valueOf(evId));
            body.put("salary_type", type);
        } catch (JSONException e) { throw new IllegalStateException(e); }
        // Failures are ignored, and a response without a "data" object also leaves the callback
        // uncalled, so the form keeps what it shows.
        Api.call(activity, ApiClient.laravel().lastPayroll(body),
                resp -> { JSONObject d = resp.optJSONObject("data"); if (d != null) loaded.onLoaded(d); },
                Api.IGNORE_ERRORS);
    }

    /**
     * Save salary details for an attendee/event/salary type.
     */
    public static void save(AppCompatActivity activity, int userId, int evId, String type, JSONObject details) {
        // The caller's own details object is changed: these four keys are added or overwritten
        // before it is sent. Unlike load, no id check is done here.
        try {
            details.put("uid", String.valueOf(SharedPrefManager.getInstance(activity).getUser().getId()));
            details.put("user_id", String.valueOf(userId));
            details.put("ev_id", String.valueOf(evId));
            details.put("salary_type", type);
        } catch (JSONException e) { throw new IllegalStateException(e); }

        // The dialog cannot be cancelled, so the screen stays blocked until one of the two
        // callbacks dismisses it.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Saving…");
        dialog.setCancelable(false);
        dialog.show();
        Api.call(activity, ApiClient.laravel().saveSalaryDetails(details),
                resp -> {
                    dialog.dismiss();
                    Toast.makeText(activity, "Salary details saved. They'll be filled in next time.",
                            Toast.LENGTH_LONG).show();
                },
                err -> {
                    dialog.dismiss();
                    Toast.makeText(activity, err.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    /** Prefill an EditText only if the user hasn't typed anything. */
    public static void fillText(EditText et, JSONObject d, String key) {
        // optString gives "" for a missing key, so a missing key never overwrites the field.
        String v = d.optString(key).trim();
        // The raw length is checked, so a field holding only spaces counts as typed and is left
        // alone.
        if (et.length() == 0 && !v.isEmpty()) et.setText(v);
    }

    /** Prefill if the field is empty or still shows the given default text. */
    public static void fillTextOver(EditText et, String emptyHint, JSONObject d, String key) {
        String v = d.optString(key).trim();
        String cur = et.getText().toString().trim();
        String hint = emptyHint == null ? "" : emptyHint.trim();
        // Example: hint "0" and field " 0 " trims to "0", which matches the hint, so a saved "40"
        // replaces it.
        if (!v.isEmpty() && (cur.isEmpty() || cur.equals(hint))) {
            et.setText(v);
        }
    }

    /**
     * Prefill an enabled numeric EditText if it's empty or still shows the given
     * default text. Only positive saved values are applied.
     */
    public static void fillNumber(EditText et, String emptyHint, JSONObject d, String key) {
        // A missing or non-numeric value becomes 0 and fails the v > 0 test below.
        double v = d.optDouble(key, 0);
        String cur = et.getText().toString().trim();
        // emptyHint is compared as given, not trimmed; a null hint matches only an empty field.
        // Example: hint "0", field "0", saved 12.5, field enabled: the field gets
        // PayrollApi.format(12.5). A disabled field is never changed.
        if (v > 0 && et.isEnabled() && (cur.isEmpty() || cur.equals(emptyHint))) {
            et.setText(PayrollApi.format(v));
        }
    }
}
