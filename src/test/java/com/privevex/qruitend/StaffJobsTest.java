/*
 * Drives the admin screens end to end against the store behind them: EmployeesActivity's paged
 * list and search, EditEmployeeActivity's field checks, role change and password dialog, and
 * ShiftRequestsActivity answering each request kind. Rows only exist once the RecyclerView is
 * measured and laid out, so row() does that before asking for a view holder. Searches need the
 * main looper advanced past their delay before their results are awaited. Each test checks both
 * the screen and the stored records the screen changed.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;

import standin.backend.Store;

/** Admin jobs: employees, their details and passwords, and shift requests. */
public class StaffJobsTest extends AppTest {

    /**
     * These are the seeded admin and staff accounts; the employee list shows the admin as row 0
     * and the staff member as row 1.
     */
    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    /**
     * Advances the main looper's clock by ms, which runs anything posted with a delay up to then,
     * such as a pending search.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Measures the list at 1080 wide and up to 20000 tall and lays it out, so enough rows are
     * bound for findViewHolderForAdapterPosition to find the position. A position that still isn't
     * bound gives null, and reading itemView then throws a NullPointerException. Binding the last
     * loaded row is also how the paging tests pull the next page.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Workers A, B, C… with the emails w0@, w1@, w2@… */
    private void addWorkers(int count) {
        // Ids run from 1000. For i = 3 the name is Worker D and the email starts with w3. The
        // letter is 'A' + i, so past 26 workers it runs beyond Z into other characters, which the
        // tests never read.
        for (int i = 0; i < count; i++) {
            Store.Account a = new Store.Account();
            a.id = 1000 + i;
            a.name = "Worker " + (char) ('A' + i);
            a.email = "w" + i + "@qruitend.test";
            store().accounts.add(a);
        }
    }

