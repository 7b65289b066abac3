/*
 * Drives the payroll screens end to end on a simulated device. A guest list opens the salary mode
 * selector, which opens the monthly or hourly calculator. The calculator's date field opens a
 * range calendar dialog that marks each day from recorded shift scans and lets leave or
 * missing-attendance fixes be set. calculatorFor seeds the shared store with one workplace event
 * and two shifts, and it must run first in each test because it sets the sam field that scan uses.
 * The static helpers find the open calendar dialog, page it to a day and tap it, idling the main
 * looper after each click so posted work settles before any assertion. Calculated payslips are
 * checked on screen, in the generated PDF's text and in the share intents.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import standin.backend.Store;

/** Payroll: the calculators, the range calendar, time rounding and the payslip viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayrollJobsTest extends AppTest {

    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";
    /**
     * Both days lie in the past and move with today's date, so the month the calendar shows
     * differs between runs; cell pages the calendar to the right month before it looks a day up.
     */
    static final LocalDate FULL_DAY = LocalDate.now().minusDays(8), SHORT_DAY = FULL_DAY.plusDays(1);

    /**
     * Account id of the staff member whose shifts are seeded. Only calculatorFor sets it, so shift
     * and scan must not run before calculatorFor.
     */
    private int sam;

    /** Sam works at the office: a full day (09:00–17:30) and a short one (09:00–15:00). */
    private Intent calculatorFor() {
        // Signs in as the admin account, which is then made the owner of the event below.
        signIn(ADMIN);
        sam = account(STAFF).id;
        Store.Event office = new Store.Event();
        // Id 3000 links the event to the scans that scan adds and to the event_id extra returned
        // below.
        office.id = 3000;
        office.uid = account(ADMIN).id;
        office.name = office.title = "Office";
        store().events.add(office);
        // These give 8.5 hours on the full day and 6 on the short one. The tests later read these
        // as 0.5 overtime hours and 2 short hours.
        shift(FULL_DAY, "09:00", "17:30");
        shift(SHORT_DAY, "09:00", "15:00");
        // These are the extras both calculator activities read. uid carries the staff id as a
        // string, and event_id matches the event above.
        return new Intent().putExtra("ev_name", "Sam Staff").putExtra("ev_title", STAFF)
                .putExtra("guest_id", "1").putExtra("uid", String.valueOf(sam)).putExtra("event_id", "3000");
    }

    private void shift(LocalDate day, String begin, String end) {
        scan(day, begin, "begin");
        // A null end leaves only a begin scan, which is how an unended shift is seeded.
        if (end != null) scan(day, end, "end");
    }

    private void scan(LocalDate day, String time, String action) {
        // Every scan goes to the staff member and event 3000, timed at the given day plus the
        // parsed HH:mm time.
        addScan(sam, 3000, action, LocalDateTime.of(day, LocalTime.parse(time)));
    }

    static Dialog calendarDialog() {
        // Searches from the newest dialog to the oldest. It returns the first one that is still
        // showing and holds the range calendar, so dismissed dialogs and dialogs opened on top of
        // the calendar are skipped. A null result means no calendar is open yet.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.rangeCalendarView) != null) return shown.get(i);
        }
        return null;
    }

    static View cell(MaterialCalendarView calendar, LocalDate day) {
        // The calendar library takes threetenbp dates, so the java.time day is rebuilt field by
        // field. Day cells carry their CalendarDay as a tag, which findViewWithTag then matches.
        CalendarDay key = CalendarDay.from(org.threeten.bp.LocalDate.of(day.getYear(), day.getMonthValue(), day.getDayOfMonth()));
        // Pages to the day's month first. Without this, a day outside the visible month has no
        // view and the lookup returns null.
        calendar.setCurrentDate(key);
        return calendar.findViewWithTag(key);
    }

    static void tap(MaterialCalendarView calendar, LocalDate day) {
        cell(calendar, day).performClick();
        // Runs the work the click posted to the main thread, such as opening a day's dialog,
        // before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the calendar from the start field and picks the range, leaving the dialog open. */
    static MaterialCalendarView pickRange(Activity calculator, LocalDate from, LocalDate to) {
        click(calculator, R.id.startDate);
        // The dialog is found only after the click has been processed; the two taps then set the
        // start and then the end.
        waitFor(() -> calendarDialog() != null);
        MaterialCalendarView calendar = calendarDialog().findViewById(R.id.rangeCalendarView);
        tap(calendar, from);
        tap(calendar, to);
        return calendar;
    }

    /** Waits for the day marks to come back after a change. */
    static void marksLoaded(Dialog calendar) {
        // Keys on the label's prefix, which appears once the missing days are counted. If the
        // range has no missing day the label reads differently and this wait cannot succeed, so
        // call it only when a missing day is expected.
        waitFor(() -> ((TextView) calendar.findViewById(R.id.rangeCalendarMissing)).getText().toString().startsWith("Missing attendance ("));
    }

    static void done() {
        // Closes the calendar with the chosen range and lets the calculator react to it.
        calendarDialog().findViewById(R.id.rangeCalendarDoneBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void anAdminOpensTheCalculatorFromAPersonOnAGuestList() {
        // Seeds the event and the shifts; the guest list then shows the single staff member as one
        // group.
        Intent extras = calculatorFor();
        MyEventJoinList people = start(MyEventJoinList.class, new Intent().putExtra("evID", "3000")
                .putExtra("type", "normal").putExtra("evTitle", "Office"));
        ExpandableListView groups = people.findViewById(R.id.myJoinListView);
        waitFor(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 1);
        // Builds the group's row view straight from the adapter and clicks its edit button. That
        // starts the mode selector with the person's uid and event id.
        groups.getExpandableListAdapter().getGroupView(0, false, null, groups).findViewById(R.id.edit).performClick();
        Intent selector = shadowOf(people).getNextStartedActivity();
        assertEquals(SalaryModeSelectorActivity.class.getName(), selector.getComponent().getClassName());
        assertEquals(String.valueOf(sam), selector.getStringExtra("uid"));
        assertEquals("3000", selector.getStringExtra("event_id"));

        SalaryModeSelectorActivity mode = start(SalaryModeSelectorActivity.class, selector);
        // Each mode button starts its own calculator with the same extras passed through.
        click(mode, R.id.monthlySalaryBtn);
        Intent monthly = shadowOf(mode).getNextStartedActivity();
        assertEquals(SalaryCalculatorActivity.class.getName(), monthly.getComponent().getClassName());
        assertEquals(extras.getStringExtra("ev_name"), monthly.getStringExtra("ev_name"));
        click(mode, R.id.hourlyRateBtn);
        Intent hourly = shadowOf(mode).getNextStartedActivity();
        assertEquals(SalaryCalculatorHourlyActivity.class.getName(), hourly.getComponent().getClassName());
        assertEquals("3000", hourly.getStringExtra("event_id"));
    }

    @Test
    public void monthlySalaryIsCalculatedSentSavedAndFilledInNextTime() throws Exception {
        Intent extras = calculatorFor();
        SalaryCalculatorActivity calculator = start(SalaryCalculatorActivity.class, extras);
        click(calculator, R.id.startDate);
        // Before a monthly basic is entered, the date field will not open the calendar. It puts
        // its error on the enclosing TextInputLayout, two parents up from the edit text.
        assertEquals("Enter the monthly basic",
                ((TextInputLayout) calculator.findViewById(R.id.monthlySalary).getParent().getParent()).getError());
        click(calculator, R.id.shareBtn);
        // Sharing needs a calculated payslip first.
        assertEquals("Please calculate first", ShadowToast.getTextOfLatestToast());
        type(calculator, R.id.monthlySalary, "3120");
        // 3120 gives 15.00 an hour, which is 3120 over 26 days of 8 hours. The overtime rate of
        // 22.50 is 1.5 times that.
        assertEquals("15.00", text(calculator, R.id.hourlyRate));
        assertEquals("22.50", text(calculator, R.id.otRate));
        type(calculator, R.id.epfPct, "11");
        // The day before the full day has no scans. When the full day is a Monday, it steps back
        // two days instead, so the unpaid day is a Saturday and never a Sunday.
        LocalDate unpaid = FULL_DAY.minusDays(FULL_DAY.getDayOfWeek() == DayOfWeek.MONDAY ? 2 : 1);
        MaterialCalendarView calendar = pickRange(calculator, unpaid, SHORT_DAY);
        // The day marks must be loaded before the tap, so that the unpaid day is already known to
        // be missing and its dialog opens.
        marksLoaded(calendarDialog());
        tap(calendar, unpaid);
        // The neutral button of the missing-attendance dialog opens the list of leave types. The
        // dialog's title carries the day in EEE, d MMM form.
        press(waitForDialog("Missing attendance: " + unpaid.format(DateTimeFormatter.ofPattern("EEE, d MMM"))),
                AlertDialog.BUTTON_NEUTRAL);
        // Item 0 is the unpaid leave type, as the first summary row confirms below. Picking it
        // saves the leave, and the day cell gains a DotSpan.
        dialog().getListView().performItemClick(dialog().getListView().getChildAt(0), 0, 0);
        waitFor(() -> ((Spanned) ((TextView) cell(calendar, unpaid)).getText()).getSpans(0, 1, DotSpan.class).length == 1);
        done();
        DateTimeFormatter slash = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        assertEquals(unpaid.format(slash) + " - " + SHORT_DAY.format(slash), text(calculator, R.id.startDate));
        // Closing the calendar fills the counts from the scans: 2 worked days, and the short day's
        // 6 hours leave 2 short hours.
        waitFor(() -> "2".equals(text(calculator, R.id.totalWorkingDays)) && "2".equals(text(calculator, R.id.shortHours)));
        // The full day's 8.5 hours give 0.5 overtime hours.
        assertEquals("0.5", text(calculator, R.id.otHours));
        LinearLayout leaveRows = calculator.findViewById(R.id.leaveSummaryRows);
        assertEquals(8, leaveRows.getChildCount());
        // The first summary row prices the unpaid day at one day of basic: 3120 / 26 = 120.
        assertEquals("1 day\n\u2212 RM 120.00", ((TextView) leaveRows.getChildAt(0).findViewById(R.id.leaveRowValue)).getText().toString());

        click(calculator, R.id.addAllowanceBtn);
        View row = ((LinearLayout) calculator.findViewById(R.id.allowanceContainer)).getChildAt(0);
        ((TextView) row.findViewById(R.id.allowanceName)).setText("Transport");
        ((TextView) row.findViewById(R.id.allowanceAmount)).setText("100");
        click(calculator, R.id.calculateBtn);
        assertEquals("RM 3120.00", text(calculator, R.id.resultBasic));
        // Overtime pay is 0.5 × 22.50 = 11.25. Gross is 3120 + 11.25 + the 100 allowance =
        // 3231.25.
        assertEquals("RM 11.25", text(calculator, R.id.resultOT));
        assertEquals("RM 3231.25", text(calculator, R.id.resultGross));
        // EPF is 11% of the basic: 0.11 × 3120 = 343.20. Total deductions come to 30.00 more than
        // that.
        assertEquals("- RM 343.20", text(calculator, R.id.resultEPF));
        assertEquals("- RM 373.20", text(calculator, R.id.resultTotalDeduct));
        // The net on screen is 3231.25 − 373.20 = 2858.05, before the unpaid leave is taken off.
        assertEquals("RM 2858.05", text(calculator, R.id.resultNet));
        assertEquals(unpaid.format(slash) + "  →  " + SHORT_DAY.format(slash) + "   (2 days)",
                text(calculator, R.id.summaryPeriod));
        Intent[] viewer = new Intent[1];
        // Calculating also starts the PDF viewer. The one-element array lets the polling lambda
        // keep the intent it finds.
        waitFor(() -> (viewer[0] = shadowOf(calculator).getNextStartedActivity()) != null);
        assertEquals(PayrollPdfViewerActivity.class.getName(), viewer[0].getComponent().getClassName());
        String pdf = viewer[0].getStringExtra("pdf_url");
        // The part of the PDF URL after /app/ (5 characters) is the file's key in the backend's
        // files map; the test then extracts the text of that PDF.
        String slip = new PDFTextStripper().getText(Loader.loadPDF(backend.files.get(pdf.substring(pdf.indexOf("/app/") + 5))));
        // The payslip also takes off the 120.00 of unpaid leave: 2858.05 − 120 = 2738.05.
        assertTrue(slip, slip.contains("Unpaid Leave (1 day): - RM 120.00") && slip.contains("Net pay: RM 2738.05"));
        click(calculator, R.id.shareBtn);
        // Share starts a chooser. Its inner send intent carries the PDF through the app's
        // FileProvider.
        Intent send = shadowOf(calculator).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals("com.privevex.qruitend.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Saving keeps the salary setup. A new calculator opened with the same extras reloads the
        // basic, the OT rate and the allowance row.
        click(calculator, R.id.saveBtn);
        waitFor(() -> "Salary details saved. They'll be filled in next time."
                .equals(ShadowToast.getTextOfLatestToast()));
        SalaryCalculatorActivity next = start(SalaryCalculatorActivity.class, extras);
        waitFor(() -> "3120".equals(text(next, R.id.monthlySalary)));
        assertEquals("22.50", text(next, R.id.otRate));
        waitFor(() -> ((LinearLayout) next.findViewById(R.id.allowanceContainer)).getChildCount() == 1);
    }

    @Test
    public void hourlyRateTakesTheWorkedHoursAndMakesAPayslip() {
        Intent extras = calculatorFor();
        SalaryCalculatorHourlyActivity calculator = start(SalaryCalculatorHourlyActivity.class, extras);
        // Picks only the two shift days and closes the calendar straight away.
        pickRange(calculator, FULL_DAY, SHORT_DAY);
        done();
        // The field with id workingDays receives the total worked hours: 8.5 + 6 = 14.5.
        waitFor(() -> "14.5".equals(text(calculator, R.id.workingDays)));
        click(calculator, R.id.calculateBtn);
        // Calculate checks the position first and then the field with id workingHours, whose error
        // text calls it the hourly rate. Each error stops the calculation.
        assertEquals("Position / Role", ((TextView) calculator.findViewById(R.id.empPosition)).getError().toString());
        type(calculator, R.id.empPosition, "Cashier");
        click(calculator, R.id.calculateBtn);
        assertEquals("Hourly Rate", ((TextView) calculator.findViewById(R.id.workingHours)).getError().toString());
        type(calculator, R.id.workingHours, "12");
        click(calculator, R.id.calculateBtn);
        Intent[] opened = new Intent[1];
        // A valid calculation opens the PDF viewer.
        waitFor(() -> (opened[0] = shadowOf(calculator).getNextStartedActivity()) != null);
        assertEquals(PayrollPdfViewerActivity.class.getName(), opened[0].getComponent().getClassName());

        click(calculator, R.id.saveBtn);
        SalaryCalculatorHourlyActivity next = start(SalaryCalculatorHourlyActivity.class, extras);
        // The saved rate comes back in a fresh calculator opened for the same person.
        waitFor(() -> "12".equals(text(next, R.id.workingHours)));

        // Starts the viewer from the intent the calculator sent. One rendered page and a hidden
        // empty text show that the PDF loaded.
        PayrollPdfViewerActivity viewer = start(PayrollPdfViewerActivity.class, opened[0]);
        LinearLayout pages = viewer.findViewById(R.id.pageContainer);
        waitFor(() -> pages.getChildCount() == 1);
        assertEquals(View.GONE, viewer.findViewById(R.id.emptyText).getVisibility());

        // Both share buttons go through a chooser; the first one sends the PDF through the
        // FileProvider.
        click(viewer, R.id.sharePdfBtn);
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.privevex.qruitend.fileprovider", pdf.getAuthority());
        click(viewer, R.id.shareExcelBtn);
        waitFor(() -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        Intent excel = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The Excel share uses a spreadsheetml MIME type and an .xlsx file.
        assertTrue(excel.getType().contains("spreadsheetml"));
        assertTrue(((Uri) excel.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".xlsx"));
    }

    @Test
    public void theCalendarMarksDaysShowsHoursAndSetsAndDeletesLeave() {
        Intent extras = calculatorFor();
        // A day after the short one with only a 10:00 begin, so its shift never ended.
        LocalDate unended = SHORT_DAY.plusDays(1);
        shift(unended, "10:00", null);
        LocalDate missing = FULL_DAY.minusDays(1);
        // The missing day steps back past a Sunday, as in the monthly test. from is a copy because
        // the lambdas below need an effectively final variable.
        if (missing.getDayOfWeek() == DayOfWeek.SUNDAY) missing = missing.minusDays(1);
        LocalDate from = missing;
        SalaryCalculatorActivity calculator = start(SalaryCalculatorActivity.class, extras);
        // A basic must be entered before the date field will open the calendar.
        type(calculator, R.id.monthlySalary, "2600");
        MaterialCalendarView calendar = pickRange(calculator, from, unended);
        Dialog dialog = calendarDialog();
        // The legend counts the full day, the short day, at least one missing day, and 2 working
        // days from the scans.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.rangeCalendarFull)).getText().toString().equals("Full hours (1 day)"));
        assertEquals("Short hours (1 day)", ((TextView) dialog.findViewById(R.id.rangeCalendarShort)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.rangeCalendarMissing)).getText().toString().startsWith("Missing attendance ("));
        waitFor(() -> ((TextView) dialog.findViewById(R.id.rangeCalendarWorkingDays)).getText().toString().startsWith("Working days: 2"));

        // Tapping a worked day shows its scanned times and paid hours: 09:00 to 17:30 is 8.5
        // hours.
        tap(calendar, FULL_DAY);
        AlertDialog worked = dialog();
        assertTrue(message(worked).contains("Scanned: 09:00–17:30"));
        assertTrue(message(worked).contains("Paid: 8.5 hours"));
        press(worked, AlertDialog.BUTTON_POSITIVE);

        tap(calendar, from);
        AlertDialog md = waitForDialog("Missing attendance: " + from.format(DateTimeFormatter.ofPattern("EEE, d MMM")));
        // Saving with Pay basic unticked and no extra hours is refused. The error goes on the
        // extra-hours field and the dialog stays open.
        press(md, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tick Pay basic or enter extra hours (or select Unpaid Leave)",
                ((TextInputLayout) md.findViewById(R.id.missingExtraLayout)).getError());
        ((CheckBox) md.findViewById(R.id.missingPayBasic)).setChecked(true);
        press(md, AlertDialog.BUTTON_POSITIVE);
        // Once the fix is saved, the day's cell text carries one DotSpan.
        waitFor(() -> ((Spanned) ((TextView) cell(calendar, from)).getText()).getSpans(0, 1, DotSpan.class).length == 1);

        tap(calendar, from);
        AlertDialog detail = dialog();
        // Tapping a marked day opens its detail dialog instead. The positive button there removes
        // the mark, and the dot goes.
        assertEquals("Missing Data · Basic paid", ((TextView) detail.findViewById(R.id.leaveDetailTypeName)).getText().toString());
        press(detail, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ((Spanned) ((TextView) cell(calendar, from)).getText()).getSpans(0, 1, DotSpan.class).length == 0);
        // Waits for the marks to reload, so the day counts as missing again before the next tap.
        marksLoaded(dialog);

        tap(calendar, from);
        press(waitForDialog("Missing attendance: " + from.format(DateTimeFormatter.ofPattern("EEE, d MMM"))),
                AlertDialog.BUTTON_NEUTRAL);
        AlertDialog types = dialog();
        ListView choices = types.getListView();
        // Picks the leave type at index 5, which also marks the day.
        choices.performItemClick(choices.getChildAt(5), 5, 5);
        waitFor(() -> ((Spanned) ((TextView) cell(calendar, from)).getText()).getSpans(0, 1, DotSpan.class).length == 1);

        marksLoaded(dialog);
        tap(calendar, unended);
        AlertDialog paid = waitForDialog("Missing attendance: " + unended.format(DateTimeFormatter.ofPattern("EEE, d MMM")));
        ((CheckBox) paid.findViewById(R.id.missingPayBasic)).setChecked(true);
        press(paid, AlertDialog.BUTTON_POSITIVE);
        // Paying basic on the unended day settles the last missing day, so the legend reports
        // none.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.rangeCalendarMissing)).getText().toString().equals("No missing attendance"));
        tap(calendar, unended);
        // The detail dialog's positive button removes that mark again, so the day is missing once
        // more.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        marksLoaded(dialog);
        tap(calendar, unended);
        AlertDialog forgot = waitForDialog("Missing attendance: " + unended.format(DateTimeFormatter.ofPattern("EEE, d MMM")));
        // The missing-attendance dialog shows the open shift's begin time.
        assertTrue(((TextView) forgot.findViewById(R.id.missingDataMessage)).getText().toString().startsWith("The shift began at 10:00"));
        forgot.findViewById(R.id.missingShiftTimes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the forgot-to-scan-in fix turns the recorded 10:00 begin into the end. It
        // also adds a begin at 02:00, eight hours earlier.
        press(waitForDialog("They forgot to scan in?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> store().scans.stream().anyMatch(s -> s.action.equals("begin")
                && s.time.equals(LocalDateTime.of(unended, LocalTime.of(2, 0)))));
        assertTrue(store().scans.stream().anyMatch(s -> s.action.equals("end")
                && s.time.equals(LocalDateTime.of(unended, LocalTime.of(10, 0)))));

        // A day two days before the range start is still enabled. Tapping it starts a new
        // selection, and the hint goes back to asking for a start date.
        View before = cell(calendar, from.minusDays(2));
        assertTrue(before.isEnabled());
        before.performClick();
        assertEquals("Tap a start date, then an end date",
                ((TextView) dialog.findViewById(R.id.rangeCalendarHint)).getText().toString());
    }

    @Test
    public void missingAttendanceBlocksCalculate() {
        Intent extras = calculatorFor();
        LocalDate missing = FULL_DAY.minusDays(1);
        if (missing.getDayOfWeek() == DayOfWeek.SUNDAY) missing = missing.minusDays(1);
        // A pending missed_begin request for the missing day, for the staff member at 09:00.
        Store.Request forgot = new Store.Request();
        forgot.uid = sam;
        forgot.eventId = 3000;
        forgot.kind = "missed_begin";
        forgot.beginTime = LocalDateTime.of(missing, LocalTime.of(9, 0));
        forgot.reason = "Phone died";
        store().requests.add(forgot);
        SalaryCalculatorActivity calculator = start(SalaryCalculatorActivity.class, extras);
        type(calculator, R.id.monthlySalary, "2600");
        pickRange(calculator, missing, SHORT_DAY);
        done();
        // With a missing day inside the range, the summary shows its missing-attendance note.
        waitFor(() -> calculator.findViewById(R.id.leaveSummaryMissing).getVisibility() == View.VISIBLE);
        click(calculator, R.id.calculateBtn);
        // Calculate is blocked by a Missing attendance dialog. Its positive button reopens the
        // calendar, where the range is picked again.
        press(waitForDialog("Missing attendance"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> calendarDialog() != null);
        MaterialCalendarView calendar = calendarDialog().findViewById(R.id.rangeCalendarView);
        tap(calendar, missing);
        tap(calendar, SHORT_DAY);
        // Waits for the marks to load before tapping the missing day.
        waitFor(() -> ((TextView) calendarDialog().findViewById(R.id.rangeCalendarFull)).getText().toString().startsWith("Full hours ("));
        tap(calendar, missing);
        // Because a missed-begin request exists for that day, tapping it opens the request dialog,
        // titled with the person's name, instead of the plain missing-attendance dialog.
        waitForDialog("Sam Staff forgot to scan in");
    }

    @Test
    public void workTimeRoundingIsSavedAndChangesThePaidHours() {
        Intent extras = calculatorFor();
        SalaryCalculatorActivity calculator = start(SalaryCalculatorActivity.class, extras);
        type(calculator, R.id.monthlySalary, "2600");
        // The rounding options become enabled only after a basic is entered, and half-hour
        // rounding is the default.
        waitFor(() -> calculator.findViewById(R.id.timeRoundingFull).isEnabled());
        assertTrue(((Checkable) calculator.findViewById(R.id.timeRoundingHalf)).isChecked());
        pickRange(calculator, FULL_DAY, SHORT_DAY);
        done();
        // With half-hour rounding the full day keeps its 8.5 hours, which gives 0.5 overtime
        // hours.
        waitFor(() -> "0.5".equals(text(calculator, R.id.otHours)));
        // Switching to full-hour rounding removes the overtime, and the help text changes to
        // describe the full-hour rule.
        click(calculator, R.id.timeRoundingFull);
        waitFor(() -> "0".equals(text(calculator, R.id.otHours)));
        assertTrue(text(calculator, R.id.timeRoundingHelp).startsWith("Clock-in 8:30 counts from 9:00"));
    }
}
