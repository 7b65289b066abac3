/*
 * Stand-in for material-calendarview 2.x's CalendarDay, which no registry here serves.
 * Written from RangeCalendarDialog's calls: a day on threetenbp's LocalDate.
 */
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

/** One day of the calendar. */
public final class CalendarDay {

    private final LocalDate date;

    private CalendarDay(LocalDate date) {
        this.date = date;
    }

    public static CalendarDay from(LocalDate date) {
        return date == null ? null : new CalendarDay(date);
    }

    public LocalDate getDate() {
        return date;
    }

    /** Whether this day lies between min and max, both inclusive; a null bound is open. */
    public boolean isInRange(CalendarDay min, CalendarDay max) {
        return !(min != null && date.isBefore(min.date)) && !(max != null && date.isAfter(max.date));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
