/*
 * The stand-in backend's admin endpoints (see Backend): employees, their passwords, and the
 * shift requests from scanning (Shifts) that an admin answers. Only admins are served.
 */
package standin.backend;

import com.privevex.qruitend.PasswordRules;
import com.privevex.qruitend.RegisterRules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

final class Staff {

    static final int PAGE = 20;
    private static final DateTimeFormatter PICKED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Store store;

    Staff(Backend backend) {
        store = backend.store;
        backend.on("list_employees.php", this::employees);
        backend.on("employee.php", this::employee);
        backend.on("update_employee.php", this::update);
        backend.on("set_employee_password.php", this::setPassword);
        backend.on("list_shift_unlocks.php", this::requests);
        backend.on("approve_shift_unlock.php", this::approve);
        backend.on("reject_shift_request.php", this::reject);
        backend.on("add_missed_shift.php", this::addMissedShift);
    }

    static Store.Account admin(Store store, Backend.Call call) {
        Store.Account admin = Accounts.existing(store, call.number("uid"));
        if (admin.role != 1) throw new Backend.Refusal("Only an admin can do that");
        return admin;
    }

    private static JSONObject json(Store.Account a) throws JSONException {
        return new JSONObject().put("id", String.valueOf(a.id)).put("name", a.name).put("email", a.email)
                .put("phone", a.phone).put("address", a.address).put("position", a.position)
                .put("role", String.valueOf(a.role)).put("country", a.country).put("state", a.state);
    }

    /** Everyone, by name or email search, a page from offset. */
    private JSONObject employees(Backend.Call call) throws JSONException {
        admin(store, call);
        String search = call.text("search").toLowerCase();
        List<Store.Account> found = new ArrayList<>();
        for (Store.Account a : store.accounts) {
            if (search.isEmpty() || a.name.toLowerCase().contains(search) || a.email.toLowerCase().contains(search)) {
                found.add(a);
            }
        }
        found.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        int offset = Math.min(call.number("offset"), found.size());
        JSONArray data = new JSONArray();
        for (Store.Account a : found.subList(offset, Math.min(offset + PAGE, found.size()))) data.put(json(a));
        return new JSONObject().put("data", data).put("has_more", offset + PAGE < found.size());
    }

    private JSONObject employee(Backend.Call call) throws JSONException {
        admin(store, call);
        return new JSONObject().put("data", json(Accounts.existing(store, call.number("id"))));
    }

    private JSONObject update(Backend.Call call) throws JSONException {
        Store.Account admin = admin(store, call);
        Store.Account a = Accounts.existing(store, call.number("id"));
        String name = call.need("name");
        String phone = call.text("phone");
        if (!phone.isEmpty() && RegisterRules.phoneError(phone) != null) {
            throw new Backend.Refusal("Enter 10 to 13 digits", "phone");
        }
        int role = call.text("role").equals("1") ? 1 : 0;
        if (a.id == admin.id && role != 1) throw new Backend.Refusal("You can't remove your own admin access", "role");
        a.name = name;
        a.phone = phone;
        a.address = call.text("address");
        a.position = call.text("position");
        a.country = call.text("country");
        a.state = call.text("state");
        a.role = role;
        return new JSONObject().put("message", "Saved").put("data", new JSONObject().put("id", a.id)
                .put("name", a.name).put("phone", a.phone).put("state", a.state).put("country", a.country)
                .put("role", a.role));
    }

    private JSONObject setPassword(Backend.Call call) throws JSONException {
        admin(store, call);
        Store.Account a = Accounts.existing(store, call.number("id"));
        String password = call.args.optString("password");
        if (!PasswordRules.allMet(password)) {
            throw new Backend.Refusal("The password doesn't meet the rules", "password");
        }
        a.passwordHash = Accounts.hash(password);
        return new JSONObject().put("message", "Password updated");
    }

