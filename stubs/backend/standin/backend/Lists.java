/*
 * The stand-in backend's lists (see Backend): guest lists and workplaces, memberships, who
 * scanned or joined them, posts to members, and the counts of what is new.
 */
package standin.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Lists {

    private final Backend backend;
    private final Store store;

    Lists(Backend backend) {
        this.backend = backend;
        store = backend.store;
        backend.on("counts.php", this::counts);
        backend.on("update_counts.php", this::updateCounts);
        backend.on("add_event.php", call -> add(call, false));
        backend.on("add_event_membership.php", call -> add(call, true));
        backend.on("list_my_events.php", this::myEvents);
        backend.on("delete_item.php", this::delete);
        backend.on("list_my_events_join.php", this::people);
        backend.on("verfiry_person.php", this::verify);
        backend.on("list_scan_events.php", this::history);
        backend.on("qr_location.php", this::place);
        backend.on("update_qr_location.php", this::updatePlace);
        backend.page("export_my_events_people.php", this::exportPeople);
    }

    private Store.Event owned(Backend.Call call, String key) {
        Store.Event event = store.event(call.number(key));
        if (event == null || event.uid != call.number("uid")) throw new Backend.Refusal("No such list");
        return event;
    }

    /** Stores a guest list or membership and makes its QR image, served at its stored path. */
    private JSONObject add(Backend.Call call, boolean membership) throws JSONException {
        Store.Account owner = Accounts.existing(store, call.number("uid"));
        if (membership) {
            for (Store.Event e : store.events) {
                if (e.uid == owner.id && e.isMembership()) throw new Backend.Refusal("You already have a membership");
            }
        }
        Store.Event event = new Store.Event();
        event.id = store.newId();
        event.uid = owner.id;
        event.name = call.need("eventName");
        event.title = call.text("title").isEmpty() ? event.name : call.text("title");
        event.address = call.need("address");
        event.conPerson = membership ? call.need("conPerson") : "";
        event.guests = call.text("guests");
        event.special = call.text("special");
        event.notes = call.text("notes");
        event.authUsers = call.text("authUsers");
        event.reqName = call.text("reqName");
        event.reqEmail = call.text("reqEmail");
        event.reqContact = call.text("reqContact");
        event.reqRegion = call.text("reqRegion");
        if (call.args.has("location")) {
            event.location = call.text("location");
            event.radius = call.number("radius");
        }
        String prefix = membership ? "QRuiTENDMSE-" : "QRuiTEND-";
        event.qrPath = (membership ? "membership/qr_" : "event/qr_") + event.id + ".png";
        backend.files.put("storage/" + event.qrPath,
                qrPng(prefix + Base64.getEncoder().encodeToString(String.valueOf(event.id).getBytes(StandardCharsets.UTF_8))));
        store.events.add(event);
        return new JSONObject().put("message", membership ? "Membership created" : "Guest list created")
                .put("id", String.valueOf(event.id)).put("title", event.title).put("qrURL", event.qrPath);
    }

    private JSONObject myEvents(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        JSONArray data = new JSONArray();
        for (Store.Event e : store.events) {
            if (e.uid != uid) continue;
            JSONObject row = new JSONObject().put("id", String.valueOf(e.id)).put("qr_img", e.qrPath)
                    .put("ev_title", e.title).put("ev_name", e.name).put("ev_address", e.address)
                    .put("ev_from_time", "").put("ev_to_time", "").put("ev_date", "")
                    .put("ev_guests", e.guests).put("ev_special", e.special).put("ev_note", e.notes)
                    .put("ev_onetime", "NO").put("ev_req_name", e.reqName).put("ev_req_email", e.reqEmail)
                    .put("ev_req_contact", e.reqContact).put("ev_req_region", e.reqRegion)
                    .put("total_guests", String.valueOf(people(e, 6).size())).put("location", e.location);
            // Only a membership carries a contact person, which is how the app tells them apart.
            if (e.isMembership()) row.put("ev_contact_person", e.conPerson);
            data.put(row);
        }
        return listOrRefusal(data, "You have no lists yet");
    }

    static JSONObject listOrRefusal(JSONArray data, String empty) throws JSONException {
        if (data.length() == 0) throw new Backend.Refusal(empty);
        return new JSONObject().put("data", data);
    }

    /** Removes one of the user's things, by the type the screen sends. */
    private JSONObject delete(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        int id = call.number("delID");
        String type = call.text("type");
        switch (type) {
            case "event":
            case "eventMembership": {
                Store.Event event = owned(call, "delID");
                store.events.remove(event);
                store.scans.removeIf(s -> s.eventId == event.id);
                store.joins.removeIf(j -> j.eventId == event.id);
                return new JSONObject().put("message", "List deleted");
            }
            case "history":
                if (!store.scans.removeIf(s -> s.id == id && s.uid == uid && s.deletable)) {
                    throw new Backend.Refusal("This scan can't be deleted");
                }
                return new JSONObject().put("message", "Removed from your history");
            case "guest":
                if (!store.scans.removeIf(s -> s.id == id && ownsEvent(uid, s.eventId))) {
                    throw new Backend.Refusal("No such check-in");
                }
                return new JSONObject().put("message", "Check-in deleted");
            case "member":
            case "joinedMembership": {
                // A member leaving (their join), or the owner removing a member or their scan.
                Store.Join join = null;
                for (Store.Join j : store.joins) if (j.id == id) join = j;
                for (Store.Scan s : store.scans) {
                    if (s.id == id && s.action.equals("join")) {
                        for (Store.Join j : store.joins) if (j.uid == s.uid && j.eventId == s.eventId) join = j;
                    }
                }
                Store.Join found = join;
                if (found == null || (found.uid != uid && !ownsEvent(uid, found.eventId))) {
                    throw new Backend.Refusal("No such member");
                }
                store.joins.remove(found);
                store.scans.removeIf(s -> s.uid == found.uid && s.eventId == found.eventId);
                return new JSONObject().put("message", found.uid == uid ? "You left the membership" : "Member removed");
            }
            case "notification":
                // A post, with its copies in the members' news.
                if (!store.posts.removeIf(p -> p.id == id && p.uid == uid)) throw new Backend.Refusal("No such post");
                store.deliveries.removeIf(d -> d.postId == id);
                return new JSONObject().put("message", "Post deleted");
            case "businesscard":
                if (!store.savedCards.removeIf(c -> c.cardId == id && c.uid == uid)) {
                    throw new Backend.Refusal("No such card");
                }
                return new JSONObject().put("message", "Business card removed");
            default:
                throw new Backend.Refusal("Unknown type " + type);
        }
    }

    boolean ownsEvent(int uid, int eventId) {
        Store.Event event = store.event(eventId);
        return event != null && event.uid == uid;
    }

    /** The first day counted when a screen asks for the last `months` months. */
    static LocalDateTime since(int months) {
        return LocalDate.now().withDayOfMonth(1).minusMonths(months).atStartOfDay();
    }

    /** Who scanned or joined a list in the period, with their scans in time order. */
    private Map<Integer, List<Store.Scan>> people(Store.Event event, int months) {
        Map<Integer, List<Store.Scan>> people = new LinkedHashMap<>();
        List<Store.Scan> scans = new ArrayList<>();
        for (Store.Scan s : store.scans) {
            if (s.eventId == event.id && !s.time.isBefore(since(months))) scans.add(s);
        }
        scans.sort((a, b) -> a.time.compareTo(b.time));
        for (Store.Scan s : scans) people.computeIfAbsent(s.uid, k -> new ArrayList<>()).add(s);
        return people;
    }

    private JSONObject people(Backend.Call call) throws JSONException {
        Store.Event event = store.event(call.number("ev_id"));
        if (event == null) throw new Backend.Refusal("No such list");
        JSONArray data = new JSONArray();
        for (Map.Entry<Integer, List<Store.Scan>> person : people(event, call.number("months")).entrySet()) {
            Store.Account a = store.account(person.getKey());
            List<Store.Scan> scans = person.getValue();
            JSONArray attendances = new JSONArray();
            for (Store.Scan s : scans) {
                attendances.put(new JSONObject().put("id", String.valueOf(s.id))
                        .put("created_at", s.time.format(Shifts.SERVER))
                        .put("scan_label", label(s.action)).put("pair_role", role(s.action)));
            }
            boolean verified = event.isMembership() ? join(event.id, a.id).verified : event.verified.contains(a.id);
            data.put(new JSONObject().put("id", String.valueOf(event.isMembership() ? join(event.id, a.id).id : scans.get(0).id))
                    .put("uid", String.valueOf(a.id)).put("name", a.name).put("email", a.email)
                    .put("phone", a.phone).put("state", a.state).put("verification", verified ? "VERIFIED" : "")
                    .put("created_at", scans.get(0).time.format(Shifts.SERVER)).put("attendences", attendances));
        }
        return listOrRefusal(data, "Nobody checked in yet");
    }

    private Store.Join join(int eventId, int uid) {
        for (Store.Join j : store.joins) if (j.eventId == eventId && j.uid == uid) return j;
        Store.Join none = new Store.Join();
        none.id = -1;
        return none;
    }

    static String label(String action) {
        switch (action) {
            case "begin": return "Begin shift";
            case "split": return "Split shift";
            case "back": return "Back from split";
            case "end": return "End shift";
            case "join": return "Joined";
            default: return "Checked in";
        }
    }

    /** How the join list pairs scans into cards: a shift's begin, its middle scans and its end. */
    static String role(String action) {
        switch (action) {
            case "begin": return "in";
            case "split":
            case "back": return "double";
            case "end": return "out";
            default: return "";
        }
    }

    /** Marks a person as checked by the list's owner, or takes the mark off. */
    private JSONObject verify(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        int id = call.number("verID");
        boolean now;
        if (call.text("type").equals("membership")) {
            Store.Join found = null;
            for (Store.Join j : store.joins) if (j.id == id && ownsEvent(uid, j.eventId)) found = j;
            if (found == null) throw new Backend.Refusal("No such member");
            now = found.verified = !found.verified;
        } else {
            Store.Scan found = null;
            for (Store.Scan s : store.scans) if (s.id == id && ownsEvent(uid, s.eventId)) found = s;
            if (found == null) throw new Backend.Refusal("No such guest");
            Store.Event event = store.event(found.eventId);
            now = !event.verified.remove(found.uid);
            if (now) event.verified.add(found.uid);
        }
        return new JSONObject().put("message", now ? "Verified" : "Verification removed");
    }

    /** The user's own scans in the period, newest first. */
    private JSONObject history(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        List<Store.Scan> mine = new ArrayList<>();
        for (Store.Scan s : store.scans) {
            if (s.uid == uid && !s.time.isBefore(since(call.number("months")))) mine.add(s);
        }
        mine.sort((a, b) -> b.time.compareTo(a.time));
        JSONArray data = new JSONArray();
        for (Store.Scan s : mine) {
            Store.Event event = store.event(s.eventId);
            Store.Card card = store.card(s.cardId);
            data.put(new JSONObject().put("qs_id", String.valueOf(s.id))
                    .put("qr_img", event == null ? "" : event.qrPath)
                    .put("ev_title", event == null ? "" : event.title + " (" + label(s.action) + ")")
                    .put("others", s.others).put("b_name", card == null ? "" : card.bName)
                    .put("scan_on", s.time.format(Shifts.SERVER)).put("deletable", s.deletable ? "1" : "0"));
        }
        return listOrRefusal(data, "No scans in this period");
    }

    private JSONObject place(Backend.Call call) throws JSONException {
        Store.Event event = store.event(call.number("ev_id"));
        if (event == null || event.location.isEmpty()) throw new Backend.Refusal("This QR has no location");
        return new JSONObject().put("data", new JSONObject().put("location", event.location).put("radius", event.radius));
    }

    /** Moves a list's check-in place; its owner or an admin may. */
    private JSONObject updatePlace(Backend.Call call) throws JSONException {
        Store.Event event = store.event(call.number("ev_id"));
        Store.Account account = Accounts.existing(store, call.number("uid"));
        if (event == null || (event.uid != account.id && account.role != 1)) throw new Backend.Refusal("No such list");
        if (call.text("location").split(",").length != 2) throw new Backend.Refusal("Pick a place", "location");
        event.location = call.text("location");
        event.radius = call.number("radius");
        return new JSONObject().put("message", "Location saved").put("data", new JSONObject().put("location", event.location));
    }

    /** The list's people in the period as CSV, for the export link. */
    private String exportPeople(Backend.Call call) throws JSONException {
        Store.Event event = store.event(call.number("ev_id"));
        StringBuilder csv = new StringBuilder("name,email,phone,scan,time\n");
        if (event == null) return csv.toString();
        for (Map.Entry<Integer, List<Store.Scan>> person : people(event, call.number("months")).entrySet()) {
            Store.Account a = store.account(person.getKey());
            if (call.args.has("uid") && call.number("uid") != a.id) continue;
            for (Store.Scan s : person.getValue()) {
                csv.append(a.name).append(',').append(a.email).append(',').append(a.phone).append(',')
                        .append(label(s.action)).append(',').append(s.time.format(Shifts.SERVER)).append('\n');
            }
        }
        return csv.toString();
    }

    /** A QR code of the text as a black-on-white PNG, 8 pixels a module. */
    static byte[] qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            int scale = 8;
            BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale,
                    BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What is new for the user: scans on their guest lists, members, and news from memberships. */
    private JSONObject counts(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        int guests = 0, newMembers = 0, members = 0, news = 0;
        for (Store.Scan scan : store.scans) {
            Store.Event event = store.event(scan.eventId);
            if (event != null && event.uid == uid && !event.isMembership() && !scan.seen) guests++;
        }
        for (Store.Join join : store.joins) {
            Store.Event event = store.event(join.eventId);
            if (event == null || event.uid != uid) continue;
            members++;
            if (!join.seen) newMembers++;
        }
        for (Store.Delivery delivery : store.deliveries) {
            if (delivery.uid == uid && !delivery.seen) news++;
        }
        return new JSONObject().put("ev_total_guests", String.valueOf(guests))
                .put("evm_total_guests", String.valueOf(newMembers))
                .put("notification_total", String.valueOf(news))
                .put("joined_total", String.valueOf(members));
    }

    /**
     * Marks as seen: a news item (type notification, by its id); a member (type membership, by
     * the member's id) or all of a membership's members (by its id); a list's scans (type normal).
     */
    private JSONObject updateCounts(Backend.Call call) throws JSONException {
        int id = call.number("ev_id");
        switch (call.text("type")) {
            case "notification":
                for (Store.Delivery d : store.deliveries) if (d.id == id) d.seen = true;
                break;
            case "membership":
                for (Store.Join j : store.joins) if (j.id == id || j.eventId == id) j.seen = true;
                break;
            default:
                for (Store.Scan s : store.scans) if (s.eventId == id) s.seen = true;
        }
        return new JSONObject().put("message", "Updated");
    }
}
