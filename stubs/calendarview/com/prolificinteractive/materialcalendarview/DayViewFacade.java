/*
 * Stand-in for material-calendarview 2.x's DayViewFacade, which no registry here serves.
 */
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** What decorators set on one day: a background and spans over its number. */
public final class DayViewFacade {

    Drawable background;
    final List<Object> spans = new ArrayList<>();

    public void setBackgroundDrawable(Drawable drawable) {
        // A null drawable is kept here; the library throws instead.
        background = drawable;
    }

    public void addSpan(Object span) {
        spans.add(span);
    }
}
