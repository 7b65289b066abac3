/*
 * The stand-in backend's payroll (see Backend): leave, attendance days, working days and hours,
 * saved salary details, the workplace's time rounding, and payslip files.
 *
 * Rules, from the app's own texts where they say something, else the plainest:
 * - Attendance is the shift scans (Shifts): each begin or back pairs with the split or end after
 *   it; the pair counts on the day it began. A pair left open on an earlier day is unended.
 * - Time rounding (per workplace, half by default): clock-in rounds up and clock-out down, to
 *   the half hour (8:31 counts from 9:00, 21:29 at 21:00) or to the full hour (8:30 from 9:00,
 *   20:59 at 20:00). Paid hours are the rounded pairs added up.
 * - With hours per day H: a day paid H or more is full, and its hours over H are overtime,
 *   counted down to the rounding step; a day paid less is short by H minus its hours.
 * - Working days: days with paid hours, plus days of paid leave (ML, AL, SL, OL, PH, PHOT) and
 *   Missing-data days whose basic is paid. Unpaid leave (UL) isn't one. A Missing-data day's
 *   extra hours count as overtime (monthly) or hours worked (hourly).
 * - Missing attendance: Monday to Saturday days before today with no paid hours and no leave,
 *   and days with an unended shift and no leave; a day with a pending missed-begin request is
 *   pending instead. Days on PHOT also report their worked hours as ph_ot_hours.
 * - A payslip: basic (monthly basic sent, or hours worked times the hourly rate) plus overtime
 *   pay and allowances is gross; EPF (a percentage of basic), SOCSO, tax, other, the short-hours
 *   deduction (short hours times basic / working days a month / hours a day) and the deduction
 *   items are taken off for net. It is written as a PDF (PDFBox) and a spreadsheet (fastexcel).
 * - A monthly payslip also carries the period's leave, each type as its own line, with the daily
 *   rate basic / working days a month and the hourly rate that / hours a day: Unpaid Leave (UL)
 *   deducts one daily rate a day; Public Holiday (PH) adds one daily rate a day (the basic paid
 *   double); Public Holiday OT (PHOT) adds one daily rate a day plus its hours times the hourly
 *   rate times 3.
 */
