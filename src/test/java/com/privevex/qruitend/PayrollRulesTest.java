package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules behind payroll: arithmetic, the leave summary, the API wrappers and the files. */
public class PayrollRulesTest extends AppTest {

    private SalaryCalculatorActivity calculator() {
        signIn("admin@qruitend.test");
        return start(SalaryCalculatorActivity.class, new Intent().putExtra("ev_name", "Sam"));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void partTimersArePaidByTheHourAndNetCanGoBelowZero() {
        SalaryCalculatorActivity calc = calculator();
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
        assertEquals("RM 160.00", text(calc, R.id.resultBasic));
        assertEquals("RM 45.00", text(calc, R.id.resultOT));
        assertEquals("RM -20.00", text(calc, R.id.resultAllowances));
        assertEquals("RM 185.00", text(calc, R.id.resultGross));
        assertEquals("- RM 500.00", text(calc, R.id.resultTotalDeduct));
        assertEquals("RM -315.00", text(calc, R.id.resultNet));

        type(calc, R.id.totalWorkingDays, "0");
        click(calc, R.id.calculateBtn);
        assertEquals("No working days in the picked dates", ShadowToast.getTextOfLatestToast());
        type(calc, R.id.workingDays, "0");
        click(calc, R.id.calculateBtn);
        assertEquals("Please enter the working days", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaveSummaryPricesLeaveAndNamesMissingDays() throws Exception {
        SalaryCalculatorActivity calc = calculator();
        LinearLayout rows = calc.findViewById(R.id.leaveSummaryRows);
        LeaveSummary summary = new LeaveSummary(calc);
        summary.show(new JSONObject("{\"day_types\":{\"UL\":1,\"ML\":1,\"PH\":2,\"PHOT\":1},\"ph_ot_hours\":4,"
                + "\"missing_days\":[\"2026-03-02\",\"2026-03-05\"]}"), 2600, 26, 8);
        String[] values = new String[8];
        for (int i = 0; i < 8; i++) {
            values[i] = ((TextView) rows.getChildAt(8 + i).findViewById(R.id.leaveRowValue)).getText().toString();
        }
        assertEquals("1 day\n\u2212 RM 100.00", values[0]);
        assertEquals("1 day", values[1]);
        assertEquals("2 days\n+ RM 200.00", values[5]);
        assertEquals("1 day\n+ RM 250.00 (4 h \u00d7 3)", values[6]);
        assertEquals("0 days", values[7]);
        assertEquals("2 days have missing attendance (2 Mar, 5 Mar). Mark each one on the calendar before calculating the payslip.",
                summary.missingMessage());

        summary.refresh(0, 26, 8);
        assertEquals("1 day", ((TextView) rows.getChildAt(8).findViewById(R.id.leaveRowValue)).getText().toString());
        summary.show(null, 2600, 26, 8);
        assertEquals("\u2013", ((TextView) rows.getChildAt(8).findViewById(R.id.leaveRowValue)).getText().toString());
        assertNull(summary.missingMessage());
        assertEquals(View.VISIBLE, calc.findViewById(R.id.leaveSummaryHint).getVisibility());
    }

    @Test
    public void payrollApiFormatsAndFallsBackToTopLevelKeys() {
        SalaryCalculatorActivity calc = calculator();
        assertEquals("8", PayrollApi.format(8.0));
        assertEquals("7.5", PayrollApi.format(7.5));
        List<String> seen = new ArrayList<>();
        PayrollApi.Callback record = new PayrollApi.Callback() {
            @Override public void onSuccess(double total, double overtime) { seen.add(total + "/" + overtime); }
            @Override public void onError(String message) { seen.add(message); }
            @Override public void onDetails(JSONObject data) { seen.add("details"); }
        };
        backend.answerNext("calculate_payroll.php", "{\"working_days\":4,\"overtime_hours\":1}");
        PayrollApi.calculatePayroll(calc, 2, "2026-03-01", "2026-03-31", 9, "8", record);
        waitFor(() -> seen.size() == 1);
        assertEquals("4.0/1.0", seen.get(0));
        backend.answerNext("calculate_payroll.php", "{\"data\":{\"working_days\":-1}}");
        PayrollApi.calculatePayroll(calc, 2, "2026-03-01", "2026-03-31", 9, "8", record);
        waitFor(() -> seen.size() == 2);
        assertEquals("Working days not found in response", seen.get(1));
        backend.answerNext("calculate_payroll.php", "{\"data\":{\"working_hours\":12.5,\"short_hours\":0}}");
        PayrollApi.calculatePayrollHours(calc, 2, "2026-03-01", "2026-03-31", 9, record);
        waitFor(() -> seen.size() == 4);
        assertEquals("details", seen.get(2));
        assertEquals("12.5/0.0", seen.get(3));
    }

    @Test
    public void leaveWrappersFallBackAndDropUndatedLeave() {
        SalaryCalculatorActivity calc = calculator();
        List<LeaveType> types = new ArrayList<>();
        String[] error = new String[1];
        backend.answerNext("list_leave_type.php",
                "{\"data\":[{\"id\":4,\"leave_type\":\"Maternity\"},{\"title\":\"Paternity\",\"code\":\"PL\"},{}]}");
        LeaveTypeApi.fetchLeaveTypes(calc, new LeaveTypeApi.Callback() {
            @Override public void onSuccess(List<LeaveType> result) { types.addAll(result); }
            @Override public void onError(String message) { error[0] = message; }
        });
        waitFor(() -> types.size() == 3);
        assertEquals("Maternity", types.get(0).name);
        assertEquals(4, types.get(0).id);
        assertEquals("Paternity", types.get(1).name);
        assertEquals(1, types.get(1).id);
        assertEquals("PL", types.get(1).code);
        assertEquals("Leave Type 3", types.get(2).name);
        backend.answerNext("list_leave_type.php", "{}");
        LeaveTypeApi.fetchLeaveTypes(calc, new LeaveTypeApi.Callback() {
            @Override public void onSuccess(List<LeaveType> result) { }
            @Override public void onError(String message) { error[0] = message; }
        });
        waitFor(() -> "Failed to parse leave types".equals(error[0]));

        List<Leave> leaves = new ArrayList<>();
        backend.answerNext("list_leave.php", "{\"data\":[{\"id\":1,\"leave_type_id\":6,\"applied_date\":\" 2026-03-02 \","
                + "\"pay_basic\":true,\"extra_hours\":2},{\"id\":2,\"applied_date\":\"\"}]}");
        ListLeaveApi.listLeave(calc, 2, 9, new ListLeaveApi.Callback() {
            @Override public void onSuccess(List<Leave> result) { leaves.addAll(result); }
            @Override public void onError(String message) { }
        });
        waitFor(() -> leaves.size() == 1);
        assertEquals("2026-03-02", leaves.get(0).appliedDate);
        assertTrue(leaves.get(0).payBasic);
        assertEquals(2.0, leaves.get(0).extraHours, 0);
        assertEquals("Leave", leaves.get(0).leaveTypeName);
    }

    @Test
    public void exportNamesFilesFromTheUrlAndSaysWhenThereAreNone() {
        SalaryCalculatorActivity calc = calculator();
        PayrollExportHelper.handlePayrollFiles(calc, " NULL ", "");
        assertEquals("Payroll saved, but no files were returned", ShadowToast.getTextOfLatestToast());
        assertFalse(calc.isFinishing());

        backend.files.put("payslips/march slip.xlsx", new byte[]{1, 2, 3});
        PayrollExportHelper.handlePayrollFiles(calc, null, URLs.ROOT_URL + "payslips/march%20slip.xlsx?sig=1");
        File exports = new File(calc.getCacheDir(), "payroll_exports");
        waitFor(() -> new File(exports, "march_20slip.xlsx").length() == 3);
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(calc).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());

        backend.files.put("payslips/export", new byte[]{4});
        PayrollExportHelper.shareExcel(calc, URLs.ROOT_URL + "payslips/export");
        waitFor(() -> java.util.Arrays.stream(exports.list()).anyMatch(name -> name.matches("payroll_\\d+\\.xlsx")));
    }
}
