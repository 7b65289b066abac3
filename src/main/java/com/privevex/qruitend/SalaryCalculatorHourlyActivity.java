/*
 * Collects an employee's name, position, pay period, hours worked and hourly rate, fills them from
 * launch intent extras and saved details, then posts them as a JSON payroll request and passes the
 * returned PDF and Excel values to PayrollExportHelper. Picking a range in the calendar dialog
 * sets parsedStart and parsedEnd and then requests the event's worked hours, which are written
 * into the hours field. The uid, guest and event ids parsed in onCreate feed the dialog, the hours
 * lookup, saving and the request body. It also holds a text share summary builder and a one-page
 * A4 PDF payslip renderer that work from a Payslip record, and the PDF is shared through a
 * FileProvider content URI.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields, so every listener and callback below reads the dates and
 * ids set during onCreate or by the range dialog.
 */
public class SalaryCalculatorHourlyActivity extends AppCompatActivity {

    /**
     * bindViews assigns hoursWorked from the view id workingDays and hourlyRate from the id
     * workingHours, so the layout ids do not match how the fields are used.
     */
    private TextInputEditText empName, empPosition, startDate, endDate, hoursWorked, hourlyRate;
    private TextView resultBasic, resultOT, resultAllowances, resultGross;
    private TextView resultEPF, resultSOCSO, resultTax, resultOtherDeduct, resultTotalDeduct, resultNet;
    private TextView labelEPF, summaryPeriod, summaryName;
    private CardView summaryCard;
    private Button shareBtn;

    /**
     * The listeners added by watch read this flag, and setSilently holds it true while it writes a
     * field so that writing does not run the recompute action.
     */
    private boolean suppressWatch = false;
    /**
     * Stays empty until buildShareText stores the finished summary here.
     */
    private String shareText     = "";
    private Payslip lastPayslip  = null;
    /**
     * Display format for the start field, the range text and the PDF "Generated" line; it uses the
     * device locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    // Format the API expects for startDate/endDate in the payroll request body.
    private final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Pay period bounds. The start can come from the intent (set to midnight) or from the dialog,
     * and the end comes only from the dialog; submitPayroll sends an empty string for a null
     * bound.
     */
    private Date parsedStart = null;
    private Date parsedEnd   = null;

