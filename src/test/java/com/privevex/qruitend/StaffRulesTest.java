/*
 * Checks ShiftTimes' parsing and formatting of the server's time text. It also checks the detail,
 * name and initial texts on ShiftRequestsActivity's rows, one row per request kind.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.LocalDateTime;
import java.util.Calendar;

import standin.backend.Store;

/** The rules behind the admin screens: shift times and the request texts. */
public class StaffRulesTest extends AppTest {

    @Test
    public void shiftTimesKeepTheServersDigits() {
        // The server's seconds are dropped, dayAndTime leaves out the year, and time keeps only
        // hours and minutes.
        assertEquals("2 Mar 2026, 09:15", ShiftTimes.display("2026-03-02 09:15:40"));
        assertEquals("2 Mar, 09:15", ShiftTimes.dayAndTime("2026-03-02 09:15:40"));
        assertEquals("23:05", ShiftTimes.time("2026-03-02 23:05:00"));
        // Text that doesn't parse is shown as it came.
        assertEquals("soon", ShiftTimes.display("soon"));
        // Only a space between date and time is read, so the form with a T gives null.
        assertNull(ShiftTimes.parseServer("2026-03-02T09:15:40"));
        // 09:15:40 plus 8 * HOUR_MS is 17:15:40, and forServer writes whole minutes, giving 17:15.
        Calendar at = ShiftTimes.at(ShiftTimes.parseServer("2026-03-02 09:15:40").getTime() + 8 * ShiftTimes.HOUR_MS);
        assertEquals("2026-03-02 17:15", ShiftTimes.forServer(at));
        // onDay sets the given hour on the given day, with minutes at zero.
        assertEquals("2026-03-02 09:00", ShiftTimes.forServer(ShiftTimes.onDay("2026-03-02", 9)));
        // An unreadable day falls back to today, still at the given hour.
        Calendar today = ShiftTimes.onDay("not a date", 17);
        assertEquals(ShiftTimes.now().get(Calendar.DAY_OF_YEAR), today.get(Calendar.DAY_OF_YEAR));
        assertEquals(17, today.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void requestRowsSayWhatEachRequestAsks() {
        signIn("admin@qruitend.test");
        Store.Account nameless = new Store.Account();
        nameless.id = 77;
        // An empty name makes the row fall back to the email for the name, and to its first
        // letter, capitalised, for the initial.
        nameless.name = "";
        nameless.email = "x@qruitend.test";
        store().accounts.add(nameless);
        Store.Event office = new Store.Event();
        office.id = 5;
        office.name = office.title = "Office";
        store().events.add(office);
        String[] kinds = {"unlock", "split", "missed_begin"};
        for (String kind : kinds) {
            Store.Request r = new Store.Request();
            r.id = 60 + store().requests.size();
            // Only the split request belongs to the nameless account, so row 1 shows the fallback
            // texts.
            r.uid = kind.equals("split") ? 77 : account("staff@qruitend.test").id;
            r.eventId = 5;
            r.kind = kind;
            r.openSince = LocalDateTime.of(2026, 3, 2, 9, 15, 40);
            r.beginTime = LocalDateTime.of(2026, 3, 2, 9, 0);
            // requestedAt at 17:30 today becomes the end of the missed-begin range.
            r.requestedAt = LocalDateTime.now().withHour(17).withMinute(30).withSecond(0).withNano(0);
            store().requests.add(r);
        }
        ShiftRequestsActivity screen = start(ShiftRequestsActivity.class);
        RecyclerView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Measuring and laying out binds all three rows before their texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        // Each kind has its own wording. An unlock names the open begin and a split names the
        // split time. A missed begin gives a range: the begin's day and time, then the time it was
        // asked.
        assertEquals("Office\nBegan 2 Mar 2026, 09:15, no END SHIFT", text(list, 0, R.id.detail));
        assertEquals("Office\nSplit at 2 Mar 2026, 09:15, didn't come back", text(list, 1, R.id.detail));
        assertEquals("x@qruitend.test", text(list, 1, R.id.name));
        assertEquals("X", text(list, 1, R.id.initial));
        assertEquals("Office\nForgot to scan in: 2 Mar, 09:00 – 17:30", text(list, 2, R.id.detail));
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