    @Test
    public void employeesAreSearchedPagedAndShowTheirStates() {
        signIn(ADMIN);
        addWorkers(25);
        EmployeesActivity employees = start(EmployeesActivity.class);
        RecyclerView list = list(employees);
        // The two seeded accounts plus 25 workers make 27, so a first load of 20 shows that paging
        // is in effect.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        // Binding row 19, the last of the first page, pulls the second page, after which all 27
        // rows are loaded.
        row(list, 19);
        waitFor(() -> list.getAdapter().getItemCount() == 27);

        // The text matches only the fourth worker's email, so one row is left, named Worker D.
        type(employees, R.id.searchTxt, "w3@");
        idleFor(400);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Worker D", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());

        // A search with no match swaps the list for the empty state with its own title.
        type(employees, R.id.searchTxt, "nobody");
        idleFor(400);
        waitFor(() -> employees.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals("No employees found", ((TextView) employees.findViewById(R.id.emptyTitle)).getText().toString());

        // The next backend call is made to fail, so clearing the search reloads into an error
        // state whose title differs from the no-match one.
        backend.failNext = "Service down";
        type(employees, R.id.searchTxt, "");
        idleFor(400);
        waitFor(() -> "Couldn't load employees".equals(((TextView) employees.findViewById(R.id.emptyTitle)).getText().toString()));
    }

    @Test
    public void aNewSearchPagesFromItsOwnFirstPage() {
        signIn(ADMIN);
        // With 47 accounts, the first page and a second page give 40 rows.
        addWorkers(45);
        EmployeesActivity employees = start(EmployeesActivity.class);
        RecyclerView list = list(employees);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        row(list, 19);
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        // The word matches the 45 workers, so the search's own first page is 20 rows.
        type(employees, R.id.searchTxt, "worker");
        // The old rows are scrolled before the search's first page lands: the stand-in answers
        // only once the test lets go of it.
        synchronized (backend) {
            idleFor(400);
            row(list, 39);
        }
        // Only the search's first page may fill the list; appending a page of the old list, or
        // keeping its 40 rows, would leave a different count.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Settling runs anything still queued, and the count must still be 20 afterwards.
        settle();
        assertEquals(20, list.getAdapter().getItemCount());
    }

    @Test
    public void anAdminEditsAnEmployeeAndSetsTheirPassword() {
        signIn(ADMIN);
        EmployeesActivity employees = start(EmployeesActivity.class);
        RecyclerView list = list(employees);
        // Only the two seeded accounts exist in this test.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        row(list, 1).performClick();
        // The click only starts the editor, so its intent is read back and started by hand with
        // its employee extra.
        Intent open = shadowOf(employees).getNextStartedActivity();
        assertTrue(open.getStringExtra("employee").contains("Sam Staff"));

        EditEmployeeActivity edit = start(EditEmployeeActivity.class, open);
        Button save = edit.findViewById(R.id.headerAction);
        // Save stays disabled until a field changes. An invalid phone still enables it, and the
        // phone is only checked on save: four digits fall short of the 10 to 13 the rule asks.
        assertFalse(save.isEnabled());
        type(edit, R.id.phoneTxt, "12-34");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals("Enter 10 to 13 digits, e.g. 0123456789",
                ((TextInputLayout) edit.findViewById(R.id.phoneLayout)).getError());
        type(edit, R.id.phoneTxt, "0177777777");
        type(edit, R.id.positionTxt, "Supervisor");
        ((MaterialButtonToggleGroup) edit.findViewById(R.id.roleGroup)).check(R.id.roleAdmin);
        press(waitForDialog("Give admin access?"), AlertDialog.BUTTON_POSITIVE);
        save.performClick();
        // The editor finishes once the save is answered, and only then is the store read.
        waitFor(edit::isFinishing);
        Store.Account sam = account(STAFF);
        assertEquals("0177777777", sam.phone);
        assertEquals("Supervisor", sam.position);
        assertEquals(1, sam.role);

        EditEmployeeActivity again = start(EditEmployeeActivity.class, open);
        click(again, R.id.setPasswordBtn);
        AlertDialog dialog = waitForDialog("Set new password");
        ((TextView) dialog.findViewById(R.id.newPasswordTxt)).setText("short");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Use 8+ characters with a letter, a number and a symbol, and no spaces",
                ((TextInputLayout) dialog.findViewById(R.id.newPasswordLayout)).getError());
        ((TextView) dialog.findViewById(R.id.newPasswordTxt)).setText("Fresh#2027");
        ((TextView) dialog.findViewById(R.id.confirmPasswordTxt)).setText("Fresh#2027");
        // With a valid password typed into both fields, the dialog submits and closes.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !dialog.isShowing());

        // Signed out, so Login waits for the new password's reply instead of opening Dashboard.
        // The Login screen that logout opens is taken off the list of started screens.
        SharedPrefManager.getInstance(again).logout();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Login login = start(Login.class);
        type(login, R.id.emailTxt, STAFF);
        type(login, R.id.loginPassword, "Fresh#2027");
        click(login, R.id.loginBtn);
        // Reaching Dashboard with the new password shows the stored password is the one the admin
        // set.
        assertEquals(Dashboard.class.getName(), waitForNext(login));
    }

    @Test
    public void anAdminCannotTakeAwayTheirOwnAdminRole() {
        // signIn returns the admin's User so its id can be compared after the rename.
        User admin = signIn(ADMIN);
        EmployeesActivity employees = start(EmployeesActivity.class);
        RecyclerView list = list(employees);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Row 0 is the signed-in admin's own account.
        row(list, 0).performClick();
        EditEmployeeActivity self = start(EditEmployeeActivity.class, shadowOf(employees).getNextStartedActivity());
        // On one's own account the employee role can't be picked, and the reason is shown beneath
        // it.
        assertFalse(self.findViewById(R.id.roleEmployee).isEnabled());
        assertEquals("You can't remove your own admin access.",
                ((TextView) self.findViewById(R.id.roleHelp)).getText().toString());
        type(self, R.id.nameTxt, "Aisha Binti Admin");
        self.findViewById(R.id.headerAction).performClick();
        waitFor(self::isFinishing);
        // Saving one's own account also updates the user kept by SharedPrefManager: the name
        // changes and the id does not.
        assertEquals("Aisha Binti Admin", SharedPrefManager.getInstance(self).getUser().getName());
        assertEquals(admin.getId(), SharedPrefManager.getInstance(self).getUser().getId());
    }

