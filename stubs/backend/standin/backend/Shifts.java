/*
 * The stand-in backend's scanning and shifts (see Backend). A guest list's QR is also a
 * workplace's: staff scan it to begin and end shifts, and each scan is kept as attendance.
 *
 * Rules: a shift begins with a begin scan and closes with an end scan; in between one split a
 * day is allowed (split, then back). A shift belongs to the day it began, and may run past
 * midnight. One left open (or a split left out) for 24 hours from its begin locks the next scan
 * until an admin closes it; the worker can ask for that. Once a shift ended, the day it began is
 * done. A worker who forgot to scan in asks for a missed begin, which an admin reviews.
 * A list bound to a place takes scans only from within its radius.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

final class Shifts {

    static final DateTimeFormatter SERVER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final Store store;

    Shifts(Backend backend) {
        store = backend.store;
        backend.on("req_by_event.php", this::requirements);
        backend.on("shift_state.php", this::shiftState);
        backend.on("qr_scanned.php", this::scanned);
        backend.on("shift_status.php", this::shiftStatus);
        backend.on("request_shift_unlock.php", this::requestUnlock);
    }

    /** Where a worker's shift at a workplace stands now. */
    static final class State {
        String next = "begin";
        Store.Scan last;
        LocalDateTime openSince;
        boolean splitToday;
        Store.Request request;
    }

    static List<Store.Scan> shiftScans(Store store, int uid, int eventId) {
        List<Store.Scan> found = new ArrayList<>();
        for (Store.Scan s : store.scans) {
            if (s.uid == uid && s.eventId == eventId && isShift(s.action)) found.add(s);
        }
        found.sort((a, b) -> a.time.compareTo(b.time));
        return found;
    }

    static boolean isShift(String action) {
        return action.equals("begin") || action.equals("end") || action.equals("split") || action.equals("back");
    }

    State state(int uid, int eventId) {
        State state = new State();
        LocalDate today = LocalDate.now();
        LocalDateTime began = null;
        for (Store.Scan s : shiftScans(store, uid, eventId)) {
            state.last = s;
            if (s.action.equals("begin") || began == null) began = s.time;
            if (s.action.equals("split") && s.time.toLocalDate().equals(today)) state.splitToday = true;
        }
        Store.Scan last = state.last;
        state.request = pending(uid, eventId);
        if (last != null && !last.action.equals("end")) {
            state.openSince = last.time;
            if (!began.plusHours(24).isAfter(LocalDateTime.now())) state.next = "locked";
            else state.next = last.action.equals("split") ? "split_in" : "end";
        } else if ((last != null && began.toLocalDate().equals(today))
                || (state.request != null && state.request.kind.equals("missed_begin"))) {
            state.next = "ended_today";
        }
        return state;
    }

    private Store.Request pending(int uid, int eventId) {
        for (Store.Request r : store.requests) {
            if (r.uid == uid && r.eventId == eventId && r.status.equals("pending")) return r;
        }
        return null;
    }

    private Store.Event event(Backend.Call call, String type) {
        Store.Event event = store.event(call.number("ev_id"));
        if (event == null || event.isMembership() != type.equals("membership")) {
            throw new Backend.Refusal("This QR code isn't valid any more");
        }
        return event;
    }

    /** Refuses a scan from outside the list's place, asking for the location when none came. */
    private void checkPlace(Store.Event event, Backend.Call call) throws JSONException {
        if (event.location.isEmpty()) return;
        if (!call.args.has("location")) {
            throw new Backend.Refusal("This QR only works at its place", null)
                    .with("location_required", true).with("radius", event.radius);
        }
        double metres = distance(event.location, call.text("location"));
        if (metres > event.radius) {
            throw new Backend.Refusal("You are " + Math.round(metres) + " m from this QR's place. Scan within "
                    + event.radius + " m.").with("location_required", true).with("radius", event.radius);
        }
    }

    /** Metres between two "lat,lng" points. */
    static double distance(String a, String b) {
        String[] p = a.split(","), q = b.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(p[0].trim())), lat2 = Math.toRadians(Double.parseDouble(q[0].trim()));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(q[1].trim()) - Double.parseDouble(p[1].trim()));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** What the list asks the scanner to share. */
    private JSONObject requirements(Backend.Call call) throws JSONException {
        Store.Event event = event(call, call.text("type"));
        checkPlace(event, call);
        List<String> shared = new ArrayList<>();
        if (event.reqName.equals("YES")) shared.add("name");
        if (event.reqEmail.equals("YES")) shared.add("email");
        if (event.reqContact.equals("YES")) shared.add("phone number");
        if (event.reqRegion.equals("YES")) shared.add("region");
        if (shared.isEmpty()) shared.add("name");
        String text = shared.size() == 1 ? shared.get(0)
                : String.join(", ", shared.subList(0, shared.size() - 1)) + " and " + shared.get(shared.size() - 1);
        return new JSONObject().put("message", text).put("title", event.title);
    }

    private JSONObject shiftState(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        State state = state(uid, event(call, "normal").id);
        JSONObject data = new JSONObject().put("next", state.next)
                .put("can_split", state.next.equals("end") && !state.splitToday)
                .put("open_since", state.openSince == null ? "" : state.openSince.format(SERVER));
        if (state.next.equals("locked")) {
            boolean out = state.last.action.equals("split");
            data.put("open_type", out ? "out" : "in").put("message", (out ? "Your split shift of "
                    : "Your shift of ") + state.openSince.toLocalDate() + " was not ended. An admin must close it first.");
        } else if (state.next.equals("ended_today")) {
            data.put("message", state.request != null
                    ? "An admin is reviewing your missed begin request."
                    : "Your shift today ended at " + state.last.time.format(CLOCK) + ".");
        }
        if (state.request != null) {
            data.put("request", new JSONObject().put("kind", state.request.kind)
                    .put("requested_at", state.request.requestedAt.format(SERVER)));
        }
        return new JSONObject().put("data", data);
    }

    /** Records a scan: a shift scan, a membership join, a saved business card, or other text. */
    private JSONObject scanned(Backend.Call call) throws JSONException {
        Store.Account account = Accounts.existing(store, call.number("uid"));
        if (call.args.has("bc_id")) return saveCard(account, call.number("bc_id"));
        if (call.args.has("others")) {
            store.add(account.id, 0, "other").others = call.need("others");
            return new JSONObject().put("message", "Saved to your history");
        }
        String type = call.text("type");
        Store.Event event = event(call, type);
        if (type.equals("membership")) return join(account, event);
        if (call.text("shift_action").equals("missed_begin")) return missedBegin(account, event, call);
        checkPlace(event, call);
        State state = state(account.id, event.id);
        String action = call.text("shift_action");
        switch (state.next) {
            case "locked":
                throw new Backend.Refusal("Your last shift is still open").with("data",
                        new JSONArray().put(new JSONObject().put("shift_locked", true)));
            case "ended_today":
                throw new Backend.Refusal("Your shift today has already ended");
            case "begin":
                return record(account, event, "begin", call, "Shift started at ");
            case "split_in":
                return record(account, event, "back", call, "Welcome back at ");
            default:
                if (action.equals("split") && !state.splitToday) {
                    return record(account, event, "split", call, "Split shift at ");
                }
                if (action.equals("end")) return record(account, event, "end", call, "Shift ended at ");
                // No choice sent: ask whether the day is over or split.
                return new JSONObject().put("message", "")
                        .put("data", new JSONArray().put(new JSONObject().put("shift_status", !state.splitToday)));
        }
    }

    private JSONObject record(Store.Account account, Store.Event event, String action, Backend.Call call,
                              String said) throws JSONException {
        Store.Scan scan = store.add(account.id, event.id, action);
        scan.location = call.text("location");
        scan.deletable = false;
        return new JSONObject().put("message", said + scan.time.format(CLOCK));
    }

    /** The answer to the split-shift question: split (true) or end the day (false). */
    private JSONObject shiftStatus(Backend.Call call) throws JSONException {
        Store.Account account = Accounts.existing(store, call.number("uid"));
        Store.Event event = event(call, "normal");
        State state = state(account.id, event.id);
        if (!state.next.equals("end")) throw new Backend.Refusal("You have no shift open");
        boolean split = call.args.optBoolean("shift_status");
        if (split && state.splitToday) throw new Backend.Refusal("You already split your shift today");
        return record(account, event, split ? "split" : "end", call, split ? "Split shift at " : "Shift ended at ");
    }

    private JSONObject requestUnlock(Backend.Call call) throws JSONException {
        Store.Account account = Accounts.existing(store, call.number("uid"));
        Store.Event event = event(call, "normal");
        State state = state(account.id, event.id);
        if (!state.next.equals("locked")) throw new Backend.Refusal("Your shifts are all closed");
        if (state.request != null) throw new Backend.Refusal("An admin was already asked");
        Store.Request request = new Store.Request();
        request.id = store.newId();
        request.uid = account.id;
        request.eventId = event.id;
        request.kind = state.last.action.equals("split") ? "split" : "unlock";
        request.openSince = state.openSince;
        store.requests.add(request);
        notifyAdmins(account.name + " asks you to close a shift left open at " + event.title + ".");
        return new JSONObject().put("message", "An admin was asked to close your shift.");
    }

    private JSONObject missedBegin(Store.Account account, Store.Event event, Backend.Call call) throws JSONException {
        LocalDateTime begin;
        try {
            begin = LocalDateTime.parse(call.text("begin_time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeParseException e) {
            throw new Backend.Refusal("Pick the time you began", "begin_time");
        }
        LocalDateTime now = LocalDateTime.now();
        if (begin.isAfter(now) || begin.isBefore(now.minusHours(24))) {
            throw new Backend.Refusal("The begin time must be within the last 24 hours", "begin_time");
        }
        String reason = call.need("reason");
        State state = state(account.id, event.id);
        if (!state.next.equals("begin")) throw new Backend.Refusal("You can only ask for a missed begin before scanning in");
        Store.Request request = new Store.Request();
        request.id = store.newId();
        request.uid = account.id;
        request.eventId = event.id;
        request.kind = "missed_begin";
        request.beginTime = begin;
        request.reason = reason;
        request.shiftEnded = call.text("shift_ended").equals("1");
        store.requests.add(request);
        notifyAdmins(account.name + " forgot to scan in at " + event.title + " and asks you to add the begin.");
        return new JSONObject().put("message", "Your request was sent to an admin.");
    }

    private void notifyAdmins(String body) {
        for (Store.Account a : store.accounts) {
            if (a.role == 1) store.notify(a.id, "Shift request", body);
        }
    }

    private JSONObject join(Store.Account account, Store.Event membership) throws JSONException {
        for (Store.Join j : store.joins) {
            if (j.uid == account.id && j.eventId == membership.id) {
                throw new Backend.Refusal("You are already a member of " + membership.title);
            }
        }
        Store.Join join = new Store.Join();
        join.id = store.newId();
        join.uid = account.id;
        join.eventId = membership.id;
        store.joins.add(join);
        store.add(account.id, membership.id, "join").seen = true;
        return new JSONObject().put("message", "You joined " + membership.title);
    }

    private JSONObject saveCard(Store.Account account, int cardId) throws JSONException {
        Store.Card card = store.card(cardId);
        if (card == null) throw new Backend.Refusal("This business card no longer exists");
        for (Store.SavedCard saved : store.savedCards) {
            if (saved.uid == account.id && saved.cardId == cardId) throw new Backend.Refusal("You already saved this card");
        }
        Store.SavedCard saved = new Store.SavedCard();
        saved.id = store.newId();
        saved.uid = account.id;
        saved.cardId = cardId;
        store.savedCards.add(saved);
        store.add(account.id, 0, "card").cardId = cardId;
        return new JSONObject().put("message", "Business card saved");
    }
}
