/*
 * The stand-in backend's notification inbox (see Backend): each user's messages, newest first,
 * paged by before_id.
 */
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Inbox {

    static final int PAGE = 20;

    private final Store store;

    Inbox(Backend backend) {
        store = backend.store;
        backend.on("list_notifications.php", this::list);
        backend.on("unread_notifications.php", this::unread);
        backend.on("read_notifications.php", this::read);
    }

    private JSONObject list(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        int before = call.args.has("before_id") ? call.number("before_id") : Integer.MAX_VALUE;
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int i = store.notifications.size() - 1; i >= 0; i--) {
            Store.Notification n = store.notifications.get(i);
            if (n.uid != uid || n.id >= before) continue;
            if (page.length() == PAGE) {
                more = true;
                break;
            }
            page.put(new JSONObject().put("id", n.id).put("title", n.title).put("body", n.body)
                    .put("is_read", n.read).put("created_at", utc(n.createdAt)));
        }
        return new JSONObject().put("notifications", page).put("has_more", more)
                .put("unread_total", unreadCount(uid));
    }

    private JSONObject unread(Backend.Call call) throws JSONException {
        return new JSONObject().put("unread_total", unreadCount(call.number("uid")));
    }

    private JSONObject read(Backend.Call call) throws JSONException {
        int uid = call.number("uid");
        for (Store.Notification n : store.notifications) if (n.uid == uid) n.read = true;
        return new JSONObject().put("message", "All read");
    }

    private int unreadCount(int uid) {
        int count = 0;
        for (Store.Notification n : store.notifications) if (n.uid == uid && !n.read) count++;
        return count;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
