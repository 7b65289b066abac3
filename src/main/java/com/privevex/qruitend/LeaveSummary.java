package com.privevex.qruitend;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calendar's summary card — how many days the payslip preview holds in each
 * day type, what they add or deduct, and which days still miss attendance.
 *
 * <ul>
 *   <li>The daily rate is {@code monthly basic ÷ working days}; the hourly rate
 *       is that ÷ working hours.</li>
 *   <li>{@code PHOT}'s hours are read from the preview's {@code ph_ot_hours}.</li>
 *   <li>Missing-attendance days are listed from the preview's
 *       {@code missing_days}.</li>
 * </ul>
 */
final class LeaveSummary {

    /** {code, name, the one rule in plain words} — order is the card's order. */
    private static final String[][] ROWS = {
            {"UL", "Unpaid Leave", "Deducts the daily basic wage"},
            {"ML", "Maternity Leave", "Pays the basic wage only"},
            {"AL", "Annual Leave", "Pays the basic wage only"},
            {"SL", "Sick Leave", "Pays the basic wage only"},
            {"OL", "Other Leave", "Pays the basic wage only"},
            {LeaveType.CODE_PUBLIC_HOLIDAY, "Public Holiday", "Pays the basic wage double"},
            {LeaveType.CODE_PUBLIC_HOLIDAY_OT, "Public Holiday OT", "Double basic, plus extra hours \u00d7 hourly rate \u00d7 3"},
            {LeaveType.CODE_MISSING_DATA, "Missing Data", "Basic and extra hours as chosen on the calendar"}
    };

    /**
     * values[i] is the value cell of the row built from ROWS[i].
     */
    private final TextView[] values = new TextView[ROWS.length];
    private final View hint;
    private final TextView missing;

    private JSONObject data;
    /** The missing-days message, or null when there are none. */
    private String missingMessage;

    LeaveSummary(AppCompatActivity activity) {
        hint = activity.findViewById(R.id.leaveSummaryHint);
        missing = activity.findViewById(R.id.leaveSummaryMissing);
        LinearLayout rows = activity.findViewById(R.id.leaveSummaryRows);
        LayoutInflater inflater = LayoutInflater.from(activity);

        for (int i = 0; i < ROWS.length; i++) {
            View row = inflater.inflate(R.layout.item_leave_summary_row, rows, false);
            ((TextView) row.findViewById(R.id.leaveRowName)).setText(ROWS[i][1]);
            ((TextView) row.findViewById(R.id.leaveRowRule)).setText(ROWS[i][2]);
            values[i] = row.findViewById(R.id.leaveRowValue);
            rows.addView(row);
        }
        // Starts with no preview, so every row shows a dash and the hint is visible.
        show(null, 0, 0, 0);
    }

    /**
     * @param preview       the last payslip preview, or null when there is none
     * @param monthlyBasic  the monthly basic wage
     * @param workingDays   working days per month (for the daily rate)
     * @param workingHours  working hours per day (for the hourly rate)
     */
    void show(JSONObject preview, double monthlyBasic, double workingDays, double workingHours) {
        // The preview is kept, so refresh can redraw with new wage figures alone.
        data = preview;
        refresh(monthlyBasic, workingDays, workingHours);
    }

    void refresh(double monthlyBasic, double workingDays, double workingHours) {
        JSONObject dayCounts = data == null ? null : data.optJSONObject("day_types");
        // Shown while there are no day counts to display.
        hint.setVisibility(dayCounts == null ? View.VISIBLE : View.GONE);

        // Zero or negative inputs give a rate of 0, which hides every amount. E.g. 3000 basic over
        // 26 days is about 115.38 a day, and over 8 hours about 14.42 an hour.
        double basicDay = monthlyBasic > 0 && workingDays > 0 ? monthlyBasic / workingDays : 0;
        double basicHour = workingHours > 0 ? basicDay / workingHours : 0;

        for (int i = 0; i < ROWS.length; i++) {
            int count = dayCounts == null ? 0 : dayCounts.optInt(ROWS[i][0], 0);
            // A dash means there is no preview. "0 days" means the preview has no count for that
            // code.
            String text = dayCounts == null ? "\u2013" : count + (count == 1 ? " day" : " days");

            // Amounts are added only when there are days and a daily rate.
            if (count > 0 && basicDay > 0) {
                switch (ROWS[i][0]) {
                    case LeaveType.CODE_PUBLIC_HOLIDAY: // PH pays the basic wage double
                        // Adds one daily rate per day, e.g. 2 days at 115.38 shows "+ RM 230.77".
                        text += "\n+ " + rm(count * basicDay);
                        break;
                    case "UL":
                        text += "\n\u2212 " + rm(count * basicDay);
                        break;
                    case LeaveType.CODE_PUBLIC_HOLIDAY_OT:
                        double phOtHours = data.optDouble("ph_ot_hours", 0);
                        // E.g. 1 day at 100 with 4 h at 12.50 gives 100 + 4 × 12.50 × 3 = RM
                        // 250.00.
                        double payment = count * basicDay + phOtHours * basicHour * 3;
                        String hours = phOtHours > 0 ? " (" + PayrollApi.format(phOtHours) + " h \u00d7 3)" : "";
                        text += "\n+ " + rm(payment) + hours;
                        break;
                    default:
                        // Paid the basic wage — no separate figure to add.
                        break;
                }
            }
            values[i].setText(text);
        }

        showMissing(data == null ? null : data.optJSONArray("missing_days"));
    }

    private void showMissing(JSONArray dates) {
        int count = dates == null ? 0 : dates.length();
        // Reset first, so an empty or missing list leaves no stale message for missingMessage().
        missingMessage = null;
        if (count == 0) {
            missing.setVisibility(View.GONE);
            return;
        }
        // Dates arrive as yyyy-MM-dd and are parsed under a fixed locale. A date that fails to
        // parse is listed as received.
        SimpleDateFormat wire = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("d MMM", Locale.getDefault());
        List<String> days = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String raw = dates.optString(i);
            try {
                days.add(shown.format(wire.parse(raw)));
            } catch (ParseException e) {
                days.add(raw);
            }
        }
        // E.g. two dates give "2 days have missing attendance (3 Mar, 4 Mar). Mark each one on the
        // calendar before calculating the payslip."
        missingMessage = count + (count == 1 ? " day has" : " days have") + " missing attendance (" + TextUtils.join(", ", days)
                + "). Mark " + (count == 1 ? "it" : "each one") + " on the calendar before calculating the payslip.";
        missing.setText(missingMessage);
        missing.setVisibility(View.VISIBLE);
    }

    /** The missing-days message, or null when there are none. */
    String missingMessage() {
        return missingMessage;
    }

    private static String rm(double amount) {
        // Formatted in the device locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(), "RM %.2f", amount);
    }
}
