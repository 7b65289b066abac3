/*
 * Checks the payroll arithmetic and helpers without any seeded shifts. A calculator is opened for
 * the admin with no uid or event, and its fields are typed by hand. The leave summary is fed JSON
 * directly, and the export helper is given URLs of files served from the backend's files map,
 * keyed by the path after the root URL.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The rules behind payroll: arithmetic, the leave summary and the files. */
public class PayrollRulesTest extends AppTest {

    private SalaryCalculatorActivity calculator() {
        signIn("admin@qruitend.test");
        // Only a display name is passed, so no person or event is loaded.
        return start(SalaryCalculatorActivity.class, new Intent().putExtra("ev_name", "Sam"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void partTimersArePaidByTheHourAndNetCanGoBelowZero() {
        SalaryCalculatorActivity calc = calculator();
        // Part-timer mode takes an hourly rate and a number of days instead of a monthly basic.
        click(calc, R.id.partTimerCheck);
        type(calc, R.id.hourlyRate, "10");
        type(calc, R.id.totalWorkingDays, "2");
        type(calc, R.id.otHours, "3");
        type(calc, R.id.otRate, "15");
        click(calc, R.id.addAllowanceBtn);
        View row = ((LinearLayout) calc.findViewById(R.id.allowanceContainer)).getChildAt(0);
        ((TextView) row.findViewById(R.id.allowanceAmount)).setText("-20");
        type(calc, R.id.deductOther, "500");
        type(calc, R.id.shortHours, "4");
        click(calc, R.id.calculateBtn);
        // 160.00 is 10 an hour over 2 days of 8 hours, and the 4 short hours leave it unchanged.
        // Overtime is 3 × 15 = 45.
        assertEquals("RM 160.00", text(calc, R.id.resultBasic));
        assertEquals("RM 45.00", text(calc, R.id.resultOT));
        // A negative allowance is accepted and lowers gross: 160 + 45 − 20 = 185.
        assertEquals("RM -20.00", text(calc, R.id.resultAllowances));
        assertEquals("RM 185.00", text(calc, R.id.resultGross));
        assertEquals("- RM 500.00", text(calc, R.id.resultTotalDeduct));
        // Deductions may exceed gross, which gives a negative net: 185 − 500 = −315.
        assertEquals("RM -315.00", text(calc, R.id.resultNet));

        type(calc, R.id.totalWorkingDays, "0");
        click(calc, R.id.calculateBtn);
        // Zero picked days gives its own toast while workingDays is still set. When workingDays is
        // 0 as well, that check wins.
        assertEquals("No working days in the picked dates", ShadowToast.getTextOfLatestToast());
        type(calc, R.id.workingDays, "0");
        click(calc, R.id.calculateBtn);
        assertEquals("Please enter the working days", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaveSummaryPricesLeaveAndNamesMissingDays() throws Exception {
        SalaryCalculatorActivity calc = calculator();
        LinearLayout rows = calc.findViewById(R.id.leaveSummaryRows);
        // A second LeaveSummary on the same activity adds its rows after the eight already shown,
        // so its values are read from index 8.
        LeaveSummary summary = new LeaveSummary(calc);
        // Prices use 2600 a month, 26 days and 8 hours, so one day is 100 and one hour is 12.5.
        summary.show(new JSONObject("{\"day_types\":{\"UL\":1,\"ML\":1,\"PH\":2,\"PHOT\":1},\"ph_ot_hours\":4,"
                + "\"missing_days\":[\"2026-03-02\",\"2026-03-05\"]}"), 2600, 26, 8);
        String[] values = new String[8];
        for (int i = 0; i < 8; i++) {
            values[i] = ((TextView) rows.getChildAt(8 + i).findViewById(R.id.leaveRowValue)).getText().toString();
        }
        assertEquals("1 day\n\u2212 RM 100.00", values[0]);
        assertEquals("1 day", values[1]);
        assertEquals("2 days\n+ RM 200.00", values[5]);
        // Public-holiday overtime is a day's pay plus the hours at three times the hourly rate:
        // 100 + 4 × 12.5 × 3 = 250.
        assertEquals("1 day\n+ RM 250.00 (4 h \u00d7 3)", values[6]);
        assertEquals("0 days", values[7]);
        assertEquals("2 days have missing attendance (2 Mar, 5 Mar). Mark each one on the calendar before calculating the payslip.",
                summary.missingMessage());

        // With a basic of 0 the counts stay, but the money amounts are dropped.
        summary.refresh(0, 26, 8);
        assertEquals("1 day", ((TextView) rows.getChildAt(8).findViewById(R.id.leaveRowValue)).getText().toString());
        // Null data resets the values to a dash, clears the missing message and shows the hint.
        summary.show(null, 2600, 26, 8);
        assertEquals("\u2013", ((TextView) rows.getChildAt(8).findViewById(R.id.leaveRowValue)).getText().toString());
        assertNull(summary.missingMessage());
        assertEquals(View.VISIBLE, calc.findViewById(R.id.leaveSummaryHint).getVisibility());
    }

    @Test
    public void exportNamesFilesFromTheUrlAndSaysWhenThereAreNone() {
        SalaryCalculatorActivity calc = calculator();
        // A padded NULL and an empty URL both count as no files: a toast is shown and the activity
        // stays open.
        PayrollExportHelper.handlePayrollFiles(calc, " NULL ", "");
        assertEquals("Payroll saved, but no files were returned", ShadowToast.getTextOfLatestToast());
        assertFalse(calc.isFinishing());

        backend.files.put("payslips/march slip.xlsx", new byte[]{1, 2, 3});
        // The file name comes from the URL path. The query is dropped, and the encoded space ends
        // up as march_20slip.xlsx, holding the 3 bytes.
        PayrollExportHelper.handlePayrollFiles(calc, null, URLs.ROOT_URL + "payslips/march%20slip.xlsx?sig=1");
        File exports = new File(calc.getCacheDir(), "payroll_exports");
        waitFor(() -> new File(exports, "march_20slip.xlsx").length() == 3);
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(calc).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());

        backend.files.put("payslips/export", new byte[]{4});
        // A URL whose name has no extension is saved under a generated name: payroll_, then
        // digits, then .xlsx.
        PayrollExportHelper.shareExcel(calc, URLs.ROOT_URL + "payslips/export");
        waitFor(() -> Arrays.stream(exports.list()).anyMatch(name -> name.matches("payroll_\\d+\\.xlsx")));
    }
}
