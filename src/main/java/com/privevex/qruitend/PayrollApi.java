package com.privevex.qruitend;

import android.content.Context;
import android.util.Log;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * PayrollApi — delegates payroll calculation to the Laravel server.
 *
 * The Android client only sends the parameters and reads back the result.
 */
public class PayrollApi {

    /** Callback for payroll hour/day calculation results. */
    public interface Callback {
        void onSuccess(double totalWorkingHours, double totalOvertimeHours);
        void onError(String message);
        /** Optional: the full {@code data} object, when it includes {@code short_hours}. */
        default void onDetails(JSONObject data) {}
    }

    /**
     * Format a double for display: whole numbers are shown without a trailing ".0",
     * fractional values keep their decimals (e.g. 7.5 → "7.5", 8 → "8").
     */
    public static String format(double value) {
        // Whole values print without ".0": 8.0 gives "8", while 7.5 stays "7.5".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    /**
     * Calculate total working days for a date range for monthly employees.
     */
    public static void calculatePayroll(
            Context context,
            int uid,
            String startDate,
            String endDate,
            int eventId,
            String hoursPerDay,
            Callback callback) {

        Map<String, String> params = query(uid, startDate, endDate, eventId, "monthly");
        // Omitted entirely when null.
        if (hoursPerDay != null) params.put("hoursPerDay", hoursPerDay);
        // Enable short-day counting on the server.
        params.put("countShortDays", "1");
        calculate(context, params, "working_days", "working days", callback);
    }

    /**
     * Calculate total working hours as a float for a date range.
     */
    public static void calculatePayrollHours(
            Context context,
            int uid,
            String startDate,
            String endDate,
            int eventId,
            Callback callback) {

        calculate(context, query(uid, startDate, endDate, eventId, "hourly"),
                "working_hours", "working hours", callback);
    }

    private static Map<String, String> query(int uid, String startDate, String endDate,
                                             int eventId, String salaryType) {
        // LinkedHashMap keeps the keys in insertion order, so logged params always read in this
        // order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", String.valueOf(uid));
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        params.put("eventId", String.valueOf(eventId));
        params.put("salaryType", salaryType);
        return params;
    }

    /** POSTs one calculation and reads the named total out of the result. */
    private static void calculate(Context context, Map<String, String> params, String resultKey,
                                  String missingLabel, Callback callback) {

        Log.d("calculate_payroll>", String.valueOf(params));
        Api.call(Api.ownerOf(context), ApiClient.laravel().calculatePayroll(params),
                response -> {
                    Log.d("calculate_payroll>>", String.valueOf(response));
                    JSONObject data = response.optJSONObject("data");
                    // The total is read from "data" when present, else from the top level. Absent
                    // totals default to -1, so any negative value counts as missing. Missing
                    // overtime reads as 0.
                    double resultValue = (data != null) ? data.optDouble(resultKey, -1) : response.optDouble(resultKey, -1);
                    double overtimeValue = (data != null) ? data.optDouble("overtime_hours", 0) : response.optDouble("overtime_hours", 0);
                    if (resultValue < 0) {
                        callback.onError(capitalize(missingLabel) + " not found in response");
                        return;
                    }
                    // Details go out only when short_hours is present, and always before
                    // onSuccess.
                    if (data != null && data.has("short_hours")) {
                        callback.onDetails(data);
                    }
                    callback.onSuccess(resultValue, overtimeValue);
                },
                error -> callback.onError(error.getMessage()));
    }

    /**
     * Assumes a non-empty label; "working days" gives "Working days not found in response".
     */
    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