package standin.backend;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Payroll {

    static final String[][] LEAVE_TYPES = {{"UL", "Unpaid Leave"}, {"ML", "Medical Leave"},
            {"AL", "Annual Leave"}, {"SL", "Sick Leave"}, {"OL", "Other Leave"}, {"PH", "Public Holiday"},
            {"PHOT", "Public Holiday OT"}, {"MD", "Missing Data"}};

    /** A leave on a day, for one staff member at one workplace. */
    static final class Leave {
        int id, uid, eventId, typeId;
        LocalDate day;
        String rate = "";
        boolean payBasic;
        double extraHours;
    }

    private final Backend backend;
    private final Store store;
    private final List<Leave> leaves = new ArrayList<>();
    private final Map<Integer, String> rounding = new HashMap<>();
    private final Map<String, JSONObject> details = new HashMap<>();
    private int slips;

    Payroll(Backend backend) {
        this.backend = backend;
        store = backend.store;
        backend.on("list_leave_type.php", this::leaveTypes);
        backend.on("list_leave.php", this::listLeave);
        backend.on("add_leave.php", this::addLeave);
        backend.on("delete_leave.php", this::deleteLeave);
        backend.on("payroll_settings.php", this::settings);
        backend.on("update_payroll_settings.php", this::updateSettings);
        backend.on("last_payroll.php", this::lastDetails);
        backend.on("save_salary_details.php", this::saveDetails);
        backend.on("attendance_days.php", this::attendanceDays);
        backend.on("calculate_payroll.php", this::calculate);
        backend.on("add_payroll.php", this::addPayroll);
    }

    void clear() {
        leaves.clear();
        rounding.clear();
        details.clear();
    }

    private static String code(int typeId) {
        return typeId >= 1 && typeId <= LEAVE_TYPES.length ? LEAVE_TYPES[typeId - 1][0] : "";
    }

    private JSONObject leaveTypes(Backend.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < LEAVE_TYPES.length; i++) {
            data.put(new JSONObject().put("id", i + 1).put("code", LEAVE_TYPES[i][0]).put("name", LEAVE_TYPES[i][1]));
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject listLeave(Backend.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (Leave l : leaves) {
            if (l.uid != call.number("uid") || l.eventId != call.number("eventId")) continue;
            data.put(new JSONObject().put("id", l.id).put("leave_type_id", l.typeId)
                    .put("applied_date", l.day.toString()).put("leave_type_name", LEAVE_TYPES[l.typeId - 1][1])
                    .put("rate", l.rate).put("pay_basic", l.payBasic).put("extra_hours", l.extraHours));
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject addLeave(Backend.Call call) throws JSONException {
        Leave leave = new Leave();
        leave.uid = call.number("uid");
        leave.eventId = call.number("eventId");
        leave.typeId = call.number("leaveTypeId");
        if (code(leave.typeId).isEmpty()) throw new Backend.Refusal("Pick a leave type");
        leave.day = LocalDate.parse(call.need("appliedDate"));
        for (Leave l : leaves) {
            if (l.uid == leave.uid && l.eventId == leave.eventId && l.day.equals(leave.day)) {
                throw new Backend.Refusal("This day already has leave");
            }
        }
        leave.rate = call.text("rate");
        leave.payBasic = call.number("payBasic") == 1;
        leave.extraHours = call.args.optDouble("extraHours", 0);
        leave.id = store.newId();
        leaves.add(leave);
        return new JSONObject().put("message", "Leave saved");
    }

    private JSONObject deleteLeave(Backend.Call call) throws JSONException {
        if (!leaves.removeIf(l -> l.id == call.number("leaveId"))) throw new Backend.Refusal("No such leave");
        return new JSONObject().put("message", "Leave deleted");
    }

    private JSONObject settings(Backend.Call call) throws JSONException {
        return new JSONObject().put("data", new JSONObject()
                .put("time_rounding", rounding.getOrDefault(call.number("ev_id"), "half")));
    }

    private JSONObject updateSettings(Backend.Call call) throws JSONException {
        Staff.admin(store, call);
        String value = call.text("time_rounding");
        if (!value.equals("half") && !value.equals("full")) throw new Backend.Refusal("Pick half or full");
        rounding.put(call.number("ev_id"), value);
        return new JSONObject().put("message", "Rounding saved");
    }

    private static String detailsKey(Backend.Call call) {
        return call.number("user_id") + "/" + call.number("ev_id") + "/" + call.text("salary_type");
    }

    private JSONObject lastDetails(Backend.Call call) throws JSONException {
        JSONObject saved = details.get(detailsKey(call));
        if (saved == null) throw new Backend.Refusal("No saved details");
        return new JSONObject().put("data", saved);
    }

    private JSONObject saveDetails(Backend.Call call) throws JSONException {
        Staff.admin(store, call);
        details.put(detailsKey(call), new JSONObject(call.args.toString()));
        return new JSONObject().put("message", "Saved");
    }

    /** One day's attendance at a workplace. */
    static final class Day {
        double paid;
        final List<String> times = new ArrayList<>();
        LocalDateTime unendedSince;
    }

    /** Each day's paid hours and unended shift, from the shift scans. */
    private Map<LocalDate, Day> days(int uid, int eventId) {
        boolean full = "full".equals(rounding.get(eventId));
        int step = full ? 60 : 30;
        Map<LocalDate, Day> days = new LinkedHashMap<>();
        LocalDateTime in = null;
        for (Store.Scan s : Shifts.shiftScans(store, uid, eventId)) {
            boolean opens = s.action.equals("begin") || s.action.equals("back");
            if (opens) {
                in = s.time;
            } else if (in != null) {
                LocalDateTime from = roundUp(in, step), to = roundDown(s.time, step);
                Day day = days.computeIfAbsent(in.toLocalDate(), d -> new Day());
                day.paid += Math.max(0, ChronoUnit.MINUTES.between(from, to)) / 60.0;
                day.times.add(in.format(Shifts.CLOCK) + "-" + s.time.format(Shifts.CLOCK));
                in = null;
            }
        }
        if (in != null && in.toLocalDate().isBefore(LocalDate.now())) {
            days.computeIfAbsent(in.toLocalDate(), d -> new Day()).unendedSince = in;
        }
        return days;
    }

    static LocalDateTime roundUp(LocalDateTime t, int step) {
        LocalDateTime down = roundDown(t, step);
        return down.equals(t) ? t : down.plusMinutes(step);
    }

    static LocalDateTime roundDown(LocalDateTime t, int step) {
        LocalDateTime hour = t.truncatedTo(ChronoUnit.HOURS);
        return hour.plusMinutes((t.getMinute() / step) * step);
    }

    private Leave leaveOn(int uid, int eventId, LocalDate day) {
        for (Leave l : leaves) if (l.uid == uid && l.eventId == eventId && l.day.equals(day)) return l;
        return null;
    }

    private Store.Request pendingOn(int uid, int eventId, LocalDate day) {
        for (Store.Request r : store.requests) {
            if (r.uid == uid && r.eventId == eventId && r.kind.equals("missed_begin")
                    && r.status.equals("pending") && r.beginTime.toLocalDate().equals(day)) {
                return r;
            }
        }
        return null;
    }

    /** Everything the calendar and the calculators read about a staff member's period. */
    private static final class Period {
        double workingDays, workingHours, overtime, shortHours, phOtHours;
        final JSONArray missing = new JSONArray(), shortDays = new JSONArray(), full = new JSONArray();
        final JSONArray worked = new JSONArray(), unended = new JSONArray(), pending = new JSONArray();
        final Map<String, Integer> dayTypes = new LinkedHashMap<>();
    }

    private Period period(int uid, int eventId, LocalDate start, LocalDate end, double hoursPerDay) throws JSONException {
        Period p = new Period();
        for (String[] type : LEAVE_TYPES) p.dayTypes.put(type[0], 0);
        double step = "full".equals(rounding.get(eventId)) ? 1 : 0.5;
        Map<LocalDate, Day> days = days(uid, eventId);
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            Day day = days.get(d);
            Leave leave = leaveOn(uid, eventId, d);
            Store.Request request = pendingOn(uid, eventId, d);
            double paid = day == null ? 0 : day.paid;
            if (leave != null) {
                String code = code(leave.typeId);
                p.dayTypes.put(code, p.dayTypes.get(code) + 1);
                if (code.equals("PHOT")) p.phOtHours += paid;
                if (code.equals("MD")) {
                    p.overtime += leave.extraHours;
                    p.workingHours += leave.extraHours;
                }
                if (paid == 0 && !code.equals("UL") && (!code.equals("MD") || leave.payBasic)) p.workingDays++;
            }
            if (paid > 0) {
                p.workingDays++;
                p.workingHours += paid;
                JSONObject entry = new JSONObject().put("date", d.toString()).put("hours", paid)
                        .put("times", new JSONArray(day.times));
                p.worked.put(entry);
                if (hoursPerDay > 0 && paid >= hoursPerDay) {
                    p.full.put(new JSONObject().put("date", d.toString()));
                    p.overtime += Math.floor((paid - hoursPerDay) / step) * step;
                } else if (hoursPerDay > 0) {
                    p.shortDays.put(new JSONObject().put("date", d.toString()).put("hours", paid));
                    p.shortHours += hoursPerDay - paid;
                }
            }
            if (request != null) {
                p.pending.put(new JSONObject().put("date", d.toString()).put("id", request.id)
                        .put("claimed_begin", request.beginTime.format(Shifts.SERVER))
                        .put("ended_at", request.requestedAt.format(Shifts.SERVER))
                        .put("name", store.account(uid).name).put("ev_title", store.event(eventId).title)
                        .put("reason", request.reason).put("shift_ended", request.shiftEnded));
            } else if (day != null && day.unendedSince != null) {
                p.unended.put(new JSONObject().put("date", d.toString()).put("began", day.unendedSince.format(Shifts.CLOCK)));
                if (leave == null) p.missing.put(d.toString());
            } else if (paid == 0 && leave == null && d.isBefore(LocalDate.now()) && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
                p.missing.put(d.toString());
            }
        }
        p.shortHours = Math.round(p.shortHours * 100) / 100.0;
        return p;
    }

    private JSONObject attendanceDays(Backend.Call call) throws JSONException {
        Staff.admin(store, call);
        Period p = period(call.number("user_id"), call.number("ev_id"), LocalDate.parse(call.need("start_date")),
                LocalDate.parse(call.need("end_date")), call.args.optDouble("hours_per_day", 0));
        return new JSONObject().put("data", new JSONObject().put("missing", p.missing).put("short", p.shortDays)
                .put("full", p.full).put("worked", p.worked).put("unended", p.unended).put("pending", p.pending));
    }

    private JSONObject calculate(Backend.Call call) throws JSONException {
        boolean hourly = call.text("salaryType").equals("hourly");
        Period p = period(call.number("uid"), call.number("eventId"), LocalDate.parse(call.need("startDate")),
                LocalDate.parse(call.need("endDate")), hourly ? 0 : call.args.optDouble("hoursPerDay", 0));
        JSONObject data = new JSONObject().put("overtime_hours", hourly ? 0 : p.overtime);
        if (hourly) return new JSONObject().put("data", data.put("working_hours", p.workingHours));
        JSONObject dayTypes = new JSONObject();
        for (Map.Entry<String, Integer> e : p.dayTypes.entrySet()) dayTypes.put(e.getKey(), e.getValue());
        JSONArray missing = new JSONArray();
        for (int i = 0; i < p.missing.length(); i++) missing.put(p.missing.get(i));
        for (int i = 0; i < p.pending.length(); i++) missing.put(p.pending.getJSONObject(i).get("date"));
        return new JSONObject().put("data", data.put("working_days", p.workingDays).put("short_hours", p.shortHours)
                .put("short_days", p.shortDays).put("day_types", dayTypes).put("ph_ot_hours", p.phOtHours)
                .put("missing_days", missing));
    }

    private static double number(Object value) {
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Works out the payslip from what was sent and writes it as a PDF and a spreadsheet. */
    private JSONObject addPayroll(Backend.Call call) throws JSONException {
        JSONObject in = call.args;
        boolean hourly = in.optString("salaryType").equals("hourly");
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"Employee", in.optString("employeeName")});
        lines.add(new String[]{"Position", in.optString("position")});
        lines.add(new String[]{"Pay period", in.optString("startDate") + " to " + in.optString("endDate")});
        double basic = hourly ? number(in.opt("workingHours")) * number(in.opt("hourlyRate")) : number(in.opt("basicSalary"));
        double ot = hourly ? 0 : number(in.opt("overtimeHours")) * number(in.opt("overtimeRate"));
        double allowances = 0;
        JSONArray items = in.optJSONArray("allowances");
        for (int i = 0; items != null && i < items.length(); i++) {
            allowances += items.getJSONObject(i).optDouble("amount", 0);
            lines.add(new String[]{items.getJSONObject(i).optString("name"), money(items.getJSONObject(i).optDouble("amount", 0))});
        }
        double perMonth = number(in.opt("workingDaysPerMonth")), perDay = number(in.opt("hoursPerDay"));
        double leavePay = 0, unpaidLeave = 0;
        String start = call.text("startDate"), end = call.text("endDate");
        if (!hourly && !start.isEmpty() && !end.isEmpty()) {
            Period p = period(call.number("uid"), call.number("eventId"), LocalDate.parse(start), LocalDate.parse(end), perDay);
            double daily = perMonth > 0 ? basic / perMonth : 0, perHour = perDay > 0 ? daily / perDay : 0;
            for (String[] type : LEAVE_TYPES) {
                int n = p.dayTypes.get(type[0]);
                if (n == 0 || daily == 0) continue;
                String label = type[1] + " (" + n + (n == 1 ? " day)" : " days)");
                if (type[0].equals("UL")) {
                    unpaidLeave += n * daily;
                    lines.add(new String[]{label, "- " + money(n * daily)});
                } else if (type[0].equals("PH") || type[0].equals("PHOT")) {
                    double pay = n * daily + (type[0].equals("PHOT") ? p.phOtHours * perHour * 3 : 0);
                    leavePay += pay;
                    lines.add(new String[]{label, money(pay)});
                }
            }
        }
        double gross = basic + ot + allowances + leavePay;
        JSONObject d = in.optJSONObject("deductions");
        double deductions = unpaidLeave;
        if (d != null) {
            double shortPay = perMonth > 0 && perDay > 0 ? d.optDouble("shortHours", 0) * basic / perMonth / perDay : 0;
            deductions += basic * d.optDouble("epf", 0) / 100 + d.optDouble("socso", 0) + d.optDouble("incomeTax", 0)
                    + d.optDouble("otherDeduction", 0) + shortPay;
            JSONArray extra = d.optJSONArray("items");
            for (int i = 0; extra != null && i < extra.length(); i++) deductions += extra.getJSONObject(i).optDouble("amount", 0);
        }
        lines.add(1 + 2, new String[]{hourly ? "Pay (" + in.optString("workingHours") + " h)" : "Basic", money(basic)});
        if (!hourly) lines.add(new String[]{"Overtime", money(ot)});
        lines.add(new String[]{"Gross pay", money(gross)});
        lines.add(new String[]{"Total deductions", money(deductions)});
        lines.add(new String[]{"Net pay", money(gross - deductions)});

        String slip = "payslips/slip_" + (++slips) + "_" + call.number("uid");
        try {
            backend.files.put(slip + ".pdf", pdf(lines));
            backend.files.put(slip + ".xlsx", sheet(lines));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String root = backend.url() + "app/";
        return new JSONObject().put("message", "Payroll saved").put("data", new JSONArray().put(new JSONObject()
                .put("net_pay", Math.round((gross - deductions) * 100) / 100.0)
                .put("files", new JSONObject().put("pdf", root + slip + ".pdf").put("excel", root + slip + ".xlsx"))));
    }

    private static String money(double amount) {
        return String.format(Locale.US, "RM %.2f", amount);
    }

    static byte[] pdf(List<String[]> lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDType1Font plain = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(bold, 18);
                text.newLineAtOffset(50, 780);
                text.showText("Salary slip");
                text.setFont(plain, 12);
                for (String[] line : lines) {
                    text.newLineAtOffset(0, -22);
                    text.showText(line[0] + ": " + line[1]);
                }
                text.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    static byte[] sheet(List<String[]> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Workbook book = new Workbook(out, "QRuiTend", "1.0");
        Worksheet sheet = book.newWorksheet("Salary slip");
        for (int r = 0; r < lines.size(); r++) {
            sheet.value(r, 0, lines.get(r)[0]);
            sheet.value(r, 1, lines.get(r)[1]);
        }
        book.finish();
        return out.toByteArray();
    }
}
