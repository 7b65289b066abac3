package com.privevex.qruitend;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Range-picker calendar:
 * <ol>
 *   <li>Tap a start date, then an end date; the days between highlight softly.</li>
 *   <li>Tap a day in the range to see its hours, open its leave, or tag it with a
 *       leave type.</li>
 * </ol>
 * The calendar offers the current and the previous {@link #MONTHS_BACK} months, and the
 * pick is handed back through {@link OnRangeConfirmedListener} when the dialog closes.
 */
public class RangeCalendarDialog {

    private static final String LEAVE_TYPE_PUBLIC_HOLIDAY = "Public Holiday";
    /** Leave by day or date range is limited to the current month and the previous three. */
    private static final int MONTHS_BACK = 3;
    private static final int NO_BUSINESS_CARD = 0;

    public interface OnRangeConfirmedListener {
        /** Called when the dialog closes, with the range that was picked. */
        void onRangeConfirmed(Date startDate, Date endDate);
    }

    private final Context context;
    private final OnRangeConfirmedListener listener;
    /** Staff member whose leave and attendance are shown. */
    private final int uid;
    private final int userId;
    /** Event the leave and attendance belong to; nothing is loaded when it isn't positive. */
    private final int eventId;
    /**
     * Daily hours for payroll. Short hours are only shown when this parses to more
     * than zero.
     */
    private final String hoursPerDay;

    private final Dialog dialog;
    private final MaterialCalendarView calendarView;
    private final TextView hint;
    /** Working days in the picked range (filled in once it's picked). */
    private final TextView workingDaysText;
    /** Colour key for the marked days, shown once a range is picked. */
    private final View legend;
    /** The three coloured entries of {@link #legend}, named by what they mean. */
    private final TextView missingText, shortText, fullText;
    /** The short-hours entry, shown only when the daily hours are known. */
    private final View shortRow;

    /** End of the range offered for selection: today. */
    private final CalendarDay latest;
    /** Start of the range offered for selection: the first day of the month {@link #MONTHS_BACK} months back. */
    private final CalendarDay earliest;
    /** Leave types offered in the pickers; null while still loading. */
    private List<LeaveType> leaveTypes;
    /** Existing leave keyed by the day it falls on, to show tags and to delete from. */
    private final Map<CalendarDay, Leave> existingLeaveDays = new HashMap<>();

    /** Days in the range with attendance missing. */
    private final Set<CalendarDay> missingDays = new HashSet<>();

    /** Days in the range the staff member began a shift on but never ended, with the time it began. */
    private final Map<CalendarDay, String> unendedShifts = new HashMap<>();

    /** Days with a pending shift request; tapping one opens the request for review. */
    private final Map<CalendarDay, JSONObject> pendingBegins = new HashMap<>();

    /** Days the staff member worked, paid or short of the full day, mapped to the hours paid. */
    private final Map<CalendarDay, Double> workedHours = new HashMap<>();

    /** The scanned times ("09:28-16:47") behind each worked day, shown when it's tapped. */
    private final Map<CalendarDay, String> workedTimes = new HashMap<>();

    /** Latest per-day marking request, so a stale response can't overwrite a newer one. */
    private int markedDaysRequest = 0;

    private CalendarDay rangeStart, rangeEnd;
    private RangeHighlightDecorator rangeHighlightDecorator;
    private TaggedDayDecorator taggedDayDecorator;

    /** The marking overlays currently on the calendar, so a refresh can take them off. */
    private final List<DayViewDecorator> markedDayDecorators = new ArrayList<>();

    /** Sequence for working-day requests, tracked so a stale response can't overwrite a newer one. */
    private int workingDaysRequest = 0;

    private RangeCalendarDialog(Context context, Date start, Date end,
                                int uid, int userId, int eventId, String hoursPerDay,
                                OnRangeConfirmedListener listener) {
        this.context = context;
        this.hoursPerDay = hoursPerDay;
        this.uid = uid;
        this.userId = userId;
        this.eventId = eventId;
        this.listener = listener;

        // Selectable range: start of the month three months back through today.
        latest = toCalendarDay(new Date());
        // Example: opened in a June, this gives the first of March. Opened in a February, it gives
        // the first of the previous November.
        earliest = CalendarDay.from(latest.getDate().minusMonths(MONTHS_BACK).withDayOfMonth(1));

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_range_calendar, null);
        calendarView = view.findViewById(R.id.rangeCalendarView);
        hint = view.findViewById(R.id.rangeCalendarHint);
        workingDaysText = view.findViewById(R.id.rangeCalendarWorkingDays);
        legend = view.findViewById(R.id.rangeCalendarLegend);
        missingText = view.findViewById(R.id.rangeCalendarMissing);
        shortText = view.findViewById(R.id.rangeCalendarShort);
        fullText = view.findViewById(R.id.rangeCalendarFull);
        shortRow = view.findViewById(R.id.rangeCalendarShortRow);

        // Transparent background inset by 16dp, full width.
        dialog = new Dialog(context);
        dialog.setContentView(view);
        // The window can be null, so it is checked before the background and size are set.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    new InsetDrawable(
                            new ColorDrawable(Color.TRANSPARENT),
                            Math.round(16 * context.getResources().getDisplayMetrics().density)));
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Any close path (X, Done, or back/cancel) reports whatever range was picked,
        // so cancelling still applies the dates.
        dialog.setOnDismissListener(d -> reportRange());
        view.findViewById(R.id.closeRangeCalendarBtn).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.rangeCalendarDoneBtn).setOnClickListener(v -> dialog.dismiss());

        LeaveTypeApi.fetchLeaveTypes(context, new LeaveTypeApi.Callback() {
            @Override
            public void onSuccess(List<LeaveType> result) {
                leaveTypes = result;
            }

            @Override
            public void onError(String message) {
                // An empty list rather than null, so later taps say no types are available instead
                // of "still loading" forever.
                leaveTypes = new ArrayList<>();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
        // Runs before any range is picked. Its refreshWorkingDays call does nothing until a range
        // exists, but the tag dots still appear.
        fetchExistingLeaves();

        // Always open in range mode.
        startRangeMode();
        // Show the start date's month when it's within the selectable window,
        // otherwise open on the current month.
        if (start != null && toCalendarDay(start).isInRange(earliest, latest)) {
            calendarView.setCurrentDate(toCalendarDay(start));
        } else {
            calendarView.setCurrentDate(latest);
        }

        // Range selection: highlight the span between start and end.
        calendarView.setOnRangeSelectedListener((widget, dates) -> {
            // An empty or null range report leaves the current range untouched.
            if (dates == null || dates.isEmpty()) return;
            // The first and last entries of the reported list are taken as the range bounds.
            rangeStart = dates.get(0);
            rangeEnd = dates.get(dates.size() - 1);
            enterTagMode();
        });
        // In range mode a tapped day just shows its working days; in tag mode the
        // tap opens the day.
        calendarView.setOnDateChangedListener((widget, date, selected) -> {
            // Outside single mode this is a range-mode tap. A deselect clears the working-days
            // line.
            if (widget.getSelectionMode() != MaterialCalendarView.SELECTION_MODE_SINGLE) {
                if (selected) {
                    showWorkingDays(date, date);
                } else {
                    showWorkingDays(null, null);
                }
                return;
            }
            // Clear the raw selection so MCV doesn't draw a selection circle around the
            // tapped date. We tag via dots and a popup, so selection isn't used here.
            widget.setDateSelected(date, false);
            onDateTapped(date);
        });
    }

    /** Shows the range-picker calendar. */
    public static void show(Context context, Date start, Date end,
                            int uid, int userId, int eventId, String hoursPerDay,
                            OnRangeConfirmedListener listener) {
        new RangeCalendarDialog(context, start, end, uid, userId, eventId, hoursPerDay, listener)
                .dialog.show();
    }

    /** Loads the staff member's leave for the event so their days show as tagged. */
    private void fetchExistingLeaves() {
        // Without a positive event no leave is loaded and no dots appear.
        if (eventId <= 0) return;
        ListLeaveApi.listLeave(context, uid, eventId, new ListLeaveApi.Callback() {
            @Override
            public void onSuccess(List<Leave> records) {
                // The map is replaced rather than merged, so leave deleted elsewhere drops out.
                existingLeaveDays.clear();
                for (Leave record : records) {
                    CalendarDay day = parseIsoDay(record.appliedDate);
                    if (day != null) existingLeaveDays.put(day, record);
                }
                rebuildTaggedDayDecorator();
                // Leave changes the working and marked days, so re-pull them.
                refreshWorkingDays();
            }

            @Override
            public void onError(String message) {
                // Tagging still works; only the tags are missing.
            }
        });
    }

    /** Range step: pick a start date, then an end date. */
    private void startRangeMode() {
        rangeStart = null;
        rangeEnd = null;
        // Tags are dropped with everything else here and added back further down. The marking
        // circles come back only through showMarkedDays.
        removeDecorators();
        // Keep navigation to the previous three months.
        calendarView.state().edit()
                .setMinimumDate(earliest)
                .setMaximumDate(latest)
                .commit();
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        calendarView.clearSelection();
        // Leave tags stay visible while picking a new range.
        rebuildTaggedDayDecorator();
        showWorkingDays(null, null);
        showMarkedDays(null, null);
        hint.setText("Tap a start date, then an end date");
    }

    /** Tag step: the picked range is highlighted, tap a day to see hours or tag it. */
    private void enterTagMode() {
        // The highlight and tags are re-added at once. The attendance circles come back through
        // showMarkedDays below, and only once its response arrives.
        removeDecorators();
        rangeHighlightDecorator = new RangeHighlightDecorator(rangeStart, rangeEnd);
        calendarView.addDecorator(rangeHighlightDecorator);
        rebuildTaggedDayDecorator();
        // Navigation keeps the three months, so a day outside the range can start a new one.
        calendarView.state().edit()
                .setMinimumDate(earliest)
                .setMaximumDate(latest)
                .commit();
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.clearSelection();
        hint.setText("Tap a day to see its hours or set leave");
        showWorkingDays(rangeStart, rangeEnd);
        showMarkedDays(rangeStart, rangeEnd);
    }

    /**
     * Re-pulls the days the current range draws on - working days and attendance
     * marking. Does nothing before a range is picked.
     */
    private void refreshWorkingDays() {
        if (rangeStart == null || rangeEnd == null) return;
        showWorkingDays(rangeStart, rangeEnd);
        showMarkedDays(rangeStart, rangeEnd);
    }

    /**
     * Marks the days in the picked range by attendance: days missing attendance,
     * days worked short of the daily hours, and full (or worked) days. The legend
     * is hidden while no range is picked or there is no event.
     */
    private void showMarkedDays(CalendarDay start, CalendarDay end) {
        // The counter is bumped before the early return, so clearing the range also discards any
        // marking response still in flight for the previous range.
        final int request = ++markedDaysRequest;
        // Old circles come off right away so the previous range's marks don't linger while the new
        // request loads.
        setMarkedDays(new HashSet<>(), new HashSet<>(), new HashSet<>());
        missingDays.clear();
        workedHours.clear();
        workedTimes.clear();
        unendedShifts.clear();
        pendingBegins.clear();
        // The marked-day maps were emptied above, so taps in this state fall through to the leave
        // picker.
        if (start == null || end == null || eventId <= 0) {
            legend.setVisibility(View.GONE);
            return;
        }
        legend.setVisibility(View.VISIBLE);
        // Empty, unparseable, zero or negative daily hours all count as not promised. That hides
        // the short row and asks for "worked" days instead of "full" ones.
        final boolean promised = parseHours(hoursPerDay) > 0;
        // With daily hours "full" marks a full working day; without them "worked"
        // marks any day worked.
        final String fullKey = promised ? "full" : "worked";
        final String fullLabel = promised ? "Full hours" : "Worked";
        shortRow.setVisibility(promised ? View.VISIBLE : View.GONE);
        // Placeholder counts until the server answers.
        missingText.setText("Missing attendance");
        shortText.setText("Short hours");
        fullText.setText(fullLabel);

        JSONObject params = new JSONObject();
        try {
            // "uid" carries the signed-in user's id, while "user_id" carries the staff member this
            // dialog shows.
            params.put("uid", String.valueOf(SharedPrefManager.getInstance(context).getUser().getId()));
            params.put("user_id", String.valueOf(uid));
            params.put("ev_id", String.valueOf(eventId));
            params.put("start_date", start.getDate().toString());
            params.put("end_date", end.getDate().toString());
            if (promised) {
                params.put("hours_per_day", hoursPerDay.trim());
            }
        } catch (JSONException e) {
            // Only string values are put, so a JSONException here is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }

        Api.call(Api.ownerOf(context), ApiClient.laravel().attendanceDays(params),
                response -> {
                    // Only the response for the latest request may touch the calendar or the
                    // stored day maps.
                    if (request != markedDaysRequest) return;
                    JSONObject data = response.optJSONObject("data");
                    // A response without "data" is handled as empty, so every count shows as zero.
                    if (data == null) data = new JSONObject();
                    Set<CalendarDay> missing = new HashSet<>();
                    JSONArray series = data.optJSONArray("missing");
                    for (int i = 0; series != null && i < series.length(); i++) {
                        CalendarDay day = parseIsoDay(series.optString(i));
                        if (day != null) missing.add(day);
                    }
                    // Short days are ignored unless daily hours were given, matching the hidden
                    // short row.
                    Set<CalendarDay> shortDays = promised ? datedDays(data.optJSONArray("short"))
                            : new HashSet<>();
                    Set<CalendarDay> full = datedDays(data.optJSONArray(fullKey));
                    setMarkedDays(missing, shortDays, full);
                    missingDays.clear();
                    missingDays.addAll(missing);
                    // Remember which days began a shift with no end behind them, and
                    // when it began, so tapping one can offer to fix the shift.
                    unendedShifts.clear();
                    JSONArray unended = data.optJSONArray("unended");
                    for (int i = 0; unended != null && i < unended.length(); i++) {
                        JSONObject entry = unended.optJSONObject(i);
                        CalendarDay day = entry != null ? parseIsoDay(entry.optString("date")) : null;
                        if (day != null) unendedShifts.put(day, entry.optString("began"));
                    }
                    pendingBegins.clear();
                    JSONArray pending = data.optJSONArray("pending");
                    for (int i = 0; pending != null && i < pending.length(); i++) {
                        JSONObject entry = pending.optJSONObject(i);
                        CalendarDay day = entry != null ? parseIsoDay(entry.optString("date")) : null;
                        if (day != null) pendingBegins.put(day, entry);
                    }
                    workedHours.clear();
                    JSONArray worked = data.optJSONArray("worked");
                    for (int i = 0; worked != null && i < worked.length(); i++) {
                        JSONObject entry = worked.optJSONObject(i);
                        CalendarDay day = entry != null ? parseIsoDay(entry.optString("date")) : null;
                        if (day == null) continue;
                        // An entry without "hours" is stored as 0 hours.
                        workedHours.put(day, entry.optDouble("hours", 0));
                        // The scanned times, shown when the day is tapped.
                        JSONArray times = entry.optJSONArray("times");
                        List<String> pairs = new ArrayList<>();
                        for (int t = 0; times != null && t < times.length(); t++) {
                            // Every hyphen becomes an en dash, for example "09:28-16:47" becomes
                            // "09:28–16:47".
                            pairs.add(times.optString(t).replace("-", "\u2013"));
                        }
                        // Several scan pairs for one day are joined with ", ". A day with no times
                        // maps to an empty string.
                        workedTimes.put(day, TextUtils.join(", ", pairs));
                    }
                    // Missing days read "No missing attendance" at zero, while short and full
                    // always show a count.
                    missingText.setText(missing.isEmpty() ? "No missing attendance"
                            : "Missing attendance (" + dayCount(missing.size()) + ")");
                    shortText.setText("Short hours (" + dayCount(shortDays.size()) + ")");
                    fullText.setText(fullLabel + " (" + dayCount(full.size()) + ")");
                },
                error -> {
                    // On failure only the labels change. The circles and day maps stay as cleared
                    // at the start.
                    if (request != markedDaysRequest) return;
                    missingText.setText("Missing attendance: couldn't load");
                    shortText.setText("Short hours: couldn't load");
                    fullText.setText(fullLabel + ": couldn't load");
                });
    }

    /** The dated entries in a list from the attendance endpoint. */
    private static Set<CalendarDay> datedDays(JSONArray entries) {
        Set<CalendarDay> days = new HashSet<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            CalendarDay day = entry != null ? parseIsoDay(entry.optString("date")) : null;
            if (day != null) days.add(day);
        }
        return days;
    }

    /** The daily hours as a number, 0 when missing or not a number. */
    private static double parseHours(String raw) {
        if (raw == null) return 0;
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1 day" / "3 days" for the colour key. */
    private static String dayCount(int count) {
        // Zero reads "0 days"; only exactly 1 uses the singular.
        return count + (count == 1 ? " day" : " days");
    }

    /** Swaps the marking overlays for the given missing, short and full days. */
    private void setMarkedDays(Set<CalendarDay> missing, Set<CalendarDay> shortDays, Set<CalendarDay> full) {
        for (DayViewDecorator decorator : markedDayDecorators) {
            calendarView.removeDecorator(decorator);
        }
        markedDayDecorators.clear();
        // All three overlays are added even when a set is empty, so the list always holds three.
        markedDayDecorators.add(new CircleDayDecorator(context, missing, R.drawable.bg_calendar_missing_day));
        markedDayDecorators.add(new CircleDayDecorator(context, shortDays, R.drawable.bg_calendar_short_day));
        markedDayDecorators.add(new CircleDayDecorator(context, full, R.drawable.bg_calendar_full_day));
        for (DayViewDecorator decorator : markedDayDecorators) {
            calendarView.addDecorator(decorator);
        }
        calendarView.invalidateDecorators();
    }

    /**
     * Shows the working days inside the picked range. Hidden while no range is
     * picked or there is no event.
     */
    private void showWorkingDays(CalendarDay start, CalendarDay end) {
        // Bumped before the early return for the same reason: a payroll answer for an older range
        // must not re-show text after the range has been cleared.
        final int request = ++workingDaysRequest;
        if (start == null || end == null || eventId <= 0) {
            workingDaysText.setVisibility(View.GONE);
            return;
        }
        workingDaysText.setVisibility(View.VISIBLE);
        workingDaysText.setText("Working days: …");
        PayrollApi.calculatePayroll(context, uid, start.getDate().toString(),
                end.getDate().toString(), eventId, hoursPerDay, new PayrollApi.Callback() {
                    @Override
                    public void onSuccess(double workingDays, double overtimeHours) {
                        if (request != workingDaysRequest) return;
                        workingDaysText.setText("Working days: " + PayrollApi.format(workingDays));
                    }

                    @Override
                    public void onError(String message) {
                        if (request != workingDaysRequest) return;
                        workingDaysText.setText("Working days: couldn't load");
                    }
                });
    }

    /** Fired when a day in tag mode is tapped. */
    private void onDateTapped(CalendarDay day) {
        // Tag-mode taps are only acted on once both ends of a range exist.
        if (rangeStart == null || rangeEnd == null) return;
        // Startup bounds and clearing happen in startRangeMode. The tapped day is selected
        // afterwards so it becomes the first pick of the new range. showWorkingDays runs last
        // because startRangeMode hides the text.
        if (!day.isInRange(rangeStart, rangeEnd)) {
            // Tapped outside the picked range: restart range picking from this day.
            startRangeMode();
            calendarView.setDateSelected(day, true);
            showWorkingDays(day, day);
            return;
        }
        // The order sets the priority when a day is in several sets. Existing leave wins, then
        // worked hours, then a pending request, then missing attendance, and only after that the
        // plain picker.
        Leave existing = existingLeaveDays.get(day);
        if (existing != null) {
            showLeaveDetailDialog(day, existing);
        } else if (workedHours.containsKey(day)) {
            showWorkedDayDialog(day, workedHours.get(day));
        } else if (pendingBegins.containsKey(day)) {
            // A shift request is waiting on this day; open it for review.
            MissedShifts.review(context, pendingBegins.get(day), this::refreshWorkingDays);
        } else if (missingDays.contains(day)) {
            showMissingDayDialog(day);
        } else {
            showLeaveTypeDialog(day, "Leave type: " + dayLabel(day));
        }
    }

    /**
     * A worked day: what was scanned, what it pays and how that compares with the
     * daily hours. Leave can still be set from here.
     */
    private void showWorkedDayDialog(CalendarDay day, double hours) {
        // Daily hours of 0 or less (unset or unparseable) leave out both the short and the full
        // line.
        double needed = parseHours(hoursPerDay);
        String scanned = workedTimes.get(day);
        StringBuilder message = new StringBuilder();
        if (scanned != null && !scanned.isEmpty()) {
            message.append("Scanned: ").append(scanned).append("\n");
        }
        message.append("Paid: ").append(hoursLabel(hours)).append(" (after work-time rounding)");
        // Example: with 8 daily hours and 6.5 paid, the text says short of 8 hours with 1.5 hours
        // missing.
        if (needed > 0 && hours < needed) {
            message.append("\n\nShort of ").append(hoursLabel(needed)).append(" per day: it counts as a working day, and the ")
                    .append(hoursLabel(needed - hours)).append(" missing go under Short hours (deducted).");
        } else if (needed > 0) {
            message.append("\n\nA full day (").append(hoursLabel(needed)).append(" per day).");
        }
        Dialogs.builder(context)
                .setTitle(dayLabel(day))
                .setMessage(message.toString())
                .setPositiveButton("Close", null)
                .setNegativeButton("Set leave", (d, w) ->
                        showLeaveTypeDialog(day, "Leave type: " + dayLabel(day)))
                .show();
    }

    /** Hours with their unit: "1 hour", "2.5 hours". */
    private static String hoursLabel(double hours) {
        // The singular is used only when hours equal exactly 1.0. Values like 0 or 2.5 take
        // "hours".
        return PayrollApi.format(hours) + (hours == 1 ? " hour" : " hours");
    }

    private static String dayLabel(CalendarDay day) {
        return day.getDate().format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.getDefault()));
    }

    /** Lists the leave types and applies the picked one to the day. */
    private void showLeaveTypeDialog(CalendarDay day, String title) {
        // The picker is never opened with a null or empty list.
        if (!leaveTypesReady()) return;
        ArrayAdapter<LeaveType> adapter =
                new ArrayAdapter<>(context, R.layout.item_spinner_dropdown, leaveTypes);
        Dialogs.builder(context)
                .setTitle(title)
                .setAdapter(adapter, (d, which) -> {
                    d.dismiss();
                    LeaveType picked = leaveTypes.get(which);
                    // MD is not submitted directly. Its options dialog collects pay basic and
                    // extra hours first.
                    if (LeaveType.CODE_MISSING_DATA.equals(picked.code)) {
                        showMissingDataDialog(day, picked);
                    } else if (LeaveType.CODE_PUBLIC_HOLIDAY.equals(picked.code) ||
                            (picked.name != null && picked.name.equalsIgnoreCase(LEAVE_TYPE_PUBLIC_HOLIDAY))) {
                        // A public holiday is submitted with the "double" day type.
                        submitLeave(day, picked, "double", null, null);
                    } else {
                        submitLeave(day, picked, null, null, null);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** False (after a toast) while leave types are still loading or none are available. */
    private boolean leaveTypesReady() {
        if (leaveTypes == null) {
            Toast.makeText(context, "Still loading leave types, try again in a moment", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (leaveTypes.isEmpty()) {
            Toast.makeText(context, "No leave types available", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * A missing work day: opens the MD (missing data) options when that leave type
     * exists, otherwise the leave-type picker.
     */
    private void showMissingDayDialog(CalendarDay day) {
        if (!leaveTypesReady()) return;
        // The first leave type coded "MD" is used if several exist.
        for (LeaveType type : leaveTypes) {
            if (LeaveType.CODE_MISSING_DATA.equals(type.code)) {
                showMissingDataDialog(day, type);
                return;
            }
        }
        // No MD leave type: fall back to the picker.
        showLeaveTypeDialog(day, "Missing work day: " + dayLabel(day));
    }

    /**
     * The MD leave options: pay basic and/or extra hours, or select another leave
     * type. The shift itself can be fixed from here instead.
     */
    private void showMissingDataDialog(CalendarDay day, LeaveType missingData) {
        MaterialAlertDialogBuilder builder = Dialogs.builder(context);
        View body = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.dialog_missing_data, null);
        TextView message = body.findViewById(R.id.missingDataMessage);
        CheckBox payBasic = body.findViewById(R.id.missingPayBasic);
        TextInputLayout extraLayout = body.findViewById(R.id.missingExtraLayout);
        EditText extraHours = body.findViewById(R.id.missingExtraHours);
        Button customShift = body.findViewById(R.id.missingShiftTimes);

        // A shift that began and was never ended isn't paid; say so and offer to fix it.
        String shiftBegan = unendedShifts.get(day);
        // With no unended shift, the message and button keep the texts from the layout.
        if (shiftBegan != null) {
            message.setText("The shift began at " + shiftBegan
                    + " but was never ended, so it isn't paid. Choose what to pay, or select a leave type. Approving the staff member's shift request instead ends it and pays the real hours. If they forgot to scan in, that scan was really the end of the shift.");
            customShift.setText("They forgot to scan in");
        }

        // Already marked with this type: prefill its values.
        Leave existing = existingLeaveDays.get(day);
        // Values are prefilled only when the day's leave is of this same MD type.
        if (existing != null && existing.leaveTypeId == missingData.id) {
            payBasic.setChecked(existing.payBasic);
            // Extra hours are prefilled only when above zero, so an untouched 0 leaves the field
            // empty.
            if (existing.extraHours > 0) extraHours.setText(PayrollApi.format(existing.extraHours));
        }

        // Save gets a null listener here and a real one once the dialog is shown, because a button
        // set through the builder always dismisses the dialog. The late listener can keep it open
        // when validation fails.
        AlertDialog dialog = builder
                .setTitle("Missing attendance: " + dayLabel(day))
                .setView(body)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Select leave", (d, w) ->
                        showLeaveTypeDialog(day, "Leave type: " + dayLabel(day)))
                .create();

        // Fix the shift instead of granting leave.
        customShift.setOnClickListener(v -> {
            dialog.dismiss();
            if (shiftBegan != null) {
                MissedShifts.fixUnended(context, uid, eventId, day.getDate().toString(),
                        shiftBegan, this::refreshWorkingDays);
            } else {
                MissedShifts.addShift(context, uid, eventId, day.getDate().toString(),
                        this::refreshWorkingDays);
            }
        });

        // Validate before submitting: extra hours must be 0 to 24, and the day
        // should pay something (basic or extra).
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Empty input counts as 0 extra hours, and unparseable input becomes -1 so the range
            // check below rejects it. For example, "" gives 0, "abc" gives -1 and an error, and
            // "25" gives an error.
            String entered = extraHours.getText() == null ? "" : extraHours.getText().toString().trim();
            double extra;
            try {
                extra = entered.isEmpty() ? 0 : Double.parseDouble(entered);
            } catch (NumberFormatException e) {
                extra = -1;
            }
            if (extra < 0 || extra > 24) {
                extraLayout.setError("Enter 0 to 24 hours");
                return;
            }
            // Basic unticked with 0 extra hours would record a day that pays nothing, so it is
            // refused.
            if (!payBasic.isChecked() && extra == 0) {
                extraLayout.setError("Tick Pay basic or enter extra hours (or select Unpaid Leave)");
                return;
            }
            dialog.dismiss();
            // Only the MD path sends payBasic and extraHours. The other leave submissions pass
            // null for both.
            submitLeave(day, missingData, null, payBasic.isChecked(), extra);
        }));
        dialog.show();
    }

    private void submitLeave(CalendarDay day, LeaveType leaveType, String dayType,
                             Boolean payBasic, Double extraHours) {
        // Leave here is always submitted with NO_BUSINESS_CARD and no second date, so it covers
        // one day.
        AddLeaveApi.addLeave(context, uid, userId, eventId, NO_BUSINESS_CARD, leaveType.id, day.getDate().toString(),
                null, dayType, payBasic, extraHours, new AddLeaveApi.Callback() {
                    @Override
                    public void onSuccess() {
                        // Reloading leave rebuilds the dots and re-pulls working and marked days.
                        fetchExistingLeaves();
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Shows what a tagged day carries (its paid/extra split included), with delete. */
    private void showLeaveDetailDialog(CalendarDay day, Leave leave) {
        View body = LayoutInflater.from(context).inflate(R.layout.dialog_leave_detail, null);
        TextView typeName = body.findViewById(R.id.leaveDetailTypeName);
        String detail = leave.leaveTypeName;
        // Spell out a paid/extra split rather than just a bare leave type.
        if (leave.payBasic || leave.extraHours > 0) {
            // The split is spelled out only when basic is paid or extra hours exist. Otherwise
            // just the type name shows.
            detail += (leave.payBasic ? " · Basic paid" : " · Basic not paid");
            if (leave.extraHours > 0) detail += " · " + hoursLabel(leave.extraHours) + " extra";
        }
        typeName.setText(detail);
        AlertDialog dialog = Dialogs.builder(context)
                .setTitle(dayLabel(day))
                .setView(body)
                .setNegativeButton("Close", null)
                .setPositiveButton("Delete", null)
                .create();

        // Keep the dialog open on failure; dismiss and drop the tag on success.
        dialog.setOnShowListener(d -> {
            Button delete = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The Delete button is restyled only after show, since getButton works once the dialog
            // exists.
            delete.setBackgroundResource(R.drawable.bg_dialog_button_danger);
            // The text button's theme tint would otherwise paint the new background transparent.
            delete.setBackgroundTintList(null);
            delete.setOnClickListener(v -> {
                // Disabled while the request runs so a second tap can't send another delete. It is
                // re-enabled only on error.
                delete.setEnabled(false);
                DeleteLeaveApi.deleteLeave(context, leave.id, new DeleteLeaveApi.Callback() {
                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                        // The leave is dropped from the local map instead of refetched, then the
                        // dots and counts are rebuilt.
                        existingLeaveDays.remove(day);
                        rebuildTaggedDayDecorator();
                        refreshWorkingDays();
                    }

                    @Override
                    public void onError(String message) {
                        delete.setEnabled(true);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            });
        });
        dialog.show();
    }

    /** Rebuilds the dot overlay on days that already have leave. */
    private void rebuildTaggedDayDecorator() {
        if (taggedDayDecorator != null) {
            calendarView.removeDecorator(taggedDayDecorator);
        }
        // This is a copy of the keys, so later changes to existingLeaveDays don't reach the dots
        // until this method runs again.
        taggedDayDecorator = new TaggedDayDecorator(new HashSet<>(existingLeaveDays.keySet()));
        calendarView.addDecorator(taggedDayDecorator);
        calendarView.invalidateDecorators();
    }

    private void removeDecorators() {
        // This takes every overlay off, marking circles included. The list is cleared so
        // setMarkedDays doesn't try to remove decorators that are already gone.
        calendarView.removeDecorators();
        rangeHighlightDecorator = null;
        taggedDayDecorator = null;
        markedDayDecorators.clear();
    }

    private void reportRange() {
        // Closed without a second range tap: report the single selected day, if any.
        if (rangeStart == null || rangeEnd == null) {
            // When only one day was tapped, that single day is reported as both start and end.
            CalendarDay selected = calendarView.getSelectedDate();
            if (selected != null) {
                rangeStart = selected;
                rangeEnd = selected;
            }
        }
        if (rangeStart != null && rangeEnd != null) {
            // The listener isn't called when nothing was picked.
            listener.onRangeConfirmed(toDate(rangeStart), toDate(rangeEnd));
        }
    }

    /** Parses a "yyyy-MM-dd" string to a CalendarDay, or null if unparseable. */
    private static CalendarDay parseIsoDay(String value) {
        // Null or malformed strings both end in an exception here, so they yield null and the
        // entry is skipped.
        try {
            return CalendarDay.from(LocalDate.parse(value));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The date is read in the device's default time zone. Calendar months start at 0, hence the +1
     * (Calendar.MARCH, 2, becomes month 3).
     */
    private static CalendarDay toCalendarDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return CalendarDay.from(LocalDate.of(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
    }

    private static Date toDate(CalendarDay day) {
        LocalDate d = day.getDate();
        Calendar cal = Calendar.getInstance();
        // The returned Date is local midnight with milliseconds cleared, so only the day carries
        // meaning.
        cal.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth(), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Tints every day of the inclusive range. */
    private static class RangeHighlightDecorator implements DayViewDecorator {
        private final CalendarDay start, end;

        RangeHighlightDecorator(CalendarDay start, CalendarDay end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return day.isInRange(start, end);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Soft tonal fill behind the range.
            view.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#D6EAF0")));
        }
    }

    /** Paints a circular background plus white bold text on a set of calendar days. */
    private static class CircleDayDecorator implements DayViewDecorator {
        private final Context context;
        private final Set<CalendarDay> dates;
        private final int drawableRes;

        CircleDayDecorator(Context context, Set<CalendarDay> dates, int drawableRes) {
            this.context = context;
            // The set is kept by reference. setMarkedDays always passes fresh sets, so old
            // overlays don't change.
            this.dates = dates;
            this.drawableRes = drawableRes;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(context, drawableRes));
            view.addSpan(new ForegroundColorSpan(Color.WHITE));
            view.addSpan(new StyleSpan(Typeface.BOLD));
        }
    }

    /** Dot on days that already have leave (tap opens their details). */
    private static class TaggedDayDecorator implements DayViewDecorator {
        private final Set<CalendarDay> dates;

        TaggedDayDecorator(Set<CalendarDay> dates) {
            this.dates = dates;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The dot is drawn with radius 6 in the tag colour.
            view.addSpan(new DotSpan(6, Color.parseColor("#24819D")));
        }
    }
}