    /** Pending requests raised in the period, oldest first. */
    private JSONObject requests(Backend.Call call) throws JSONException {
        admin(store, call);
        JSONArray data = new JSONArray();
        for (Store.Request r : store.requests) {
            if (!r.status.equals("pending") || r.requestedAt.isBefore(Lists.since(call.number("months")))) continue;
            Store.Account a = store.account(r.uid);
            Store.Event e = store.event(r.eventId);
            JSONObject row = new JSONObject().put("id", r.id).put("name", a.name).put("email", a.email)
                    .put("ev_title", e == null ? "" : e.title).put("kind", r.kind)
                    .put("scan_type", r.kind.equals("split") ? "out" : "in");
            if (r.kind.equals("missed_begin")) {
                row.put("claimed_begin", r.beginTime.format(Shifts.SERVER)).put("ended_at", r.requestedAt.format(Shifts.SERVER))
                        .put("reason", r.reason).put("shift_ended", r.shiftEnded);
            } else {
                row.put("began_at", r.openSince.format(Shifts.SERVER));
            }
            data.put(row);
        }
        return new JSONObject().put("data", data);
    }

    private Store.Request pending(Backend.Call call) {
        for (Store.Request r : store.requests) {
            if (r.id == call.number("id") && r.status.equals("pending")) return r;
        }
        throw new Backend.Refusal("This request was already answered");
    }

    private static LocalDateTime picked(Backend.Call call, String key) {
        try {
            return LocalDateTime.parse(call.text(key), PICKED);
        } catch (DateTimeParseException e) {
            throw new Backend.Refusal("Pick a time", key);
        }
    }

    /**
     * Answers a request: an open shift ends at the picked time (after its start, within 24 hours,
     * not in the future);
     * a split left out closes the day at the split; a missed begin gets its begin, and its end
     * unless the worker is still working.
     */
    private JSONObject approve(Backend.Call call) throws JSONException {
        admin(store, call);
        Store.Request r = pending(call);
        switch (r.kind) {
            case "unlock": {
                LocalDateTime end = picked(call, "end_time");
                if (!end.isAfter(r.openSince) || end.isAfter(r.openSince.plusHours(24))) {
                    throw new Backend.Refusal("The end must be within 24 hours after the start", "end_time");
                }
                if (end.isAfter(LocalDateTime.now())) throw new Backend.Refusal("The end can't be in the future", "end_time");
                scan(r.uid, r.eventId, "end", end);
                break;
            }
            case "split": {
                // The day closes at the split: the split scan becomes the end.
                Store.Scan split = null;
                for (Store.Scan s : Shifts.shiftScans(store, r.uid, r.eventId)) split = s;
                split.action = "end";
                break;
            }
            default: {
                LocalDateTime begin = picked(call, "begin_time");
                LocalDateTime end = call.text("end_time").isEmpty() ? null : picked(call, "end_time");
                if (!begin.isBefore(end == null ? LocalDateTime.now() : end)) {
                    throw new Backend.Refusal("The begin must be before the end", "begin_time");
                }
                scan(r.uid, r.eventId, "begin", begin);
                if (end != null) scan(r.uid, r.eventId, "end", end);
            }
        }
        r.status = "approved";
        return new JSONObject().put("message", "Approved");
    }

    private JSONObject reject(Backend.Call call) throws JSONException {
        admin(store, call);
        pending(call).status = "rejected";
        return new JSONObject().put("message", "Request rejected");
    }

    /**
     * A shift the worker never scanned (begin and end), or, with no end, a day whose only scan
     * was really the end: that scan becomes the end and the begin is added before it.
     */
    private JSONObject addMissedShift(Backend.Call call) throws JSONException {
        admin(store, call);
        int uid = call.number("user_id"), eventId = call.number("ev_id");
        LocalDateTime begin = picked(call, "begin_time");
        if (call.text("end_time").isEmpty()) {
            Store.Scan open = null;
            for (Store.Scan s : Shifts.shiftScans(store, uid, eventId)) {
                if (s.time.toLocalDate().equals(begin.toLocalDate()) || s.time.toLocalDate().equals(begin.toLocalDate().plusDays(1))) {
                    if (s.action.equals("begin") && s.time.isAfter(begin)) open = s;
                }
            }
            if (open == null) throw new Backend.Refusal("No unended scan after that begin", "begin_time");
            open.action = "end";
        } else {
            LocalDateTime end = picked(call, "end_time");
            if (!end.isAfter(begin)) throw new Backend.Refusal("The end must be after the begin", "end_time");
            scan(uid, eventId, "end", end);
        }
        scan(uid, eventId, "begin", begin);
        return new JSONObject().put("message", "Shift saved");
    }

    private void scan(int uid, int eventId, String action, LocalDateTime at) {
        Store.Scan scan = store.add(uid, eventId, action);
        scan.time = at;
        scan.deletable = false;
        scan.seen = true;
    }
}
