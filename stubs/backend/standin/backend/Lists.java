/*
 * The stand-in backend's lists (see Backend): guest lists and workplaces, memberships, who
 * scanned or joined them, posts to members, and the counts of what is new.
 */
package standin.backend;

import org.json.JSONException;
import org.json.JSONObject;

final class Lists {

    private final Store store;

    Lists(Backend backend) {
        store = backend.store;
        backend.on("counts.php", this::counts);
        backend.on("update_counts.php", this::updateCounts);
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
