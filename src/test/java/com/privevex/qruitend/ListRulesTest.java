/*
 * Exercises list-screen rules under Robolectric: the period filter's labels, empty-state text and
 * change callback; how an expandable adapter groups scans into cards; the refusal of a
 * location-bound event that has no picked place; and the reload of each list screen when the
 * network comes back. Each test signs in through the base class, starts a screen and drives it
 * with clicks, dialog picks and waits. The offline test loops over seven screens and repeats the
 * same cut, snackbar, restore and return sequence on each one.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The rules behind the lists: the period filter, the scan cards and the place check. */
public class ListRulesTest extends AppTest {

    /**
     * Builds the "since" text the filter is expected to show: the first day of the month a given
     * number of months back, formatted as day, short English month name and year.
     */
    private static String firstOfMonth(int monthsBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(c.getTime());
    }

    @Test
    public void periodFilterNamesItsMonthsAndFiresOnlyOnAChange() {
        signIn("staff@qruitend.test");
        EventListing screen = start(EventListing.class);
        List<Integer> changes = new ArrayList<>();
        // Binds the filter with one month as the starting period. Every period the callback
        // reports goes into the changes list, so the test can tell a real change from a repeated
        // pick.
        PeriodFilter filter = PeriodFilter.bind(screen, "scans", 1, changes::add);
        assertEquals("Last month", ((TextView) screen.findViewById(R.id.periodFilter)).getText().toString());
        assertEquals("Showing scans since " + firstOfMonth(1),
                ((TextView) screen.findViewById(R.id.periodSince)).getText().toString());
        assertEquals("No scans since " + firstOfMonth(1), filter.emptyTitle());
        assertEquals("Pick a longer period to see earlier scans.", filter.emptyHint());

        // The choice at position 1 is the one-month period the filter already holds, so the
        // callback must not fire and changes stays empty.
        click(screen, R.id.periodFilter);
        AlertDialog choose = waitForDialog("Show scans from");
        ListView choices = choose.getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertTrue(changes.isEmpty());
        click(screen, R.id.periodFilter);
        ListView again = waitForDialog("Show scans from").getListView();
        // Choosing position 6 reports 6 exactly once. The label, months() and the empty hint then
        // all follow the new period, and the hint's wording differs from the one-month case.
        again.performItemClick(again.getChildAt(6), 6, 6);
        assertEquals(Arrays.asList(6), changes);
        assertEquals(6, filter.months());
        assertEquals("Last 6 months", ((TextView) screen.findViewById(R.id.periodFilter)).getText().toString());
        assertEquals("Only the last 6 months are kept here.", filter.emptyHint());
    }

    @Test
    public void scansPairIntoCardsFromInToOut() {
        // Six scans over two days with mixed roles. The expected three cards show that the adapter
        // merges several scans into one card, not one card per scan.
        String[] times = {"2026-03-02 09:00:00", "2026-03-02 12:00:00", "2026-03-02 13:00:00",
                "2026-03-02 17:45:00", "2026-03-02 18:00:00", "2026-03-03 08:00:00"};
        String[] roles = {"in", "double", "double", "out", "", "out"};
        // Each list holds one array per group, so index 0 of every list belongs to the single
        // group the adapter is given.
        ArrayList<String[]> created = new ArrayList<>(), ids = new ArrayList<>(), labels = new ArrayList<>(),
                rolesList = new ArrayList<>();
        created.add(times);
        ids.add(new String[]{"1", "2", "3", "4", "5", "6"});
        labels.add(new String[]{"", "", "", "", "", ""});
        rolesList.add(roles);
        signIn("staff@qruitend.test");
        // The adapter is built directly, with a started Dashboard as its context. The one-element
        // arrays describe one group, and the last four lists carry that group's scans.
        AdapterMyJoinEventsExpandable adapter = new AdapterMyJoinEventsExpandable(start(Dashboard.class), false,
                "normal", "9", new String[]{"1"}, new String[]{"2"}, new String[]{"Sam"}, new String[]{""},
                new String[]{""}, new String[]{""}, new String[]{""}, new String[]{times[0]},
                created, ids, labels, rolesList);
        assertEquals(3, adapter.getChildrenCount(0));
    }

    @Test
    public void aPlaceBoundFormWithoutAPlaceSaysSoAndSendsNothing() {
        signIn("admin@qruitend.test");
        CreateEventActivity create = start(CreateEventActivity.class);
        type(create, R.id.eventNameTxt, "Team dinner");
        type(create, R.id.addressTxt, "Menara KL");
        // The switch is turned on only after the name and address are filled, so the missing map
        // pick is the only reason left for a refusal.
        SwitchMaterial bound = create.findViewById(R.id.locationBoundSwitch);
        bound.setChecked(true);
        assertTrue(bound.isChecked());
        click(create, R.id.addEvent);
        assertEquals("Pick the location on the map first.",
                ((TextView) create.findViewById(R.id.locationBoundText)).getText().toString());
        // settle runs pending work, so the checks below prove that no dialog opened, no event
        // reached the store and the screen stayed open.
        settle();
        assertTrue(dialog() == null);
        assertTrue(store().events.isEmpty());
        assertFalse(create.isFinishing());
    }

    @Test
    public void aListOpenedOfflineLoadsOnReturnFromTheSettingsItsSnackbarOpens() {
        signIn("admin@qruitend.test");
        // Keeps the live network info so each loop turn can cut the network before starting a
        // screen and restore it afterwards.
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        List<Class<? extends Activity>> screens = Arrays.asList(EventListing.class, MyEventJoinList.class,
                BussCardList.class, MyJoinedList.class, MyMemberList.class, MyPostList.class,
                JoinedNotificationActivity.class);
        for (Class<? extends Activity> type : screens) {
            // With no active network the screen should offer the snackbar instead of loading, so
            // its empty view stays GONE after settle.
            network.setActiveNetworkInfo(null);
            Activity screen = start(type, new Intent().putExtra("evID", "1").putExtra("type", "normal"));
            // The notification screen uses noFound for its empty view, while the other screens use
            // emptyState.
            int empty = type == JoinedNotificationActivity.class ? R.id.noFound : R.id.emptyState;
            settle();
            assertEquals(View.GONE, screen.findViewById(empty).getVisibility());
            // The snackbar action starts a settings screen. The network is restored before that
            // screen's cancelled result is delivered, and that result is what should make the list
            // load.
            screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            network.setActiveNetworkInfo(online);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            // The empty view turning VISIBLE marks that the load ran after the return.
            waitFor(() -> screen.findViewById(empty).getVisibility() == View.VISIBLE);
        }
    }
}
