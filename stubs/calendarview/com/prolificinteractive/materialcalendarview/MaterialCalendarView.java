/*
 * Stand-in for material-calendarview 2.x's MaterialCalendarView, which no registry here serves.
 * Written from RangeCalendarDialog's calls: a month grid with paging, single and range
 * selection, date limits and day decorators, drawn with plain views.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A month of days to pick from, one month shown at a time. */
public class MaterialCalendarView extends LinearLayout {

    public static final int SELECTION_MODE_NONE = 0;
    public static final int SELECTION_MODE_SINGLE = 1;
    public static final int SELECTION_MODE_RANGE = 3;

    public interface OnDateSelectedListener {
        void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates);
    }

    /** The date limits, changed through state().edit(). */
    public final class State {
        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public final class StateBuilder {
        private CalendarDay min = minimum, max = maximum;

        public StateBuilder setMinimumDate(CalendarDay day) {
            min = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            max = day;
            return this;
        }

        public void commit() {
            minimum = min;
            maximum = max;
            if (minimum != null && month.isBefore(minimum.getDate().withDayOfMonth(1))) {
                month = minimum.getDate().withDayOfMonth(1);
            } else if (maximum != null && month.isAfter(maximum.getDate())) {
                month = maximum.getDate().withDayOfMonth(1);
            }
            render();
        }
    }

    private static final int SELECTED_COLOR = Color.parseColor("#1565C0");

    private final TextView title;
    private final Button previous, next;
    private final TextView[] cells = new TextView[42];
    private final List<CalendarDay> selected = new ArrayList<>();
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    private CalendarDay minimum, maximum;
    private int selectionMode = SELECTION_MODE_SINGLE;
    private OnDateSelectedListener dateListener;
    private OnRangeSelectedListener rangeListener;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float dp = context.getResources().getDisplayMetrics().density;

        LinearLayout header = new LinearLayout(context);
        previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> showMonth(month.minusMonths(1)));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> showMonth(month.plusMonths(1)));
        header.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header);

        // Weeks start on Sunday.
        LinearLayout weekdays = new LinearLayout(context);
        LocalDate sunday = LocalDate.of(2023, 1, 1);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(sunday.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays);

        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, 0, 0, Math.round(8 * dp));
                cell.setOnClickListener(v -> onDayClicked((CalendarDay) v.getTag()));
                cells[row * 7 + col] = cell;
                week.addView(cell, new LayoutParams(0, Math.round(44 * dp), 1));
            }
            addView(week);
        }
        render();
    }

    public State state() {
        return new State();
    }

    public void setSelectionMode(int mode) {
        // The selection is always cleared here, while the library clears it only when switching to
        // range or none, and on a switch to single keeps the most recently selected day.
        selectionMode = mode;
        clearSelection();
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        rangeListener = listener;
    }

    /** Shows the month of the given day. */
    public void setCurrentDate(CalendarDay day) {
        if (day != null) showMonth(day.getDate().withDayOfMonth(1));
    }

    public void clearSelection() {
        selected.clear();
        render();
    }

    public void setDateSelected(CalendarDay day, boolean select) {
        if (day == null) return;
        selected.remove(day);
        if (select) selected.add(day);
        render();
    }

    /** The most recently selected day, or null. */
    public CalendarDay getSelectedDate() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public List<CalendarDay> getSelectedDates() {
        return new ArrayList<>(selected);
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        render();
    }

    public void removeDecorator(DayViewDecorator decorator) {
        decorators.remove(decorator);
        render();
    }

    public void removeDecorators() {
        decorators.clear();
        render();
    }

    public void invalidateDecorators() {
        render();
    }

    private void showMonth(LocalDate first) {
        month = first;
        render();
    }

    private void onDayClicked(CalendarDay day) {
        if (day == null || selectionMode == SELECTION_MODE_NONE) return;
        boolean nowSelected = !selected.contains(day);
        // A tap on the already selected day unselects it here, while the library's single mode
        // always selects the tapped day and reports it as selected.
        if (selectionMode == SELECTION_MODE_SINGLE) {
            selected.clear();
            setDateSelected(day, nowSelected);
            if (dateListener != null) dateListener.onDateSelected(this, day, nowSelected);
            return;
        }
        // Range mode: a first tap picks a day, a second tap on another day picks the range
        // between them, and a tap after a range starts over.
        if (selected.size() == 1 && !selected.get(0).equals(day)) {
            LocalDate a = selected.get(0).getDate(), b = day.getDate();
            LocalDate from = a.isBefore(b) ? a : b, to = a.isBefore(b) ? b : a;
            selected.clear();
            for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                selected.add(CalendarDay.from(d));
            }
            render();
            if (rangeListener != null) rangeListener.onRangeSelected(this, getSelectedDates());
            return;
        }
        if (selected.size() > 1) {
            selected.clear();
            nowSelected = true;
        }
        setDateSelected(day, nowSelected);
        if (dateListener != null) dateListener.onDateSelected(this, day, nowSelected);
    }

    private void render() {
        if (title == null) return;
        title.setText(month.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + month.getYear());
        previous.setEnabled(minimum == null || minimum.getDate().isBefore(month));
        next.setEnabled(maximum == null || maximum.getDate().isAfter(month.plusMonths(1).minusDays(1)));
        int offset = month.getDayOfWeek().getValue() % 7;
        int length = month.lengthOfMonth();
        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > length) {
                cell.setTag(null);
                cell.setText("");
                cell.setBackground(null);
                cell.setEnabled(false);
                continue;
            }
            CalendarDay day = CalendarDay.from(month.withDayOfMonth(dayOfMonth));
            boolean enabled = day.isInRange(minimum, maximum);
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) decorator.decorate(facade);
            }
            SpannableString text = new SpannableString(String.valueOf(dayOfMonth));
            for (Object span : facade.spans) {
                text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            cell.setTag(day);
            cell.setText(text);
            cell.setEnabled(enabled);
            cell.setTextColor(enabled ? Color.BLACK : Color.LTGRAY);
            if (selected.contains(day)) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(SELECTED_COLOR);
                cell.setBackground(circle);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackground(facade.background);
            }
        }
    }
}
