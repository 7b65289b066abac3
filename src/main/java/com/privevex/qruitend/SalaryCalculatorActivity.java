/*
 * Turns one employee's pay inputs into a payslip. Text watchers keep the derived hourly rate, OT
 * rate, paid-per-day and leave summary in step as the user types, and setSilently stops those
 * updates from firing further watchers. Picking a date range needs the basic, days and hours
 * filled first; PayrollApi then fills total working days, OT hours, short hours and the leave
 * summary. calculate() reads those fields, fills the summary card and keeps the result in
 * lastPayslip before sending it to AddPayrollApi. The share button draws lastPayslip to a one-page
 * PDF, and SavedPayroll loads and saves the form as per-employee defaults.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen instance holds all form state in the fields below; nothing here is static except the
 * shared date parsers.
 */
public class SalaryCalculatorActivity extends AppCompatActivity {

    // ── Allowance row model ───────────────────────────────────────────────────
    private static class Allowance {
        /**
         * Built only in calculate(), where a blank name becomes "Allowance" and the amount is
         * already rounded to 2dp and never exactly zero.
         */
        final String name;
        final double amount;
        Allowance(String n, double a) { name = n; amount = a; }
    }

    // ── Payslip data model — no string parsing needed ─────────────────────────
    private static class Payslip {
        /**
         * Snapshot of one calculate() run that the PDF is drawn from, so later edits to the form
         * don't reach an exported slip until Calculate runs again.
         */
        boolean partTimer;
        String name, pos, startStr, endStr;
        double days, hours;
        double basicPay, hourly;
        double otHours, otRate, otPay;
        double totalAllow, grossPay;
        double epfPct, epfAmt, socso, tax, otherD;
        double shortHours, shortDeduct;
        double totalDeduct, netPay;
        List<Allowance> allowances;
    }

    // ── Views ─────────────────────────────────────────────────────────────────
    private TextInputEditText empName, empPosition, startDate, endDate, workingDays, workingHours,
        monthlySalary, hourlyRate, paidPerWorkingDays, totalWorkingDays, otHours, otRate,
        epfPct, socso, incomeTax, deductOther, shortHours;
    /**
     * Its helper text lists the short days that showShortHours receives from the payroll API.
     */
    private TextInputLayout shortHoursLayout;
    /**
     * Created in bindViews; gets the API details in fetchWorkingDays and is refreshed whenever
     * salary or working days change.
     */
    private LeaveSummary leaveSummary;
    private CheckBox partTimerCheck;
    private LinearLayout allowanceContainer;
    private LinearLayout deductionContainer;

    // ── Summary / breakdown views ─────────────────────────────────────────────
    private CardView summaryCard;
    private TextView summaryName, summaryPeriod;
    private TextView resultBasic, resultOT, resultAllowances, resultGross;
    private TextView labelEPF, resultEPF, resultSOCSO, resultTax, resultOtherDeduct, resultTotalDeduct, resultNet;
    private Button shareBtn;

    /**
     * Each list mirrors the rows added to its container; a row's remove button takes it out of
     * both, so sums and saved items never see removed rows.
     */
    private final List<View> allowanceRows = new ArrayList<>();
    private final List<View> deductionRows = new ArrayList<>(); // typed extra deductions
    /**
     * Read by every watch() listener at fire time; true only for the span of one setSilently call.
     */
    private boolean suppressWatch = false;
    /**
     * Rebuilt by buildShareText on every successful calculate().
     */
    private String shareText      = "";
    /**
     * Stays null until calculate() gets past its validation; exportPdf refuses to run while it is
     * null.
     */
    private Payslip lastPayslip   = null; // stores last calculation for PDF export

    /**
     * Display format for the date fields, the summary period and the PDF's generated date.
     */
    private final SimpleDateFormat sdf =
            new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Locale.US keeps the dates sent to the API in ASCII digits whatever the device locale is.
     */
    private final SimpleDateFormat apiDateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Set together by the range calendar; prefillFromIntent may set only the start, leaving the
     * end null until a range is picked.
     */
    private Date parsedStart = null, parsedEnd = null;

    /** Ids passed in by the intent extras "guest_id", "uid" and "event_id". */
    private int guestUserId = 0, uid = 0, eventId = 0;
    /** Date formats tried, in order, on the incoming event date. */
    private static final SimpleDateFormat[] DATE_PARSERS = {
        new SimpleDateFormat("dd/MM/yyyy",           Locale.getDefault()),
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",  Locale.getDefault()),
        new SimpleDateFormat("yyyy-MM-dd",           Locale.getDefault()),
        new SimpleDateFormat("MM/dd/yyyy",           Locale.getDefault())
    };