    // Ids read from the launching intent: guest, signed-in user and event.
    private int guestUserId = 0;
    /**
     * A missing or non-numeric extra leaves 0, and saveDetails refuses to save and
     * fetchWorkingHours skips the API when the relevant id is 0 or less.
     */
    private int uid = 0;
    private int eventId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salary_calculator_hourly);
        ScreenHeader.bind(this, "Hourly rate", getIntent().getStringExtra("ev_name"));

        // Views must be bound before prefillFromIntent writes into them, and prefillFromIntent
        // must run before WorkTimeRounding and SavedPayroll get eventId and uid, or they would
        // receive 0.
        bindViews();
        prefillFromIntent();
        // fetchWorkingHours is handed over as a callback, so the hours can be requested again from
        // outside the range dialog.
        WorkTimeRounding.bind(this, eventId, this::fetchWorkingHours);

        startDate.setOnClickListener(v -> openRangeCalendar());

        // Loads details saved under the "hourly" key for this uid and event; the callback reads
        // the same keys that saveDetails writes: employee_name, position and hourly_rate.
        SavedPayroll.load(this, uid, eventId, "hourly", saved -> {
            SavedPayroll.fillTextOver(empName, getIntent().getStringExtra("ev_name"), saved, "employee_name");
            SavedPayroll.fillText(empPosition, saved, "position");
            SavedPayroll.fillNumber(hourlyRate, "", saved, "hourly_rate");
        });

        // Calculate validates and then submits; Save stores the name, position and rate for later
        // visits.
        findViewById(R.id.calculateBtn).setOnClickListener(v -> calculate());
        findViewById(R.id.saveBtn).setOnClickListener(v -> saveDetails());
    }

    // Prefill from the Intent extras
    private void prefillFromIntent() {
        Intent intent = getIntent();
        String name  = intent.getStringExtra("ev_name");
        String title = intent.getStringExtra("ev_title");
        String date  = intent.getStringExtra("ev_date");

        // Resolve guest/user/event ids from the intent for the dialog + API.
        guestUserId = parseIntSafe(intent.getStringExtra("guest_id"));
        uid         = parseIntSafe(intent.getStringExtra("uid"));
        eventId     = parseIntSafe(intent.getStringExtra("event_id"));
        // Writes the guest and event ids to logcat under the tag "notes>".
        Log.d("notes>", String.valueOf(guestUserId));
        Log.d("notes>", String.valueOf(eventId));

        // A missing or blank name leaves the field as laid out; otherwise the trimmed name is
        // shown.
        if (name != null && !name.trim().isEmpty()) {
            empName.setText(name.trim());
        }
        // A title that contains "@" is not used as the position.
        if (title != null && !title.trim().isEmpty() && !title.contains("@")) {
            empPosition.setText(title.trim());
        }
        // Employee's position looked up by uid.
        EmployeePosition.prefill(this, uid, empPosition);
        // A date string that matches none of DATE_PARSERS is ignored, and parsedStart stays null.
        if (date != null && !date.trim().isEmpty()) {
            Date d = tryParseDate(date.trim());
            if (d != null) {
                // A real date — use it as the start of the range, at midnight.
                startDate.setText(sdf.format(d));
                // Zeroing the time turns a value parsed with a time of day, such as 14:30:00, into
                // midnight, so comparing it with the range end compares whole days.
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);      c.set(Calendar.MILLISECOND, 0);
                parsedStart = c.getTime();
            }
        }
    }

    /**
     * Null, blank, non-numeric or out-of-int-range input gives 0; surrounding spaces are trimmed,
     * so " 42 " gives 42.
     */
    private static int parseIntSafe(String s) {
        if (s == null) return 0;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Formats are tried in this order and the first strict parse wins, so a slash date is read
     * day-first; MM/dd/yyyy is reached only when the second field exceeds 12, as in 12/25 followed
     * by a year, where 25 fails as a month.
     */
    private static final SimpleDateFormat[] DATE_PARSERS = {
            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
            new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()),
    };

    /**
     * setLenient(false) makes out-of-range fields such as month 13 throw instead of rolling into
     * the next year; parse(String) does not need to use the whole input, so trailing text after a
     * match is ignored.
     */
    private Date tryParseDate(String s) {
        for (SimpleDateFormat f : DATE_PARSERS) {
            try { f.setLenient(false); return f.parse(s); } catch (ParseException ignored) {}
        }
        return null;
    }

    /**
     * Only these six views are looked up here.
     */
    private void bindViews() {
        empName      = findViewById(R.id.empName);
        empPosition  = findViewById(R.id.empPosition);
        startDate    = findViewById(R.id.startDate);
        hoursWorked  = findViewById(R.id.workingDays);
        hourlyRate   = findViewById(R.id.workingHours);
        shareBtn     = findViewById(R.id.shareBtn);
    }

    // Range calendar for picking the pay period
    private void openRangeCalendar() {
        // The current bounds are passed as the starting selection, along with the three ids and a
        // null argument; confirming a range stores both ends, shows "start - end" in the start
        // field and asks for hours.
        RangeCalendarDialog.show(
                this,
                parsedStart, parsedEnd,
                uid, guestUserId, eventId,
                null,
                (start, end) -> {
                    parsedStart = start;
                    parsedEnd   = end;
                    startDate.setText(sdf.format(start) + " - " + sdf.format(end));
                    fetchWorkingHours();
                }
        );
    }

    //  WEB API
    private void fetchWorkingHours() {
        // No request is made until both bounds are set and the end is not before the start.
        if (parsedStart == null || parsedEnd == null || parsedEnd.before(parsedStart)) return;
        // Without a linked event the API is not called and the local day walk runs instead.
        if (eventId <= 0) {
            autoFillWorkingDays();                                 // event not linked → count days
            return;
        }
        // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale.
        String startIso = apiDateFormat.format(parsedStart);
        String endIso   = apiDateFormat.format(parsedEnd);
        PayrollApi.calculatePayrollHours(this, uid, startIso, endIso, eventId, new PayrollApi.Callback() {
            @Override public void onSuccess(double hours, double overtime) {
                // Only the total hours are written, into the hours worked field; the overtime value
                // from the API is not used here.
                hoursWorked.setText(PayrollApi.format(hours));
            }
            // Failure shows the message in a long toast and then falls back to the local day walk.
            @Override public void onError(String message) {
                Toast.makeText(SalaryCalculatorHourlyActivity.this, message, Toast.LENGTH_LONG).show();
                autoFillWorkingDays();                             // fall back to counting the days
            }
        });
    }


    private void autoFillWorkingDays() {
        // Uses the same guards as fetchWorkingHours, so either caller can call it without checking
        // first.
        if (parsedStart == null || parsedEnd == null) return;
        if (parsedEnd.before(parsedStart)) return;

        // Walk each day of the range; nothing is written back on the hourly screen
        Calendar iter = Calendar.getInstance();
        iter.setTime(parsedStart);
        // The loop includes both ends because it runs while the day is not after parsedEnd; a
        // Monday-to-Wednesday range visits three days.
        while (!iter.getTime().after(parsedEnd)) {
            iter.get(Calendar.DAY_OF_WEEK);
            iter.add(Calendar.DATE, 1);
        }
    }

    /** Read a number — empty or invalid → 0 */
    private double readAmount(TextInputEditText et) {
        // For example "12.5" gives 12.5, while "" or "abc" gives 0.0.
        String raw = et.getText().toString().trim();
        if (raw.isEmpty()) return 0.0;
        try { return Double.parseDouble(raw); } catch (NumberFormatException e) { return 0.0; }
    }

    /**
     * Scales by 100, rounds to a long and scales back: 10.456 becomes 1045.6, rounds to 1046, and
     * returns 10.46.
     */
    private double round2(double n) { return Math.round(n * 100.0) / 100.0; }

    /** Run the action after each text change unless suppressWatch is set. */
    private void watch(TextInputEditText et, Runnable autoCompute) {
        // The listener stays attached for the field's lifetime; only afterTextChanged acts, once
        // per edit.
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (!suppressWatch) autoCompute.run();
            }
        });
    }

    /** Set text on a field while suppressing its own TextWatcher. */
    private void setSilently(TextInputEditText et, String value) {
        // The flag is set before setText and cleared after it, so the watch listener, which runs
        // inside setText, sees it as true.
        suppressWatch = true;
        et.setText(value);
        // Moves the cursor to the end of the new value instead of leaving it at the start.
        et.setSelection(value.length());
        suppressWatch = false;
    }

    /**
     * Uses the device locale, so 3.5 gives "3.50" in a US locale and "3,50" where the decimal
     * separator is a comma.
     */
    private String formatNum(double n) {
        return String.format(Locale.getDefault(), "%.2f", n);
    }

    /**
     * Clearing both focus flags along with enabled stops the field from taking touch or keyboard
     * focus while it is disabled.
     */
    private void setFieldEnabled(TextInputEditText et, boolean enabled) {
        et.setEnabled(enabled);
        et.setFocusable(enabled);
        et.setFocusableInTouchMode(enabled);
    }


    // ════════════════════════════════════════════════════════════════════════
    //  CALCULATE
    //  Validates the required fields locally, then sends the payroll details
    //  to the backend.


    private void calculate() {
        // Checks run in order and stop at the first empty field, putting its prompt on that field;
        // the text is not trimmed, so a field holding only spaces passes.
        if (empName.getText().toString().isEmpty())      { empName.setError("Employee Name");   return; }
        if (empPosition.getText().toString().isEmpty())  { empPosition.setError("Position / Role"); return; }
        // The start field can hold a single date from the intent with parsedEnd still null, and
        // the request then carries an empty endDate.
        if (startDate.getText().toString().isEmpty())    { startDate.setError("Select Start Date"); return; }
        if (hoursWorked.getText().toString().isEmpty())  { hoursWorked.setError("Working Hours"); return; }
        if (hourlyRate.getText().toString().isEmpty())   { hourlyRate.setError("Hourly Rate"); return; }

        submitPayroll();
    }

    /**
     * Send the payroll with the fields captured on this screen and hand the
     * returned PDF and Excel files to PayrollExportHelper.
     *
     * It reuses the values already entered: start/end date, working hours
     * (hoursWorked field) and the hourly rate (hourlyRate field).
     *
     * "hourlyRate" is sourced from the Hourly Rate field, and "salaryType"
     * derives directly from this activity (always "hourly").
     */
    private void submitPayroll() {
        // Hourly flow → salary type is always "hourly".
        final String salaryType = "hourly";

        // Dates go out as yyyy-MM-dd, and the ids go out as ints.
        JSONObject body = new JSONObject();
        try {
            body.put("eventId",      eventId);
            body.put("uid",          uid);
            body.put("employeeName", empName.getText().toString());
            body.put("position",     empPosition.getText().toString());
            body.put("salaryType",   salaryType);
            body.put("startDate",    parsedStart != null ? apiDateFormat.format(parsedStart) : "");
            body.put("endDate",      parsedEnd   != null ? apiDateFormat.format(parsedEnd)   : "");
            // Hours and rate are sent as the raw field text, not as parsed numbers.
            body.put("workingHours", hoursWorked.getText().toString());
            body.put("hourlyRate",   hourlyRate.getText().toString());
        } catch (JSONException e) {
            Toast.makeText(this, "Failed to build payroll request", Toast.LENGTH_SHORT).show();
            return;
        }
        // Logs the full request body to logcat under the tag "body>>".
        Log.d("body>>", body.toString());
        // On success the pdf and excel strings from the response are passed to
        // PayrollExportHelper; on error the server message is shown in a long toast.
        AddPayrollApi.addPayroll(this, body, new AddPayrollApi.Callback() {
            @Override public void onSuccess(String message, String pdf, String excel) {
                PayrollExportHelper.handlePayrollFiles(SalaryCalculatorHourlyActivity.this, pdf, excel);
            }
            @Override public void onError(String msg) {
                Toast.makeText(SalaryCalculatorHourlyActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Save the typed details for this employee and event. */
    private void saveDetails() {
        // Both the employee and the event id must be positive, because they make up the key that
        // SavedPayroll.load reads in onCreate.
        if (uid <= 0 || eventId <= 0) {
            Toast.makeText(this, "Open the calculator from an employee to save their details",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Values are trimmed before saving, and the keys match those read back in onCreate.
        JSONObject details = new JSONObject();
        try {
            details.put("employee_name", empName.getText().toString().trim());
            details.put("position",      empPosition.getText().toString().trim());
            details.put("hourly_rate",   hourlyRate.getText().toString().trim());
        } catch (JSONException e) { throw new IllegalStateException(e); }
        SavedPayroll.save(this, uid, eventId, "hourly", details);
    }

    private String formatRm(double n) {
        // Uses the device locale and no grouping, unlike formatMoney.
        return String.format(Locale.getDefault(), "RM %.2f", n);
    }

    private String formatMoney(double n) {
        // Uses Locale.US with grouping, so 1234.5 gives "RM 1,234.50".
        return String.format(Locale.US, "RM %,.2f", n);
    }

    /** Holds one allowance row for the summary. */
    private static class Allowance {
        final String name; final double amount;
        Allowance(String name, double amount) { this.name = name; this.amount = amount; }
    }

    /** Builds the share message from everything on the payslip. */
    private void buildShareText(boolean partTimer, String employee, String position,
                                String start, String end, int workingDays, double hrsPerDay,
                                double hourly, double basicPay,
                                double otHours, double otRate, double otPay,
                                List<Allowance> allowances,
                                double totalAllow, double grossPay,
                                double epfPct, double epfAmt, double socso, double tax,
                                double otherDeduct, double totalDeduct, double netPay) {
        // The summary is built as fixed-width lines for monospace-style chat sharing; each
        // optional block is left out when its value is zero or empty.
        StringBuilder sb = new StringBuilder();
        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n");
        sb.append("       💼  SALARY SUMMARY\n");
        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n");

        // Name and position lines are skipped when empty, and the date line needs both ends.
        if (!employee.isEmpty()) sb.append("👤  ").append(employee).append("\n");
        if (!position.isEmpty()) sb.append("📌  ").append(position).append("\n");
        if (!start.isEmpty() && !end.isEmpty())
            sb.append("📅  ").append(start).append("  –  ").append(end).append("\n");
        // Only exactly 1 gives "day"; 0 or more than one gives "days".
        sb.append("🗓️   ").append(workingDays).append(" day")
                .append(workingDays == 1 ? "" : "s");
        // Hours per day are cast to int, so 7.5 prints as "7 hrs/day".
        if (hrsPerDay > 0) sb.append("  ·  ").append((int) hrsPerDay).append(" hrs/day");
        sb.append("\n\n");

        sb.append("──── 💰 EARNINGS ─────────────\n\n");
        sb.append(String.format(Locale.US, "  🔹 Basic Salary       %s\n", formatMoney(basicPay)));
        // The part-timer total is cast after multiplying: 5 days × 7.5 hours gives 37.5 and prints
        // as 37.
        if (partTimer) {
            int totalHrs = (int) (workingDays * hrsPerDay);
            sb.append(String.format(Locale.US, "     Part timer · %d hrs × RM %,.2f/hr\n", totalHrs, hourly));
        } else {
            sb.append(String.format(Locale.US, "     Monthly · Hourly RM %,.2f\n", hourly));
        }
        // The overtime block appears only for positive overtime hours; the "1.5×" text is fixed,
        // and the rate shown is whatever otRate was passed.
        if (otHours > 0) {
            sb.append("\n");
            sb.append(String.format(Locale.US, "  🔹 Overtime Pay       %s\n", formatMoney(otPay)));
            sb.append(String.format(Locale.US, "     %.1f hrs × RM %,.2f/hr (1.5×)\n", otHours, otRate));
        }
        // %-12s left-pads each allowance name to 12 characters so the amounts line up.
        if (totalAllow > 0) {
            sb.append("\n");
            sb.append(String.format(Locale.US, "  🔹 Allowances         %s\n", formatMoney(totalAllow)));
            for (Allowance a : allowances) {
                sb.append(String.format(Locale.US, "     ➕ %-12s RM %,.2f\n", a.name, a.amount));
            }
        }
        sb.append("\n──────────────────────────────\n");
        sb.append(String.format(Locale.US, "  📊 GROSS PAY          %s\n", formatMoney(grossPay)));
        sb.append("──────────────────────────────\n\n");

        sb.append("──── 📋 DEDUCTIONS ───────────\n\n");
        // Each deduction prints only when positive, and %.0f prints a percentage of 11.0 as "11%";
        // "(No deductions)" appears only when the total is exactly 0.
        if (epfAmt   > 0) sb.append(String.format(Locale.US, "  🔻 EPF (%.0f%%)          - %s\n", epfPct, formatMoney(epfAmt)));
        if (socso    > 0) sb.append(String.format(Locale.US, "  🔻 SOCSO              - %s\n",         formatMoney(socso)));
        if (tax      > 0) sb.append(String.format(Locale.US, "  🔻 Income Tax         - %s\n",         formatMoney(tax)));
        if (otherDeduct > 0) sb.append(String.format(Locale.US, "  🔻 Other Deductions   - %s\n",     formatMoney(otherDeduct)));
        if (totalDeduct == 0) sb.append("  (No deductions)\n");

        // The text is stored in shareText instead of being returned.
        shareText = sb
                .append("\n──────────────────────────────\n")
                .append(String.format(Locale.US, "  ❌ TOTAL DEDUCTIONS   - %s\n", formatMoney(totalDeduct)))
                .append("──────────────────────────────\n\n")
                .append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                .append(String.format(Locale.US, "  ✅ NET PAY            %s\n", formatMoney(netPay)))
                .append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n")
                .append("📲 Generated by QRuiTend")
                .toString();
    }

    /**
     * Plain record read by drawPayslip; hours is shown as hours per day, and days × hours gives
     * the part-timer total.
     */
    private static class Payslip {
        String name, pos, startStr, endStr;
        double hours, hourly, basicPay, otHours, otRate, otPay;
        double epfPct, epfAmt, socso, tax, otherD, totalDeduct, grossPay, netPay;
        double totalAllow;
        List<Allowance> allowances;
        int days;
        boolean partTimer;
    }

    // ── PDF generation ────────────────────────────────────────────────────────

    private void exportPdf() {
        // A payslip record must exist before a PDF can be made.
        if (lastPayslip == null) {
            Toast.makeText(this, "Please calculate first", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            File file = generatePayslipPdf(lastPayslip);
            // The authority must match a FileProvider declared in the app manifest with the cache
            // payslips path; getUriForFile throws otherwise.
            Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", file);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, "Salary Slip");
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Export / Share Payslip (PDF)"));
        } catch (IOException e) {
            Toast.makeText(this, "Failed to generate PDF", Toast.LENGTH_SHORT).show();
        }
    }

    private File generatePayslipPdf(Payslip p) throws IOException {
        // Builds a single page, numbered 1, in PDF points.
        PdfDocument doc = new PdfDocument();
        // A4: 595 x 842 pt
        PdfDocument.PageInfo info =
                new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = doc.startPage(info);
        // Drawing has to finish before finishPage, because the canvas is only valid while the page
        // is open.
        drawPayslip(page.getCanvas(), p);
        doc.finishPage(page);

        File dir = new File(getCacheDir(), "payslips");
        if (!dir.exists()) dir.mkdirs();
        // Runs of characters other than ASCII letters and digits collapse to one underscore, so
        // "a.b  c" becomes "a_b_c"; a null or empty name gives "Payslip".
        String safe = (p.name == null || p.name.isEmpty())
                ? "Payslip" : p.name.replaceAll("[^a-zA-Z0-9]+", "_");
        // The millisecond timestamp suffix keeps files from separate exports apart in the cache
        // folder.
        File out = new File(dir, safe + "_" + System.currentTimeMillis() + ".pdf");
        // try-with-resources closes the stream, and finally closes the document even when the
        // write fails.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            doc.writeTo(fos);
        } finally {
            doc.close();
        }
        return out;
    }

    /**
     * y is a text baseline in points that grows downward; every row helper draws at y and returns
     * the next baseline, so rows stack in call order.
     */
    private void drawPayslip(Canvas c, Payslip p) {
        int brand     = ContextCompat.getColor(this, R.color.colorPrimary);
        int brandDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        int textDark  = Color.parseColor("#222222");
        int textGray  = Color.parseColor("#777777");
        int minus     = Color.parseColor("#C62828");
        int line      = Color.parseColor("#DDDDDD");

        // 40-point margins on the 595-point page width: 595 − 40 = 555.
        float left = 40, right = 555;

        // Header band
        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setColor(brand);
        // Full-width colored header band 90 points tall, with the title on the left and the slip
        // label and generation date right-aligned.
        c.drawRect(0, 0, 595, 90, band);
        c.drawText("QRuiTend", left, 54, paint(Color.WHITE, 24, true));
        Paint sub = paint(Color.WHITE, 16, true);
        sub.setTextAlign(Paint.Align.RIGHT);
        c.drawText("SALARY SLIP", right, 44, sub);
        Paint date = paint(Color.WHITE, 10, false);
        date.setTextAlign(Paint.Align.RIGHT);
        c.drawText("Generated: " + sdf.format(new Date()), right, 64, date);

        // Body content starts 40 points below the header band.
        float y = 130;
        y = section(c, "EMPLOYEE DETAILS", left, right, y, brandDark, line);
        y = drawLR(c, "Employee Name", isEmpty(p.name) ? "-" : p.name, left, right, y, textGray, textDark, 11, false, 20);
        y = drawLR(c, "Position / Role", isEmpty(p.pos) ? "-" : p.pos, left, right, y, textGray, textDark, 11, false, 20);
        y = drawLR(c, "Pay Period",
                (isEmpty(p.startStr) || isEmpty(p.endStr)) ? "-" : p.startStr + "  to  " + p.endStr,
                left, right, y, textGray, textDark, 11, false, 20);
        // "1 day" only when days equals exactly 1.
        y = drawLR(c, "Working Days", p.days + (p.days == 1 ? " day" : " days"), left, right, y, textGray, textDark, 11, false, 20);
        y = drawLR(c, "Hours / Day", p.hours > 0 ? trimNum(p.hours) : "-", left, right, y, textGray, textDark, 11, false, 20);
        y = drawLR(c, "Hourly Rate", formatMoney(p.hourly), left, right, y, textGray, textDark, 11, false, 20);

        y += 12;
        y = section(c, "EARNINGS", left, right, y, brandDark, line);
        y = drawLR(c, p.partTimer ? "Basic Salary (Part timer)" : "Basic Salary (Monthly)",
                formatMoney(p.basicPay), left, right, y, textDark, textDark, 11, false, 18);
        // The part-timer line shows days × hours via trimNum, so 5 × 7.5 prints "37.5 hrs";
        // otherwise it shows the hourly rate on a monthly basis.
        String calc = p.partTimer
                ? trimNum(p.days * p.hours) + " hrs x " + formatMoney(p.hourly) + "/hr"
                : "Monthly basis (Hourly rate " + formatMoney(p.hourly) + ")";
        y = subline(c, calc, left, y, textGray);
        if (p.otHours > 0) {
            y = drawLR(c, "Overtime Pay", formatMoney(p.otPay), left, right, y, textDark, textDark, 11, false, 18);
            y = subline(c, trimNum(p.otHours) + " hrs x " + formatMoney(p.otRate) + "/hr (1.5x)", left, y, textGray);
        }
        // Each allowance gets its own row, listed before the gross line.
        for (Allowance a : p.allowances) {
            y = drawLR(c, "Allowance - " + a.name, formatMoney(a.amount), left, right, y, textDark, textDark, 11, false, 20);
        }
        y += 6;
        c.drawLine(left, y, right, y, linePaint(line));  // line above gross pay
        y += 20;
        y = drawLR(c, "GROSS PAY", formatMoney(p.grossPay), left, right, y, brandDark, brandDark, 13, true, 24);

        y += 10;
        y = section(c, "DEDUCTIONS", left, right, y, brandDark, line);
        // Tracks whether any deduction row was drawn, so that "No deductions" with RM 0.00 appears
        // only when none was.
        boolean anyDeduct = false;
        if (p.epfAmt > 0) { y = drawLR(c, "EPF (" + trimNum(p.epfPct) + "%)", "- " + formatMoney(p.epfAmt), left, right, y, textDark, minus, 11, false, 20); anyDeduct = true; }
        if (p.socso > 0)  { y = drawLR(c, "SOCSO", "- " + formatMoney(p.socso), left, right, y, textDark, minus, 11, false, 20); anyDeduct = true; }
        if (p.tax > 0)    { y = drawLR(c, "Income Tax", "- " + formatMoney(p.tax), left, right, y, textDark, minus, 11, false, 20); anyDeduct = true; }
        if (p.otherD > 0) { y = drawLR(c, "Other Deductions", "- " + formatMoney(p.otherD), left, right, y, textDark, minus, 11, false, 20); anyDeduct = true; }
        if (!anyDeduct)   { y = drawLR(c, "No deductions", formatMoney(0), left, right, y, textGray, textGray, 11, false, 20); }
        y += 6;
        c.drawLine(left, y, right, y, linePaint(line));
        y += 20;
        y = drawLR(c, "TOTAL DEDUCTIONS", "- " + formatMoney(p.totalDeduct), left, right, y, minus, minus, 13, true, 24);

        // Net pay sits in a 54-point light box, with the label at the left and the amount
        // right-aligned 16 points inside each edge.
        y += 16;
        Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        box.setColor(Color.parseColor("#E8F0FE"));
        c.drawRect(left, y, right, y + 54, box);
        Paint netLabel = paint(brandDark, 16, true);
        c.drawText("NET PAY", left + 16, y + 34, netLabel);
        Paint netVal = paint(brandDark, 22, true);
        netVal.setTextAlign(Paint.Align.RIGHT);
        c.drawText(formatMoney(p.netPay), right - 16, y + 35, netVal);

        Paint footer = paint(textGray, 9, false);
        footer.setTextAlign(Paint.Align.CENTER);
        // Footer lines are centered at 297.5, half the page width, at fixed baselines near the
        // bottom of the page.
        c.drawText("This is a computer-generated payslip and does not require a signature.", 297.5f, 805, footer);
        c.drawText("Generated by QRuiTend", 297.5f, 820, footer);
    }

    /**
     * A new anti-aliased Paint is built on each call, so changes to its alignment never leak into
     * other text.
     */
    private Paint paint(int color, float size, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.DEFAULT);
        return p;
    }

    private Paint linePaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeWidth(1f);
        return p;
    }

    /** Section heading: bold brand text + thin underline. Returns next y. */
    private float section(Canvas c, String title, float left, float right, float y, int brandDark, int line) {
        c.drawText(title, left, y, paint(brandDark, 12, true));
        c.drawLine(left, y + 7, right, y + 7, linePaint(line));
        return y + 28;
    }

    /**
     * Draws the label left-aligned at left and the value right-aligned ending at right on the same
     * baseline, then advances by advance points.
     */
    private float drawLR(Canvas c, String label, String value,
                         float left, float right, float y,
                         int labelColor, int valueColor,
                         float size, boolean bold, float advance) {
        Paint l = paint(labelColor, size, bold);
        c.drawText(label, left, y, l);
        Paint v = paint(valueColor, size, bold);
        v.setTextAlign(Paint.Align.RIGHT);
        c.drawText(value, right, y, v);
        return y + advance;
    }

    /**
     * Indents the note 12 points in 9-point text and returns a baseline 17 points lower.
     */
    private float subline(Canvas c, String text, float left, float y, int color) {
        c.drawText(text, left + 12, y, paint(color, 9, false));
        return y + 17;
    }

    private boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    /**
     * Whole numbers print without decimals, so 8.0 gives "8"; others get one decimal place, so
     * 7.46 gives "7.5".
     */
    private String trimNum(double n) {
        return n == Math.floor(n) ? String.valueOf((int) n) : String.format(Locale.US, "%.1f", n);
    }

    /**
     * Up navigation behaves like the back button, and returning true marks it handled.
     */
    @Override
    public boolean onSupportNavigateUp() { onBackPressed(); return true; }
}
