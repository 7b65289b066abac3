package com.privevex.qruitend;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing, formatting and picking of shift start and end times. All formats and calendars
 * use UTC, so the digits the server sends are the digits the admin sees and picks.
 */
final class ShiftTimes {
    static final long HOUR_MS = 3600000L;

    private ShiftTimes() {
    }

    /**
     * A new format on each call, since SimpleDateFormat is mutable and not thread-safe.
     */
    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns null instead of throwing when the text doesn't match, and every caller checks for
     * that.
     */
    static Date parseServer(String serverFormatted) {
        try {
            return format("yyyy-MM-dd HH:mm:ss").parse(serverFormatted);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Shows a server time to the admin with the same digits the server holds, or the raw
     * value when it can't be parsed.
     */
    static String display(String serverFormatted) {
        Date date = parseServer(serverFormatted);
        return date == null ? serverFormatted : format("d MMM yyyy, HH:mm").format(date);
    }

    static String dayAndTime(String serverFormatted) {
        Date date = parseServer(serverFormatted);
        return date == null ? serverFormatted : format("d MMM, HH:mm").format(date);
    }

    static String time(String serverFormatted) {
        Date date = parseServer(serverFormatted);
        return date == null ? serverFormatted : format("HH:mm").format(date);
    }

    /** @param when a {@link #now()} or {@link #at(long)} value, whose digits are local. */
    static String forServer(Calendar when) {
        // Minutes only; seconds are never sent. The UTC format keeps the calendar's digits
        // unchanged.
        return format("yyyy-MM-dd HH:mm").format(when.getTime());
    }

    /** A UTC calendar at the given instant, truncated to the minute. */
    static Calendar at(long epochMillis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.setTimeInMillis(epochMillis);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The current wall-clock time, shown and picked as digits. */
    static Calendar now() {
        long local = System.currentTimeMillis();
        // Shifts the instant by the local offset so the UTC digits read as the local clock. With a
        // +2h offset, local 12:00 yields a calendar reading 12:00.
        return at(local + TimeZone.getDefault().getOffset(local));
    }

    /**
     * The given server date at the given hour, or today at that hour when the date can't be
     * parsed.
     */
    static Calendar onDay(String serverDate, int hour) {
        // Midnight is appended so a date-only value fits the server pattern.
        Date date = parseServer(serverDate + " 00:00:00");
        Calendar cal = at(date != null ? date.getTime() : now().getTimeInMillis());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        return cal;
    }

    /**
     * Makes a text field show the given time and open a date and time picker when tapped,
     * instead of accepting typed text.
     */
    static void bindField(Context context, TextInputLayout layout, TextView field,
            Calendar value, Runnable onChanged) {
        // Reads value each time it runs, so picks made later show up.
        Runnable show = () -> field.setText(format("d MMM yyyy, HH:mm").format(value.getTime()));
        show.run();

        View.OnClickListener pick = v -> pick(context, value, () -> {
            // Clears an earlier rejection message once the admin picks again.
            layout.setError(null);
            show.run();
            if (onChanged != null) {
                onChanged.run();
            }
        });
        field.setOnClickListener(pick);
        layout.setEndIconOnClickListener(pick);
    }

    static void pick(Context context, Calendar value, Runnable then) {
        DatePickerDialog datePicker = new DatePickerDialog(
            context,
            (view, year, month, day) ->
                new TimePickerDialog(context, (time, hour, minute) -> {
                    // Writes into the shared calendar. DatePicker's month is 0-based like
                    // Calendar's, and milliseconds stay as at() zeroed them.
                    value.set(year, month, day, hour, minute, 0);
                    then.run();
                }, value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE), true).show(),
            value.get(Calendar.YEAR),
            value.get(Calendar.MONTH),
            value.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }
}