    /**
     * bindViews must run before prefillFromIntent, which writes into the fields, and both before
     * WorkTimeRounding.bind, which needs the eventId the prefill parses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salary_calculator);

        ScreenHeader.bind(this, "Monthly salary",
                getIntent().getStringExtra("ev_name"));
        bindViews();
        prefillFromIntent();
        // The callback refetches the working days with the current hours/day, which only reaches
        // the API once a full range is picked.
        WorkTimeRounding.bind(this, eventId, () ->
                fetchWorkingDays(workingHours.getText().toString()));

        // Default Hrs/Day to 8 and zero out deduction amounts (user fills them manually)
        workingHours.setText("8");
        // No watcher is attached yet, so these defaults trigger no rate refresh;
        // recomputePaidPerDay and applyPartTimerMode below set the first derived values
        // explicitly.
        epfPct.setText("0");
        socso.setText("0");
        incomeTax.setText("0");
        deductOther.setText("0");

        // Tapping the date field opens the custom calendar to pick start & end together
        startDate.setOnClickListener(v -> openRangeCalendar());

        // Clear the red error once the user fills a required field
        watch(monthlySalary, () -> clearError(monthlySalary));
        // Each watch() call adds its own listener, so a field can carry several; they run in the
        // order they were added.
        watch(workingHours,  () -> clearError(workingHours));
        watch(workingDays,   () -> clearError(workingDays));

        // The new row's name field takes focus so the user can type straight away.
        findViewById(R.id.addAllowanceBtn).setOnClickListener(v -> addAllowanceRow());

        // Deductions use the same name + amount rows as the allowances.
        findViewById(R.id.addDeductionBtn).setOnClickListener(v ->
                newItemRow(deductionContainer, deductionRows).findViewById(R.id.allowanceName)
                        .requestFocus());

        // ── Refresh rates when Monthly Salary / Working Days change ──
        watch(monthlySalary, this::recomputeRates);
        // Salary or working-day edits refresh the hourly rate first, which in turn refreshes the
        // OT rate.
        watch(workingDays, this::recomputeRates);

        // ── Refresh rates when the Hourly Rate changes ─────────
        watch(hourlyRate, this::recomputeOtFromHourly);

        // ── Recompute Paid Per Working Days whenever Monthly Salary or Working Days change ──
        watch(monthlySalary, this::recomputePaidPerDay);
        // Leave pay depends on the same salary and day count, so the breakdown is redrawn on
        // either change.
        watch(monthlySalary, this::refreshLeaveSummary);
        watch(workingDays,   this::refreshLeaveSummary);

        watch(workingDays, this::recomputePaidPerDay);
        // The watchers only fire on edits, so the read-only field is seeded once here.
        recomputePaidPerDay(); // initial state

        // ── Auto-populate grand total and OT when Hrs/Day changes ────
        watch(workingHours, () -> fetchWorkingDays(workingHours.getText().toString()));
        // Registered after prefillFromIntent, so a checkbox ticked by the intent fires nothing;
        // the explicit call below applies that mode.
        partTimerCheck.setOnCheckedChangeListener((b, checked) -> applyPartTimerMode());
        applyPartTimerMode(); // initial state

        // Runs after every watcher is in place; applySavedPayroll receives the stored details for
        // this uid and event under the "monthly" type.
        SavedPayroll.load(this, uid, eventId, "monthly", this::applySavedPayroll);

        // A missing-attendance report from the leave summary blocks Calculate and offers the
        // calendar instead.
        findViewById(R.id.calculateBtn).setOnClickListener(v -> { if (!blockedByMissingDays()) calculate(); });
        findViewById(R.id.saveBtn).setOnClickListener(v -> saveDetails());
        // Shares the PDF of the last calculation, not shareText.
        shareBtn.setOnClickListener(v -> exportPdf());
    }

    /**
     * Reads the screen's intent extras into the form fields and ids; every extra is optional.
     */
    private void prefillFromIntent() {
        Intent i = getIntent();
        String evName     = i.getStringExtra("ev_name");
        String evTitle    = i.getStringExtra("ev_title");
        String evDate     = i.getStringExtra("ev_date");
        boolean isHourly  = i.getBooleanExtra("start_hourly_mode", false);
        // The checkbox listener isn't attached yet, so onCreate applies the mode afterwards.
        if (isHourly) partTimerCheck.setChecked(true);

        // Missing, blank or non-numeric ids become 0, which makes fetchWorkingDays fall back
        // locally and saveDetails refuse to save.
        guestUserId = parseIntSafe(i.getStringExtra("guest_id"));
        uid         = parseIntSafe(i.getStringExtra("uid"));
        eventId     = parseIntSafe(i.getStringExtra("event_id"));

        if (evName != null && !evName.trim().isEmpty())
            empName.setText(evName.trim());
        if (evTitle != null && !evTitle.trim().isEmpty()
                && !evTitle.contains("@")) // never start with an email
            empPosition.setText(evTitle.trim());

        // Prefill the employee's position
        EmployeePosition.prefill(this, uid, empPosition);

        // Only the start is prefilled; parsedEnd stays null, so no working days are fetched until
        // a full range is picked.
        if (evDate != null && !evDate.trim().isEmpty()) {
            Date parsed = tryParseDate(evDate.trim());
            if (parsed != null) {
                startDate.setText(sdf.format(parsed));
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsed);
                // Time of day is cleared so the start is midnight, matching a date-only pick.
                cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);      cal.set(Calendar.MILLISECOND, 0);
                parsedStart = cal.getTime();
            }
        }
    }

    /**
     * "12 " gives 12; null, "" and "x" all give 0.
     */
    private static int parseIntSafe(String s) {
        if (s == null) return 0;
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * The first format that parses wins, so day-first strings beat month-first ones when both
     * could match. A string with a time matches the second format and a date-only ISO string falls
     * through to the third. SimpleDateFormat.parse(String) accepts a matching prefix and ignores
     * any text after it. Returns null when none match.
     */
    private Date tryParseDate(String raw) {
        for (SimpleDateFormat fmt : DATE_PARSERS) {
            try {
                fmt.setLenient(false);
                return fmt.parse(raw);
            } catch (ParseException ignored) {}
        }
        return null;
    }

    /**
     * Looks up every view once; must run before any method here reads a field.
     */
    private void bindViews() {
        empName        = findViewById(R.id.empName);
        empPosition    = findViewById(R.id.empPosition);
        startDate      = findViewById(R.id.startDate);
        endDate        = findViewById(R.id.endDate);
        workingDays    = findViewById(R.id.workingDays);
        workingHours   = findViewById(R.id.workingHours);
        monthlySalary  = findViewById(R.id.monthlySalary);
        hourlyRate     = findViewById(R.id.hourlyRate);
        paidPerWorkingDays = findViewById(R.id.paidPerWorkingDays);
        paidPerWorkingDays.setKeyListener(null); // read-only, auto-filled from monthlySalary ÷ workingDays
        totalWorkingDays = findViewById(R.id.totalWorkingDays);
        totalWorkingDays.setKeyListener(null); // Auto-populated from API
        partTimerCheck = findViewById(R.id.partTimerCheck);
        otHours        = findViewById(R.id.otHours);
        otRate         = findViewById(R.id.otRate);
        allowanceContainer = findViewById(R.id.allowanceContainer);
        deductionContainer = findViewById(R.id.deductionContainer);
        epfPct         = findViewById(R.id.epfPct);
        socso          = findViewById(R.id.socso);
        incomeTax      = findViewById(R.id.incomeTax);
        deductOther    = findViewById(R.id.deductOther);
        shortHours      = findViewById(R.id.shortHours);
        shortHoursLayout = findViewById(R.id.shortHoursLayout);

        // Constructed here with the activity, after the form views are bound.
        leaveSummary = new LeaveSummary(this);

        summaryCard       = findViewById(R.id.summaryCard);
        summaryName       = findViewById(R.id.summaryName);
        summaryPeriod     = findViewById(R.id.summaryPeriod);
        resultBasic       = findViewById(R.id.resultBasic);
        resultOT          = findViewById(R.id.resultOT);
        resultAllowances  = findViewById(R.id.resultAllowances);
        resultGross       = findViewById(R.id.resultGross);
        labelEPF          = findViewById(R.id.labelEPF);
        resultEPF         = findViewById(R.id.resultEPF);
        resultSOCSO       = findViewById(R.id.resultSOCSO);
        resultTax         = findViewById(R.id.resultTax);
        resultOtherDeduct = findViewById(R.id.resultOtherDeduct);
        resultTotalDeduct = findViewById(R.id.resultTotalDeduct);
        resultNet         = findViewById(R.id.resultNet);
        shareBtn          = findViewById(R.id.shareBtn);
    }

    /**
     * When the leave summary reports missing attendance, shows it in a dialog
     * (with a shortcut to the calendar) and returns true.
     */
    private boolean blockedByMissingDays() {
        // null means the leave summary found nothing missing, so Calculate may proceed.
        String missing = leaveSummary.missingMessage();
        if (missing == null) return false;
        Dialogs.builder(this)
                .setTitle("Missing attendance")
                .setMessage(missing)
                .setPositiveButton("Open calendar", (d, w) -> openRangeCalendar())
                .setNegativeButton("Close", null)
                .show();
        return true;
    }

    /**
     * Open the range calendar once the fields it depends on are filled; the
     * picked range fills the date fields and refetches the working days.
     */
    private void openRangeCalendar() {
        // Shows the field errors and stops here when a required input is missing.
        if (!readyForCalendar()) return;
        // The start field shows the whole range while the end field shows only the end date; the
        // range is then sent off to refetch working days and OT.
        RangeCalendarDialog.show(this, parsedStart, parsedEnd, uid, guestUserId, eventId,
                workingHours.getText().toString(), (s, e) -> {
            parsedStart = s;
            parsedEnd   = e;
            startDate.setText(sdf.format(s) + " - " + sdf.format(e));
            endDate.setText(sdf.format(e));
            fetchWorkingDays(workingHours.getText().toString());
        });
    }

    /**
     * True once the monthly basic, working days and hours/day are filled —
     * otherwise the empty ones read "Enter the …" and focus lands on the first.
     * Part timers pay by the hour, so the monthly basic isn't needed for them.
     */
    private boolean readyForCalendar() {
        // Checks every field in one pass so all missing ones get an error at once, while focus
        // goes to the first in form order.
        View firstMissing = null;

        // opt() reads blank or non-numeric text as 0, so "abc" counts as missing too.
        if (!partTimerCheck.isChecked() && opt(monthlySalary) <= 0) {
            fieldLayout(monthlySalary).setError("Enter the monthly basic");
            firstMissing = monthlySalary;
        }
        if (opt(workingDays) <= 0) {
            fieldLayout(workingDays).setError("Enter the working days");
            if (firstMissing == null) firstMissing = workingDays;
        }
        if (opt(workingHours) <= 0) {
            fieldLayout(workingHours).setError("Enter hours / day");
            if (firstMissing == null) firstMissing = workingHours;
        }

        if (firstMissing == null) return true;
        firstMissing.requestFocus();
        Toast.makeText(this, "Enter the monthly basic, working days and hours / day before picking the dates",
                Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Disabling the error as well as clearing it removes the space the layout keeps for error
     * text.
     */
    private static void clearError(TextInputEditText field) {
        TextInputLayout layout = fieldLayout(field);
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    /**
     * Walks up the view tree because the edit text sits inside a nested frame, not directly in its
     * TextInputLayout. Every field passed here must have a TextInputLayout ancestor; the loop has
     * no other stop.
     */
    private static TextInputLayout fieldLayout(TextInputEditText field) {
        View parent = (View) field.getParent();
        while (!(parent instanceof TextInputLayout))
            parent = (View) parent.getParent();
        return (TextInputLayout) parent;
    }

    // ── API: Calculate Working Days & OT ──────────────────────────────────────
    private void fetchWorkingDays(String workingHoursStr) {
        // Silently does nothing without a full, forward range; the same check guards the local
        // fallback.
        if (parsedStart == null || parsedEnd == null || parsedEnd.before(parsedStart)) return;
        // With no event there is nothing to ask the API for, so the range is handled locally.
        if (eventId <= 0) {
            autoFillWorkingDays();
            return;
        }

        String startStr = apiDateFormat.format(parsedStart);
        String endStr   = apiDateFormat.format(parsedEnd);

        // onSuccess fills the read-only total working days that calculate() needs, plus the OT
        // hours; onDetails fills short hours and the leave breakdown; onError shows the message
        // and falls back locally.
        PayrollApi.calculatePayroll(this, uid, startStr, endStr, eventId, workingHoursStr,
            new PayrollApi.Callback() {
                @Override
                public void onSuccess(double totalWorkingDays, double overtimeHours) {
                    // calculate() takes the period's day count from this field, so it stays blank
                    // until a fetch succeeds.
                    SalaryCalculatorActivity.this.totalWorkingDays.setText(PayrollApi.format(totalWorkingDays));
                    SalaryCalculatorActivity.this.otHours.setText(PayrollApi.format(overtimeHours));
                }

                @Override
                public void onDetails(JSONObject data) {
                    showShortHours(data.optDouble("short_hours", 0),
                                   data.optJSONArray("short_days"));
                    // The leave summary is given the current salary, working days and hours/day so
                    // it can price the leave days.
                    leaveSummary.show(data, opt(monthlySalary), opt(workingDays), opt(workingHours));
                }

                @Override
                public void onError(String message) {
                    Toast.makeText(SalaryCalculatorActivity.this, message, Toast.LENGTH_LONG).show();
                    // Fall back to auto-fill if API fails
                    autoFillWorkingDays();
                }
            }
        );
    }

    /** Shows the period's short hours and lists the short days in the field's helper text. */
    private void showShortHours(double hours, JSONArray shortDays) {
        // The field feeds shortHoursDeduction() in calculate().
        shortHours.setText(PayrollApi.format(hours));

        // A missing array counts as zero short days.
        int n = shortDays == null ? 0 : shortDays.length();
        if (n == 0) { shortHoursLayout.setHelperText("No short days in this period."); return; }

        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat dispFmt = new SimpleDateFormat("d MMM", Locale.getDefault());

        List<String> dates = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject day = shortDays.optJSONObject(i);
            if (day == null) continue;
            String date = day.optString("date");
            // A date that isn't yyyy-MM-dd is shown as received rather than dropped.
            try { date = dispFmt.format(isoFmt.parse(date)); } catch (ParseException ignored) {}
            dates.add(date + " (" + PayrollApi.format(day.optDouble("hours")) + " h)");
        }
        // n is the array length, so the singular wording applies only to a one-entry array.
        shortHoursLayout.setHelperText(n + (n == 1 ? " short day: " : " short days: ")
                + TextUtils.join(", ", dates) + ". Deducted at the payslip's hourly rate.");
    }

    /**
     * Short hours × the hourly rate taken from the monthly salary
     * (salary ÷ working days ÷ hours per day).
     */
    private double shortHoursDeduction(double short_hours, double hoursPerDay) {
        // Uses the monthly salary rather than the hourly field, so part-timers, whose salary is
        // cleared, always get 0 here.
        double salary = opt(monthlySalary);
        // Any missing or non-positive input gives 0 instead of dividing by zero.
        if (short_hours <= 0 || hoursPerDay <= 0 || salary <= 0 || opt(workingDays) <= 0) return 0;

        // Salary 2600, 26 working days and 8 h/day give 12.50 per hour; 3 short hours deduct
        // 37.50.
        return round2(short_hours * salary / opt(workingDays) / hoursPerDay);
    }

    /** Refreshes the leave breakdown with the current salary, working days and hours/day. */
    private void refreshLeaveSummary() {
        leaveSummary.refresh(opt(monthlySalary), opt(workingDays), opt(workingHours));
    }

    /** Fallback when the API isn't used or fails; walks the picked range without filling any field. */
    private void autoFillWorkingDays() {
        if (parsedStart == null || parsedEnd == null || parsedEnd.before(parsedStart)) return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(parsedStart);
        while (!cal.getTime().after(parsedEnd)) {
            cal.get(Calendar.DAY_OF_WEEK);
            cal.add(Calendar.DATE, 1);
        }
    }

    // ── Allowances ────────────────────────────────────────────────────────────
    private void addAllowanceRow() {
        // Focuses the new row's name field.
        View row = newAllowanceRow();
        row.findViewById(R.id.allowanceName).requestFocus();
    }

    private View newAllowanceRow() { return newItemRow(allowanceContainer, allowanceRows); }

    /** One name + amount + remove row, shared by allowances and the extra deductions. */
    private View newItemRow(LinearLayout container, List<View> rows) {
        // Inflated unattached and then added by hand, so the same row object goes into both the
        // container and the tracking list.
        View row = getLayoutInflater().inflate(R.layout.item_allowance_row, container, false);
        row.findViewById(R.id.removeAllowance).setOnClickListener(v -> {
            container.removeView(row);
            rows.remove(row);
        });
        container.addView(row);
        rows.add(row);
        return row;
    }

    /** The items the API expects for allowances/deductions, dropping the blank rows. */
    private JSONArray itemsJson(List<View> rows, String fallbackName) throws JSONException {
        // Gives the shape saveDetails and submitPayroll send: a row named "" with amount 120
        // becomes {name: fallbackName, amount: 120.0}. Blank, zero, negative or non-numeric
        // amounts are left out.
        JSONArray arr = new JSONArray();
        for (View row : rows) {
            double amt = round2(opt(row.findViewById(R.id.allowanceAmount)));
            if (amt <= 0) continue;
            String name = ((TextInputEditText) row.findViewById(R.id.allowanceName)).getText().toString().trim();
            arr.put(new JSONObject().put("name", name.isEmpty() ? fallbackName : name).put("amount", amt));
        }
        return arr;
    }

    /** Sum of the typed extra deductions, 2dp. */
    private double extraDeductions() {
        // Uses the same positive-only filter as itemsJson, so this total matches the items
        // submitted under deductions.
        double total = 0;
        for (View row : deductionRows) {
            double amt = round2(opt(row.findViewById(R.id.allowanceAmount)));
            if (amt > 0) total = round2(total + amt);
        }
        return total;
    }

    private void fillItemRows(JSONArray items, LinearLayout container, List<View> rows) {
        // Fills only an empty list, so a repeated load never duplicates rows the user already has;
        // a null array is ignored.
        if (items == null || !rows.isEmpty()) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            View row = newItemRow(container, rows);
            ((TextInputEditText) row.findViewById(R.id.allowanceName)).setText(item.optString("name"));
            ((TextInputEditText) row.findViewById(R.id.allowanceAmount))
                    .setText(PayrollApi.format(item.optDouble("amount", 0)));
        }
    }

    /** Previous saved details are remembered as defaults for the employee. */
    private void applySavedPayroll(JSONObject payroll) {
        // Every key read here is one saveDetails writes, so a saved form round-trips.
        SavedPayroll.fillTextOver(empName, getIntent().getStringExtra("ev_name"), payroll, "employee_name");
        SavedPayroll.fillText(empPosition, payroll, "position");
        SavedPayroll.fillNumber(monthlySalary, "", payroll, "basic_salary");
        SavedPayroll.fillNumber(workingDays, "26", payroll, "working_days");
        SavedPayroll.fillNumber(hourlyRate, "", payroll, "hourly_rate");
        SavedPayroll.fillNumber(workingHours, "8", payroll, "hours_per_day");
        SavedPayroll.fillNumber(otRate, "", payroll, "overtime_rate");
        SavedPayroll.fillNumber(epfPct, "0", payroll, "epf");
        SavedPayroll.fillNumber(socso, "0", payroll, "socso");
        SavedPayroll.fillNumber(incomeTax, "0", payroll, "income_tax");
        SavedPayroll.fillNumber(deductOther, "0", payroll, "other_deduction");
        fillItemRows(payroll.optJSONArray("allowances"), allowanceContainer, allowanceRows);
        fillItemRows(payroll.optJSONArray("deductions"), deductionContainer, deductionRows);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private double opt(TextInputEditText et) {
        // Blank or non-numeric text reads as 0, which callers treat as missing; negatives pass
        // through unchanged.
        String s = et.getText().toString().trim();
        if (s.isEmpty()) return 0;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Half-up to cents: 33.333 gives 3333.3, rounded to 3333, so 33.33.
     */
    private double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Each call adds a new listener; nothing removes them.
     */
    private void watch(TextInputEditText et, Runnable action) {
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (!suppressWatch) action.run();
            }
        });
    }

    /** Set text on a field without re-triggering the watchers */
    private void setSilently(TextInputEditText et, String value) {
        // setText fires the watchers synchronously, so they see the flag and skip. Clearing the
        // salary this way also means the paid-per-day and leave summary watchers don't run for
        // that change.
        suppressWatch = true;
        et.setText(value);
        // Keeps the cursor at the end of the new text.
        et.setSelection(value.length());
        suppressWatch = false;
    }

    /**
     * Two decimals in the device locale; used for the values written back into form fields.
     */
    private String num(double v) {
        return String.format(Locale.getDefault(), "%.2f", v);
    }

    private void applyPartTimerMode() {
        // Runs at start-up and whenever the checkbox changes.
        boolean isPartTimer = partTimerCheck.isChecked();
        // Part-timer: Monthly Salary locked and cleared, Hourly Rate editable
        // Full-timer: Monthly Salary editable, Hourly Rate locked
        setFieldEnabled(monthlySalary, !isPartTimer);
        setFieldEnabled(hourlyRate,     isPartTimer);

        // The salary is cleared so the monthly figure can't leak into part-timer pay; the OT rate
        // then follows the hand-typed hourly rate.
        if (isPartTimer) {
            setSilently(monthlySalary, "");
            recomputeOtFromHourly();
        } else {
            recomputeRates();
        }
    }

    /**
     * Turning off focus as well keeps a locked field from taking focus or the keyboard.
     */
    private void setFieldEnabled(TextInputEditText et, boolean enabled) {
        et.setEnabled(enabled);
        et.setFocusable(enabled);
        et.setFocusableInTouchMode(enabled);
    }

    /**
     * Rate refresh when the salary or working days change; both modes end in
     * recomputeOtFromHourly().
     */
    private void recomputeRates() {
        // Part-timers type the hourly rate themselves, so only the OT rate is refreshed.
        if (partTimerCheck.isChecked()) {
            recomputeOtFromHourly();
            return;
        }
        double salary = opt(monthlySalary);
        double days   = opt(workingDays);
        double hours  = opt(workingHours);
        // Full-timer: Hourly Rate = Monthly Salary ÷ Working Days ÷ Hours per day
        if (salary > 0 && days > 0 && hours > 0) setSilently(hourlyRate, num(round2(salary / days / hours)));
        recomputeOtFromHourly();
    }


    /**
     * Paid Per Working Days = Monthly Salary ÷ Working Days (single field, kept in sync).
     */
    private void recomputePaidPerDay() {
        // This read-only field has no watchers, so a plain setText is enough.
        double salary = opt(monthlySalary);
        double days   = opt(workingDays);

        // 2600 ÷ 26 gives 100.00; shows "0" when either value is missing.
        double paidDay = (salary > 0 && days > 0) ? round2(salary / days) : 0;
        paidPerWorkingDays.setText(paidDay > 0 ? num(paidDay) : "0");
    }


    /** Refreshes the OT rate after an Hourly Rate change. */
    private void recomputeOtFromHourly() {
        recomputeOtRate();
    }

    // ── Calculate & show summary card ─────────────────────────────────────────
    private void calculate() {
        // Validates the inputs, works out the pay and then updates the card, shareText,
        // lastPayslip and the server in that order.
        boolean isPartTimer = partTimerCheck.isChecked();
        String name     = empName.getText().toString().trim();
        String position = empPosition.getText().toString().trim();
        // The start field shows the whole picked range, so the period starts at the picked start.
        String startStr = parsedStart != null ? sdf.format(parsedStart) : startDate.getText().toString().trim();
        String endStr   = endDate.getText().toString().trim();

        // Use the auto-populated totalWorkingDays string for math.
        String monthlySalaryStr = monthlySalary.getText().toString().trim();
        // Only the PayrollApi success callback fills this field, so it stays empty until a range
        // has been fetched.
        String totalWorkingDaysStr = totalWorkingDays.getText().toString().trim();

        // The checks run in order — working days, then the pay input for the mode, then picked
        // dates — and each stops at its own toast.
        if (opt(workingDays) <= 0) {
            Toast.makeText(this, "Please enter the working days", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isPartTimer) {
            if (hourlyRate.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "Please enter the hourly rate", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (monthlySalaryStr.isEmpty()) {
                Toast.makeText(this, "Please enter the monthly basic salary", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // An empty count means no range has been fetched yet.
        if (totalWorkingDaysStr.isEmpty()) {
            Toast.makeText(this, "Please pick the dates first", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The only parse here that can throw; the catch below turns it into a toast. Every
            // other value goes through opt().
            double days        = Double.parseDouble(totalWorkingDaysStr);
            double hoursPerDay = opt(workingHours);

            double numOTH      = opt(otHours);
            double epfPercent  = opt(epfPct);
            double numSocso    = opt(socso);
            double numTax      = opt(incomeTax);
            double numDeduct   = opt(deductOther);
            double numShort    = opt(shortHours);

            // A fetched range can contain no working days at all.
            if (days <= 0) {
                Toast.makeText(this, "No working days in the picked dates", Toast.LENGTH_SHORT).show();
                return;
            }
            double hourly = round2(opt(hourlyRate));
            double overtimeRate = round2(opt(otRate));

            // ── Allowances ────────────────────────────────────────────────
            List<Allowance> allowances = new ArrayList<>();
            double totalAllow = 0;
            // Unlike itemsJson, only an exact zero is skipped, so a negative amount lowers the
            // allowance total.
            for (View row : allowanceRows) {
                double amt = round2(opt(row.findViewById(R.id.allowanceAmount)));
                if (amt == 0) continue;
                String aName = ((TextInputEditText)
                        row.findViewById(R.id.allowanceName)).getText().toString().trim();
                if (aName.isEmpty()) aName = "Allowance";
                allowances.add(new Allowance(aName, amt));
                totalAllow = round2(totalAllow + amt);
            }

            // ── Calculations
            double basic = isPartTimer
                    ? round2(hourly * days * hoursPerDay)
                    : round2(opt(monthlySalary));

            // 4 OT hours at 18.75 give 75.00.
            double otPay = round2(numOTH * overtimeRate);
            // Basic 2600 + OT 75 + allowances 100 = 2775.00. Full-timers get the whole monthly
            // salary whatever the fetched day count; part-timers get hourly × days × hours/day,
            // e.g. 12.50 × 20 × 8 = 2000.
            double gross = round2(basic + otPay + totalAllow);

            // EPF is a percentage of basic only, not of gross: 11% of 2600 gives 286.00.
            double epfAmt = round2(basic * epfPercent / 100.0);
            // Short hours come from the API-filled field and are priced at the salary-based hourly
            // rate.
            double shortDeduct = shortHoursDeduction(numShort, hoursPerDay);
            // The typed extra deduction rows are read here and added to the total; the card has no
            // row of its own for them.
            double totalDeductSum = round2(epfAmt + numSocso + numTax + numDeduct + shortDeduct + extraDeductions());
            // Can go negative when deductions exceed gross; nothing clamps it.
            double net = round2(gross - totalDeductSum);

            // ── Summary header ────────────────────────────────────────────
            summaryName.setText(name.isEmpty()
                    ? (position.isEmpty() ? "Employee" : position)
                    : name + (position.isEmpty() ? "" : " — " + position));
            // Both dates are needed for the period form; otherwise only the day count is shown.
            if (!startStr.isEmpty() && !endStr.isEmpty())
                summaryPeriod.setText(startStr + "  →  " + endStr + "   (" + PayrollApi.format(days) + " days)");
            else
                summaryPeriod.setText(PayrollApi.format(days) + " working day" + (days != 1 ? "s" : ""));

            // ── Fill summary rows ─────────────────────────────────────────
            resultBasic.setText(rm(basic));
            // Amounts use the device locale, while the share text and PDF always use money()'s
            // en-US format.
            resultOT.setText(rm(otPay));
            resultAllowances.setText(rm(totalAllow));
            resultGross.setText(rm(gross));

            // Deductions: % rates as the label, computed amounts in the value column
            labelEPF.setText(epfPercent > 0
                    ? String.format(Locale.getDefault(), "EPF (%.0f%%)", epfPercent) : "EPF");
            // Zero deductions show without the minus sign.
            resultEPF.setText(epfAmt > 0 ? "- " + rm(epfAmt) : "RM 0.00");
            resultSOCSO.setText(numSocso > 0    ? "- " + rm(numSocso)  : "RM 0.00");
            resultTax.setText(numTax > 0        ? "- " + rm(numTax)    : "RM 0.00");
            resultOtherDeduct.setText(numDeduct > 0 ? "- " + rm(numDeduct) : "RM 0.00");
            // The total always carries the minus, even when it is zero.
            resultTotalDeduct.setText("- " + rm(totalDeductSum));
            resultNet.setText(rm(net));

            // ── Build share text ──────────────────────────────────────────
            buildShareText(isPartTimer, name, position, startStr, endStr, days, hoursPerDay,
                    hourly, basic, numOTH, overtimeRate, otPay,
                    allowances, totalAllow, gross,
                    epfPercent, epfAmt, numSocso, numTax, numDeduct, numShort,
                    shortDeduct, totalDeductSum, net);

            // ── Store structured data for PDF ─────────────────────────────
            Payslip p = new Payslip();
            // Every field is copied out so the PDF doesn't depend on the form's later state.
            p.partTimer  = isPartTimer;
            p.name       = name;        p.pos = position;
            p.startStr   = startStr;    p.endStr = endStr;
            p.days       = days;        p.hours  = hoursPerDay;
            p.basicPay   = basic;       p.hourly = hourly;
            p.otHours    = numOTH;      p.otRate = overtimeRate; p.otPay   = otPay;
            p.allowances = allowances;  p.totalAllow = totalAllow;
            p.grossPay   = gross;
            p.epfPct     = epfPercent;  p.epfAmt  = epfAmt;
            p.socso      = numSocso;    p.tax      = numTax;   p.otherD = numDeduct;
            p.shortHours = numShort;    p.shortDeduct = shortDeduct;
            p.totalDeduct = totalDeductSum;
            p.netPay     = net;
            // Stored before submitting, so the PDF can be exported even if the server call fails.
            lastPayslip  = p;

            // ── Submit to API ─────────────────────────────────────────────
            submitPayroll(p);

        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid number input", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the request body from the form and the payslip and posts it; on success the returned
     * links go to PayrollExportHelper.
     */
    private void submitPayroll(Payslip p) {
        JSONObject body = new JSONObject();
        try {
            // Sent untrimmed and unparsed; for part-timers it is "" because the mode clears the
            // salary.
            String basicSalStr = monthlySalary.getText().toString();

            body.put("eventId", eventId);
            body.put("uid", uid);
            body.put("employeeName", p.name);
            body.put("position", p.pos);
            body.put("salaryType", "monthly");

            // A missing date is sent as an empty string rather than left out.
            if (parsedStart != null) body.put("startDate", apiDateFormat.format(parsedStart));
            else body.put("startDate", "");

            if (parsedEnd != null) body.put("endDate", apiDateFormat.format(parsedEnd));
            else body.put("endDate", "");

            // These numbers go as the raw field text, while allowances and deductions below use
            // the parsed, rounded values.
            body.put("workingDays", totalWorkingDays.getText().toString());
            body.put("workingDaysPerMonth", workingDays.getText().toString().trim());
            body.put("hoursPerDay", workingHours.getText().toString());
            body.put("basicSalary", basicSalStr);
            body.put("overtimeHours", otHours.getText().toString());
            body.put("overtimeRate", otRate.getText().toString());

            JSONArray allowanceArr = new JSONArray();
            for (Allowance a : p.allowances) {
                JSONObject aObj = new JSONObject();
                aObj.put("name", a.name);
                aObj.put("amount", a.amount);
                allowanceArr.put(aObj);
            }
            body.put("allowances", allowanceArr);

            JSONObject deductionsObj = new JSONObject();
            // The EPF entry is the percentage, not the computed amount.
            deductionsObj.put("epf", p.epfPct);
            deductionsObj.put("socso", p.socso);
            deductionsObj.put("incomeTax", p.tax);
            deductionsObj.put("otherDeduction", p.otherD);
            deductionsObj.put("shortHours", p.shortHours);
            // The typed extra deduction rows, blanks dropped, with "Deduction" for nameless ones.
            deductionsObj.put("items", itemsJson(deductionRows, "Deduction"));

            body.put("deductions", deductionsObj);
        } catch (JSONException e) {
            Toast.makeText(this, "Failed to build payroll request", Toast.LENGTH_SHORT).show();
            return;
        }

        // Logs the full request body, employee name included.
        Log.d("body>>",body.toString());

        // Shows the server's error message as a long toast.
        AddPayrollApi.addPayroll(this, body, new AddPayrollApi.Callback() {
            @Override
            public void onSuccess(String message, String pdfLink, String excelLink) {
                PayrollExportHelper.handlePayrollFiles(SalaryCalculatorActivity.this, pdfLink, excelLink);
            }

            @Override
            public void onError(String e) {
                Toast.makeText(SalaryCalculatorActivity.this, e, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ── Save details ──────────────────────────────────────────────────────────

    /** Saves the form as this employee's payroll details for the event. */
    private void saveDetails() {
        // Saving needs a real employee and event, both taken from the intent.
        if (uid <= 0 || eventId <= 0) {
            Toast.makeText(this, "Open the calculator from an employee to save their details",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("employee_name", empName.getText().toString().trim());
            payload.put("position", empPosition.getText().toString().trim());
            payload.put("basic_salary", monthlySalary.getText().toString().trim());
            payload.put("working_days", workingDays.getText().toString().trim());
            // Only part-timers type the hourly rate; for full-timers it is derived from the
            // salary.
            if (partTimerCheck.isChecked())
                payload.put("hourly_rate", hourlyRate.getText().toString().trim());
            payload.put("hours_per_day", workingHours.getText().toString().trim());
            payload.put("overtime_rate", otRate.getText().toString().trim());
            payload.put("epf", epfPct.getText().toString().trim());
            payload.put("socso", socso.getText().toString().trim());
            payload.put("income_tax", incomeTax.getText().toString().trim());
            payload.put("other_deduction", deductOther.getText().toString().trim());
            payload.put("allowances", itemsJson(allowanceRows, "Allowance"));
            payload.put("deductions", itemsJson(deductionRows, "Deduction"));
        } catch (JSONException e) {
            // Only fixed keys and values are put here, so a JSONException is rethrown unchecked
            // rather than handled.
            throw new IllegalStateException(e);
        }
        // Saved under the same uid, event and "monthly" type that onCreate loads from.
        SavedPayroll.save(this, uid, eventId, "monthly", payload);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private String rm(double v) {
        // Device locale; used only for the on-screen summary card.
        return String.format(Locale.getDefault(), "RM %.2f", v);
    }

    /** Format for the payslip sheet — always en-US (decimal point, thousands comma). */
    private String money(double v) {
        // 1234.5 gives "RM 1,234.50" on any device.
        return String.format(Locale.US, "RM %,.2f", v);
    }

    // ── Build shareable payslip text ──────────────────────────────────────────
    private void buildShareText(boolean pt, String name, String pos, String s, String e,
                                double days, double hrs, double hourlyRt,
                                double basic, double numOTH, double overtimeRate, double otPay,
                                List<Allowance> allowances, double totalAllow,
                                double gross,
                                double epfPct, double epfAmt, double numSocso, double numTax,
                                double numDeduct, double numShort, double shortDeduct,
                                double totalDeduct, double net) {
        // The same figures as the card laid out as plain text; amounts use money() and the pattern
        // strings use Locale.US.
        StringBuilder sb = new StringBuilder();
        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
          .append("       💼  SALARY SUMMARY\n")
          .append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n");

        if (!name.isEmpty())  sb.append("👤  ").append(name).append("\n");
        if (!pos.isEmpty())   sb.append("📌  ").append(pos).append("\n");
        if (!s.isEmpty() && !e.isEmpty())
            sb.append("📅  ").append(s).append("  –  ").append(e).append("\n");
        sb.append("\uD83D\uDDD3\uFE0F   ").append(PayrollApi.format(days))
          .append(" day").append(days == 1 ? "" : "s");
        // Hours are cut to a whole number here: 7.5 shows as 7.
        if (hrs > 0) sb.append("  ·  ").append((int) hrs).append(" hrs/day");
        sb.append("\n\n");

        sb.append("──── 💰 EARNINGS ─────────────\n\n");
        sb.append(String.format(Locale.US, "  🔹 Basic Salary       %s\n", money(basic)));
        // The hour count is also cut: 20 days × 7.5 h gives 150, and 20 × 7.25 shows 145.
        if (pt)
            sb.append(String.format(Locale.US, "     Part timer · %d hrs × RM %,.2f/hr\n", (int)(days * hrs), hourlyRt));
        else
            sb.append(String.format(Locale.US, "     Monthly · Hourly RM %,.2f\n", hourlyRt));

        if (numOTH > 0) {
            sb.append("\n");
            sb.append(String.format(Locale.US, "  🔹 Overtime Pay       %s\n", money(otPay)));
            // The "(1.5×)" label is fixed text; the rate shown is whatever the OT rate field held.
            sb.append(String.format(Locale.US, "     %.1f hrs × RM %,.2f/hr (1.5×)\n",
                    numOTH, overtimeRate));
        }
        if (totalAllow > 0) {
            sb.append("\n");
            sb.append(String.format(Locale.US, "  🔹 Allowances         %s\n", money(totalAllow)));
            for (Allowance a : allowances)
                sb.append(String.format(Locale.US, "     ➕ %-12s RM %,.2f\n", a.name, a.amount));
        }

        sb.append("\n──────────────────────────────\n");
        sb.append(String.format(Locale.US, "  📊 GROSS PAY          %s\n", money(gross)));
        sb.append("──────────────────────────────\n\n");
        sb.append("──── 📋 DEDUCTIONS ───────────\n\n");

        // Each deduction line appears only when its amount is positive.
        if (epfAmt > 0)
            sb.append(String.format(Locale.US, "  🔻 EPF (%.0f%%)          - %s\n", epfPct, money(epfAmt)));
        if (numSocso > 0)
            sb.append(String.format(Locale.US, "  🔻 SOCSO              - %s\n", money(numSocso)));
        if (numTax > 0)
            sb.append(String.format(Locale.US, "  🔻 Income Tax         - %s\n", money(numTax)));
        if (numDeduct > 0)
            sb.append(String.format(Locale.US, "  🔻 Other Deductions   - %s\n", money(numDeduct)));
        if (shortDeduct > 0)
            sb.append(String.format(Locale.US, "  🔻 Short Hours (%sh) - %s\n", PayrollApi.format(numShort), money(shortDeduct)));
        // Shown only when the total is exactly zero.
        if (totalDeduct == 0)
            sb.append("  (No deductions)\n");

        sb.append("\n──────────────────────────────\n");
        sb.append(String.format(Locale.US, "  ❌ TOTAL DEDUCTIONS   - %s\n", money(totalDeduct)));
        sb.append("──────────────────────────────\n\n");

        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n");
        sb.append(String.format(Locale.US, "  ✅ NET PAY            %s\n", money(net)));
        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n");
        sb.append("📲 Generated by QRuiTend");

        // Stored for later use; the share button exports the PDF.
        shareText = sb.toString();
    }

    // ── Export PDF ────────────────────────────────────────────────────────────
    private void exportPdf() {
        // The PDF is drawn from lastPayslip, so Calculate must have succeeded at least once.
        if (lastPayslip == null) {
            Toast.makeText(this, "Please calculate first", Toast.LENGTH_SHORT).show(); return;
        }
        try {
            File file = generatePayslipPdf(lastPayslip);
            // The authority must match a FileProvider declared in the manifest as package name
            // plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Salary Slip");
            // Lets the receiving app read the cache file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Export / Share Payslip (PDF)"));
        } catch (IOException ex) {
            Toast.makeText(this, "Failed to generate PDF", Toast.LENGTH_SHORT).show();
        }
    }

    private File generatePayslipPdf(Payslip p) throws IOException {
        // 595 × 842 points is an A4 page at 72 points per inch; the layout fits everything on this
        // one page.
        PdfDocument doc = new PdfDocument();
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = doc.startPage(pi);
        // The page must be finished before writeTo.
        drawPayslip(page.getCanvas(), p);
        doc.finishPage(page);

        // Files go under the app cache, where the FileProvider can serve them.
        File dir = new File(getCacheDir(), "payslips");
        if (!dir.exists()) dir.mkdirs();
        // Runs of non-alphanumeric characters become one underscore: "a b.c" gives "a_b_c".
        String fileName = (p.name != null && !p.name.isEmpty())
                ? p.name.replaceAll("[^a-zA-Z0-9]+", "_") : "Payslip";
        // The millisecond timestamp keeps repeated exports from overwriting each other.
        File file = new File(dir, fileName + "_" + System.currentTimeMillis() + ".pdf");
        // try-with-resources closes the stream, and finally closes the document even if the write
        // fails.
        try (FileOutputStream fos = new FileOutputStream(file)) { doc.writeTo(fos); }
        finally { doc.close(); }
        return file;
    }

    // ── PDF rendering helpers ──────────────────────────────────────────────────
    private Paint paint(int color, float size, boolean bold) {
        // A new Paint per call; bold uses the default typeface's bold style.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color); p.setTextSize(size);
        p.setTypeface(bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.DEFAULT);
        return p;
    }

    /**
     * 1-point anti-aliased stroke for the rules.
     */
    private Paint linePaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color); p.setStrokeWidth(1f); return p;
    }

    /**
     * Draws a bold 12pt title with a rule 7 points under its baseline, and returns the baseline 28
     * points down.
     */
    private float section(Canvas c, String title, float x1, float x2, float y, int col, int line) {
        c.drawText(title, x1, y, paint(col, 12f, true));
        c.drawLine(x1, y + 7, x2, y + 7, linePaint(line));
        return y + 28;
    }

    /**
     * The label sits left at x1 and the value right-aligned to x2 on the same baseline; returns y
     * advanced by h.
     */
    private float drawLR(Canvas c, String label, String value, float x1, float x2, float y,
                         int lc, int vc, float size, boolean bold, float h) {
        c.drawText(label, x1, y, paint(lc, size, bold));
        Paint pv = paint(vc, size, bold);
        pv.setTextAlign(Paint.Align.RIGHT);
        c.drawText(value, x2, y, pv);
        return y + h;
    }

    /**
     * Indented 12 points past indentX in 9pt grey-style text; returns y advanced by 17.
     */
    private float subline(Canvas c, String text, float indentX, float y, int color) {
        c.drawText(text, indentX + 12, y, paint(color, 9f, false));
        return y + 17;
    }

    /**
     * Treats null and "" alike.
     */
    private boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Whole numbers drop the decimals: 8.0 gives "8", while 7.5 gives "7.5".
     */
    private String trimNum(double v) {
        return (v == Math.floor(v)) ? String.valueOf((int) v) : String.format(Locale.US, "%.1f", v);
    }

    // ── PDF Canvas Layout ─────────────────────────────────────────────────────
    private void drawPayslip(Canvas c, Payslip p) {
        // W must match the 595-point page width set in generatePayslipPdf; x1 and x2 are the
        // 40-point margins every row aligns to.
        final int W = 595, PAD = 40;
        final int x1 = PAD, x2 = W - PAD;
        int y;

        // Both blues come from app resources, so the PDF follows the app's theme colours.
        int bluePrim = ContextCompat.getColor(this, R.color.colorPrimary);
        int blueDk   = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        int dark     = Color.parseColor("#222222");
        int grey     = Color.parseColor("#777777");
        int red      = Color.parseColor("#C62828");
        int rule     = Color.parseColor("#DDDDDD");

        // ── Header band ───────────────────────────────────────────────
        Paint hbar = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 90-point coloured band across the full width holds the white header text.
        hbar.setColor(bluePrim); c.drawRect(0, 0, W, 90, hbar);
        c.drawText("QRuiTend", x1, 54, paint(Color.WHITE, 24f, true));

        Paint pTitle = paint(Color.WHITE, 16f, true);
        pTitle.setTextAlign(Paint.Align.RIGHT);
        c.drawText("SALARY SLIP", x2, 44, pTitle);

        Paint pSub = paint(Color.WHITE, 10f, false);
        pSub.setTextAlign(Paint.Align.RIGHT);
        c.drawText("Generated: " + sdf.format(new Date()), x2, 64, pSub);

        // The first section starts 40 points below the band; from here on each helper returns the
        // next baseline.
        y = 130;

        // ── Employee details ──────────────────────────────────────────
        y = (int) section(c, "EMPLOYEE DETAILS", x1, x2, y, blueDk, rule);
        // Detail rows advance 20 points; missing text shows "-".
        y = (int) drawLR(c, "Employee Name", isEmpty(p.name)    ? "-" : p.name,    x1, x2, y, grey, dark, 11f, false, 20f);
        y = (int) drawLR(c, "Position / Role", isEmpty(p.pos)    ? "-" : p.pos,     x1, x2, y, grey, dark, 11f, false, 20f);
        y = (int) drawLR(c, "Pay Period", (!isEmpty(p.startStr) && !isEmpty(p.endStr)) ? p.startStr + "  to  " + p.endStr : "-", x1, x2, y, grey, dark, 11f, false, 20f);
        y = (int) drawLR(c, "Working Days", PayrollApi.format(p.days) + (p.days == 1 ? " day" : " days"), x1, x2, y, grey, dark, 11f, false, 20f);
        y = (int) drawLR(c, "Hours / Day", p.hours > 0 ? trimNum(p.hours) : "-", x1, x2, y, grey, dark, 11f, false, 20f);
        y = (int) drawLR(c, "Hourly Rate", money(p.hourly), x1, x2, y, grey, dark, 11f, false, 20f);

        // Extra gap before the next section.
        y += 12;

        // ── Earnings ─────────────────────────────────────────────────
        y = (int) section(c, "EARNINGS", x1, x2, y, blueDk, rule);

        // The basic line's label and detail follow the mode saved in the payslip, not the
        // checkbox's current state.
        String basicLabel  = p.partTimer ? "Basic Salary (Part timer)" : "Basic Salary (Monthly)";
        String basicDetail = p.partTimer ? trimNum(p.days * p.hours) + " hrs x " + money(p.hourly) + "/hr" : "Monthly basis (Hourly rate " + money(p.hourly) + ")";
        y = (int) drawLR(c, basicLabel, money(p.basicPay), x1, x2, y, dark, dark, 11f, false, 18f);
        y = (int) subline(c, basicDetail, x1, y, grey);

        // The OT block appears only when there are OT hours.
        if (p.otHours > 0) {
            y = (int) drawLR(c, "Overtime Pay", money(p.otPay), x1, x2, y, dark, dark, 11f, false, 18f);
            y = (int) subline(c, trimNum(p.otHours) + " hrs x " + money(p.otRate) + "/hr (1.5x)", x1, y, grey);
        }

        // One line per allowance, in row order.
        for (Allowance a : p.allowances)
            y = (int) drawLR(c, "Allowance - " + a.name, money(a.amount), x1, x2, y, dark, dark, 11f, false, 20f);

        // The rule is drawn 6 points below the last row, and the gross line sits 26 points below
        // that row.
        c.drawLine(x1, y + 6, x2, y + 6, linePaint(rule));
        y = (int) drawLR(c, "GROSS PAY", money(p.grossPay), x1, x2, y + 26, blueDk, blueDk, 13f, true, 24f);
        y += 10;

        // ── Deductions ────────────────────────────────────────────────
        y = (int) section(c, "DEDUCTIONS", x1, x2, y, blueDk, rule);

        // Tracks whether any deduction line was drawn, so the placeholder appears only when none
        // was.
        boolean hasDeduction = false;
        if (p.epfAmt > 0)   { y = (int) drawLR(c, "EPF (" + trimNum(p.epfPct) + "%)", "- " + money(p.epfAmt), x1, x2, y, dark, red, 11f, false, 20f); hasDeduction = true; }
        if (p.socso > 0)     { y = (int) drawLR(c, "SOCSO", "- " + money(p.socso), x1, x2, y, dark, red, 11f, false, 20f); hasDeduction = true; }
        if (p.tax > 0)       { y = (int) drawLR(c, "Income Tax", "- " + money(p.tax), x1, x2, y, dark, red, 11f, false, 20f); hasDeduction = true; }
        if (p.otherD > 0)    { y = (int) drawLR(c, "Other Deductions", "- " + money(p.otherD), x1, x2, y, dark, red, 11f, false, 20f); hasDeduction = true; }
        // Only positive deductions get a line, each in red with a leading minus.
        if (p.shortDeduct>0) { y = (int) drawLR(c, "Short Hours (" + PayrollApi.format(p.shortHours) + " h)", "- " + money(p.shortDeduct), x1, x2, y, dark, red, 11f, false, 20f); hasDeduction = true; }
        if (!hasDeduction)   { y = (int) drawLR(c, "No deductions", money(0.0), x1, x2, y, grey, grey, 11f, false, 20f); }

        c.drawLine(x1, y + 6, x2, y + 6, linePaint(rule));
        // Placed 26 points under the last line, as with gross pay.
        y = (int) drawLR(c, "TOTAL DEDUCTIONS", "- " + money(p.totalDeduct), x1, x2, y + 26, red, red, 13f, true, 24f);

        y += 16;

        // ── Net Pay box ───────────────────────────────────────────────
        Paint netBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 54-point light box across the margins, with the label and amount drawn over it.
        netBg.setColor(Color.parseColor("#E8F0FE"));
        c.drawRect(x1, y, x2, y + 54, netBg);
        c.drawText("NET PAY", x1 + 16, y + 34, paint(blueDk, 16f, true));

        Paint pNet = paint(blueDk, 22f, true);
        pNet.setTextAlign(Paint.Align.RIGHT);
        // The amount is right-aligned 16 points inside the box edge.
        c.drawText(money(p.netPay), x2 - 16, y + 35, pNet);

        // ── Footer ────────────────────────────────────────────────────
        Paint pFoot = paint(grey, 9f, false);
        // The footer uses fixed baselines near the page bottom, independent of y.
        pFoot.setTextAlign(Paint.Align.CENTER);
        c.drawText("This is a computer-generated payslip and does not require a signature.", W / 2f, 805, pFoot);
        c.drawText("Generated by QRuiTend", W / 2f, 820, pFoot);
    }

    // ── Toolbar back button ───────────────────────────────────────────────────
    @Override
    public boolean onSupportNavigateUp() { onBackPressed(); return true; }

    /** OT Rate = 1.5 × Hourly Rate; left as it is while the hourly rate is missing. */
    private void recomputeOtRate() {
        // Reads the hourly field, so it works the same for typed and derived rates.
        double hourly = opt(hourlyRate);
        // 12.50 × 1.5 gives 18.75; when the hourly rate is 0 or blank the OT rate is left as it
        // was.
        if (hourly > 0) setSilently(otRate, num(round2(hourly * 1.5)));
    }
}
