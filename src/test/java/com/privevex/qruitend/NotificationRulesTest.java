/*
 * Tests how a notification is read from JSON and how the dashboard's unread badge shows the count.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** The rules behind the inbox and the home badges. */
public class NotificationRulesTest extends AppTest {

    @Test
    public void onlyWholeSecondUtcTimesAreRead() throws Exception {
        // Only a whole-second UTC time ending in Z is parsed, into epoch milliseconds. Fractional
        // seconds, an offset or a missing field all leave createdAt at 0, and an empty object also
        // gives an empty title and isRead false.
        AppNotification n = new AppNotification(new JSONObject(
                "{\"id\":4,\"title\":\"T\",\"body\":\"B\",\"is_read\":true,\"created_at\":\"2026-01-02T03:04:05Z\"}"));
        assertEquals(1767323045000L, n.createdAt);
        assertTrue(n.isRead);
        assertEquals(0, new AppNotification(new JSONObject("{\"created_at\":\"2026-01-02T03:04:05.120Z\"}")).createdAt);
        assertEquals(0, new AppNotification(new JSONObject("{\"created_at\":\"2026-01-02T03:04:05+08:00\"}")).createdAt);
        AppNotification empty = new AppNotification(new JSONObject("{}"));
        assertEquals(0, empty.createdAt);
        assertEquals("", empty.title);
        assertFalse(empty.isRead);
    }

    @Test
    public void unreadBadgeCapsAtNinetyNineAndHidesAtZero() {
        User staff = signIn("staff@qruitend.test");
        Dashboard dashboard = start(Dashboard.class);
        TextView badge = dashboard.findViewById(R.id.notificationsBadge);
        settle();
        // With no notifications both the badge and qrTotal stay hidden.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.qrTotal).getVisibility());

        // Adds 100 unread notifications, then sends the broadcast that makes the dashboard
        // refresh. Any count above 99 shows as 99+.
        for (int i = 0; i < 100; i++) store().notify(staff.getId(), "N" + i, "");
        dashboard.sendBroadcast(new Intent(MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(dashboard.getPackageName()));
        waitFor(() -> "99+".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
    }
}