    /**
     * Adds a request whose id is 4000 plus the list size, so ids stay distinct while requests are
     * only added. openSince may be null, as it is for a missed begin.
     */
    private Store.Request request(String kind, int uid, int eventId, LocalDateTime openSince) {
        Store.Request r = new Store.Request();
        r.id = 4000 + store().requests.size();
        r.uid = uid;
        r.eventId = eventId;
        r.kind = kind;
        r.openSince = openSince;
        store().requests.add(r);
        return r;
    }

    @Test
    public void shiftRequestsAreAnsweredAndLeaveTheList() {
        signIn(ADMIN);
        int sam = account(STAFF).id;
        Store.Event office = new Store.Event();
        office.id = 3000;
        office.name = office.title = "Office";
        store().events.add(office);
        // Seconds and nanos are zeroed so that times picked in whole minutes can equal stored
        // times exactly.
        LocalDateTime began = LocalDateTime.now().minusHours(3).withSecond(0).withNano(0);
        addScan(sam, 3000, "begin", began);
        // The unlock request covers the begin scan from three hours ago, which has no end.
        Store.Request open = request("unlock", sam, 3000, began);
        Store.Event depot = new Store.Event();
        depot.id = 3001;
        depot.name = depot.title = "Depot";
        store().events.add(depot);
        // A day-old split at the second event, with a split request on it.
        Store.Scan split = addScan(sam, 3001, "split", LocalDateTime.now().minusDays(1));
        Store.Request splitRequest = request("split", sam, 3001, split.time);
        // The missed-begin request is the admin's own, with a begin nine hours ago and the shift
        // already ended.
        Store.Request missed = request("missed_begin", account(ADMIN).id, 3001, null);
        missed.beginTime = LocalDateTime.now().minusHours(9).withSecond(0).withNano(0);
        missed.reason = "Phone died";
        missed.shiftEnded = true;

        ShiftRequestsActivity requests = start(ShiftRequestsActivity.class);
        RecyclerView list = list(requests);
        // There is one row per pending request, in the order they were added.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        row(list, 0).performClick();
        AlertDialog end = waitForDialog("End Sam Staff's shift");
        // Confirming before any end is picked is refused with the future-end error on the end time
        // field.
        press(end, AlertDialog.BUTTON_POSITIVE);
        TextInputLayout endLayout = end.findViewById(R.id.endTimeLayout);
        waitFor(() -> "The end can't be in the future".equals(String.valueOf(endLayout.getError())));
        end.findViewById(R.id.endTimeTxt).performClick();
        LocalDateTime picked = began.plusHours(2);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence the minus one.
        date.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the time picker that follows the date picker show.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(picked.getHour(), picked.getMinute());
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An end two hours after the begin is accepted: the request is approved and its row leaves
        // the list.
        press(end, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("approved", open.status);
        // The store must hold an end scan for that user at exactly the picked minute.
        assertTrue(store().scans.stream().anyMatch(s -> s.uid == sam && s.action.equals("end") && s.time.equals(picked)));

        row(list, 0).performClick();
        // Approving the split turns the stored split scan itself into an end scan.
        press(waitForDialog("Close Sam Staff's day"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("end", split.action);
        assertEquals("approved", splitRequest.status);

        row(list, 0).performClick();
        // Approving the missed begin adds a begin scan at the requested time and empties the list.
        press(waitForDialog("Aisha Admin forgot to scan in"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("approved", missed.status);
        assertTrue(store().scans.stream().anyMatch(s -> s.action.equals("begin") && s.time.equals(missed.beginTime)));
    }
}
