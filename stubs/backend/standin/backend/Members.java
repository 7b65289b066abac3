/*
 * The stand-in backend's memberships (see Backend): a user's one membership, its members,
 * posts to them, and each member's news from the memberships they joined.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Members {

    private final Store store;

    Members(Backend backend) {
        store = backend.store;
        backend.on("list_event_membership.php", this::myMembership);
        backend.on("add_evm_notification.php", this::post);
        backend.on("list_my_posts.php", this::myPosts);
        backend.on("edit_post.php", this::editPost);
        backend.on("list_my_members.php", this::members);
        backend.on("edit_note.php", this::editNote);
        backend.on("list_evm_notifications.php", this::news);
        backend.on("list_my_joined.php", this::joined);
        backend.page("export_my_members.php", this::exportMembers);
    }

    private Store.Event membershipOf(int uid) {
        for (Store.Event e : store.events) if (e.uid == uid && e.isMembership()) return e;
        return null;
    }

    private int memberCount(Store.Event membership) {
        int count = 0;
        for (Store.Join j : store.joins) if (j.eventId == membership.id) count++;
        return count;
    }

    private JSONObject myMembership(Backend.Call call) throws JSONException {
        Store.Event membership = membershipOf(call.number("uid"));
        if (membership == null) throw new Backend.Refusal("You have no membership yet");
        return new JSONObject().put("data", new JSONArray().put(new JSONObject()
                .put("em_id", String.valueOf(membership.id)).put("ev_title", membership.title)
                .put("totalMembers", String.valueOf(memberCount(membership)))));
    }

    /** Stores a post and puts it in every member's news. */
    private JSONObject post(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        Store.Event membership = store.event(call.number("evmID"));
        if (membership == null || membership.uid != uid || !membership.isMembership()) {
            throw new Backend.Refusal("No such membership");
        }
        Store.Post post = new Store.Post();
        post.id = store.newId();
        post.eventId = membership.id;
        post.uid = uid;
        post.message = call.need("notificationMsg");
        store.posts.add(post);
        for (Store.Join j : store.joins) {
            if (j.eventId != membership.id) continue;
            Store.Delivery d = new Store.Delivery();
            d.id = store.newId();
            d.postId = post.id;
            d.uid = j.uid;
            store.deliveries.add(d);
        }
        return new JSONObject().put("message", "Posted to " + memberCount(membership) + " members");
    }

    private Store.Post ownPost(Backend.Call call, String key) {
        for (Store.Post p : store.posts) {
            if (p.id == call.number(key) && p.uid == call.number("uid")) return p;
        }
        throw new Backend.Refusal("No such post");
    }

    private JSONObject myPosts(Backend.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = store.posts.size() - 1; i >= 0; i--) {
            Store.Post p = store.posts.get(i);
            if (p.uid != call.number("uid")) continue;
            Store.Event membership = store.event(p.eventId);
            data.put(new JSONObject().put("id", String.valueOf(p.id))
                    .put("evm_title", membership == null ? "" : membership.title)
                    .put("notification", p.message).put("created_on", p.time.format(Shifts.SERVER)));
        }
        return Lists.listOrRefusal(data, "You have no posts yet");
    }

    private JSONObject editPost(Backend.Call call) throws JSONException {
        ownPost(call, "postID").message = call.need("post");
        return new JSONObject().put("message", "Post updated");
    }

    private JSONObject members(Backend.Call call) throws JSONException {
        Store.Event membership = membershipOf(call.number("uid"));
        JSONArray data = new JSONArray();
        if (membership != null) {
            for (Store.Join j : store.joins) {
                if (j.eventId != membership.id || j.time.isBefore(Lists.since(call.number("months")))) continue;
                Store.Account a = store.account(j.uid);
                data.put(new JSONObject().put("id", String.valueOf(j.id)).put("name", a.name)
                        .put("email", a.email).put("phone", a.phone).put("state", a.state)
                        .put("verification", j.verified ? "VERIFIED" : "")
                        .put("created_at", j.time.format(Shifts.SERVER)).put("note", j.note));
            }
        }
        return Lists.listOrRefusal(data, "No members in this period");
    }

    private JSONObject editNote(Backend.Call call) throws JSONException {
        for (Store.Join j : store.joins) {
            Store.Event membership = store.event(j.eventId);
            if (j.id == call.number("evGuestID") && membership.uid == call.number("uid")) {
                j.note = call.text("note");
                return new JSONObject().put("message", "Note saved");
            }
        }
        throw new Backend.Refusal("No such member");
    }

    /** Posts from the memberships the user joined, newest first. */
    private JSONObject news(Backend.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = store.deliveries.size() - 1; i >= 0; i--) {
            Store.Delivery d = store.deliveries.get(i);
            if (d.uid != call.number("uid")) continue;
            for (Store.Post p : store.posts) {
                if (p.id != d.postId) continue;
                data.put(new JSONObject().put("noti_id", String.valueOf(d.id))
                        .put("ev_title", store.event(p.eventId).title).put("notification", p.message));
            }
        }
        return Lists.listOrRefusal(data, "No news yet");
    }

    private JSONObject joined(Backend.Call call) throws JSONException {
        JSONArray data = new JSONArray();
        for (Store.Join j : store.joins) {
            if (j.uid != call.number("uid")) continue;
            Store.Event e = store.event(j.eventId);
            data.put(new JSONObject().put("mg_id", String.valueOf(j.id)).put("qr_img", e.qrPath)
                    .put("ev_title", e.title).put("ev_name", e.name).put("ev_address", e.address)
                    .put("ev_from_time", "").put("ev_to_time", "").put("ev_date", "")
                    .put("ev_guests", e.guests).put("ev_special", e.special)
                    .put("ev_contact_person", e.conPerson).put("ev_note", e.notes).put("ev_onetime", "NO")
                    .put("ev_req_name", e.reqName).put("ev_req_email", e.reqEmail)
                    .put("ev_req_contact", e.reqContact).put("ev_req_region", e.reqRegion));
        }
        return Lists.listOrRefusal(data, "You haven't joined a membership yet");
    }

    private String exportMembers(Backend.Call call) {
        StringBuilder csv = new StringBuilder("name,email,phone,joined,verified,note\n");
        Store.Event membership = membershipOf(call.number("uid"));
        if (membership == null) return csv.toString();
        for (Store.Join j : store.joins) {
            if (j.eventId != membership.id || j.time.isBefore(Lists.since(call.number("months")))) continue;
            Store.Account a = store.account(j.uid);
            csv.append(a.name).append(',').append(a.email).append(',').append(a.phone).append(',')
                    .append(j.time.format(Shifts.SERVER)).append(',').append(j.verified ? "yes" : "no")
                    .append(',').append(j.note).append('\n');
        }
        return csv.toString();
    }
}
