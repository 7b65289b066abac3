package com.privevex.qruitend;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The "What period do you want to see?" control: a button that opens a picker of rolling
 * windows ending at the current month, and a line that shows the first day included.
 */
public final class PeriodFilter {

    /** The widest window offered. */
    public static final int MAX_MONTHS = 6;

    /** Indexed by the number of months before the current one that the window starts at. */
    private static final String[] LABELS = {
            "Current month",
            "Last month",
            "Last 2 months",
            "Last 3 months",
            "Last 4 months",
            "Last 5 months",
            "Last 6 months"
    };

    private final Activity activity;
    private final String items;
    private int months;

    private final Button button;
    private final TextView sinceText;

    /**
     * defaultMonths is used as an index into LABELS, so it must be from 0 to MAX_MONTHS.
     */
    private PeriodFilter(Activity activity, String items, int defaultMonths) {
        this.activity = activity;
        this.items = items;
        this.months = defaultMonths;
        button = activity.findViewById(R.id.periodFilter);
        sinceText = activity.findViewById(R.id.periodSince);
    }

    /**
     * Binds the control's row and wires it to open the picker. The row starts at
     * {@code defaultMonths} and calls {@code onChanged} whenever a different choice is made.
     *
     * @param items the plural noun used in the copy
     */
    public static PeriodFilter bind(Activity activity, String items, int defaultMonths, OnChange onChanged) {
        // show() runs right away so the row reflects the default before any choice is made.
        PeriodFilter filter = new PeriodFilter(activity, items, defaultMonths);
        filter.button.setOnClickListener(v -> filter.choose(onChanged));
        filter.show();
        return filter;
    }

    /** The currently selected window, in months. */
    public int months() {
        return months;
    }

    /** The first day included in the selected window, formatted for display. */
    public String since() {
        // Day 1 of the current month, stepped back by the selected number of months.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar.add carries across years. On 15 March with 6 months, the result is 1 September
        // of the previous year.
        calendar.add(Calendar.MONTH, -months);
        // Locale.ENGLISH keeps the month abbreviations the same whatever the device language.
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(calendar.getTime());
    }

    /** The empty-state line for a window holding no rows. */
    public String emptyTitle() {
        return "No " + items + " since " + since();
    }

    public String emptyHint() {
        // At MAX_MONTHS no longer window exists, so the hint explains the limit instead.
        return months < MAX_MONTHS
                ? "Pick a longer period to see earlier " + items + "."
                : "Only the last " + MAX_MONTHS + " months are kept here.";
    }

    private void show() {
        // The selected month count is also the label's index.
        button.setText(LABELS[months]);
        sinceText.setText("Showing " + items + " since " + since());
    }

    private void choose(OnChange onChanged) {
        Dialogs.builder(activity)
                .setTitle("Show " + items + " from")
                .setSingleChoiceItems(LABELS, months, (dialog, which) -> {
                    dialog.dismiss();
                    // Picking the current choice again only closes the dialog. onChanged is not
                    // called.
                    if (which != months) {
                        months = which;
                        show();
                        onChanged.onChange(months);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public interface OnChange {
        void onChange(int months);
    }
}
