/*
 * Stand-in for material-calendarview 2.x's DayViewDecorator, which no registry here serves.
 */
package com.prolificinteractive.materialcalendarview;

/** Decorates the days it chooses. */
public interface DayViewDecorator {

    boolean shouldDecorate(CalendarDay day);

    void decorate(DayViewFacade view);
}
