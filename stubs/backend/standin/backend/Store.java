/*
 * The stand-in backend's in-memory store (see Backend). Plain records, kept per run.
 */
package standin.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    public static final class Account {
        public int id;
        public String name, email, phone = "", photo = "", gmId = "", state = "", country = "";
        public String passwordHash;
        public int role;
        /** Devices this account signed in on, by device id. */
        public final Map<String, Device> devices = new LinkedHashMap<>();
        /** Password reset requests sent to this account's email. */
        public int resetRequests;
    }

    public static final class Device {
        public String model = "", fcmToken;
        public boolean signedIn;
    }

    /** One message in a user's notification inbox. */
    public static final class Notification {
        public int id, uid;
        public String title, body, open;
        public boolean read;
        public long createdAt = System.currentTimeMillis();
    }

    /** A guest list, a workplace's list (the same thing) or a membership. */
    public static final class Event {
        public int id, uid;
        public String name, title, address, conPerson = "", guests = "", special = "", notes = "";
        public String authUsers = "", reqName = "YES", reqEmail = "NO", reqContact = "NO", reqRegion = "NO";
        /** "lat,lng" of the check-in place, or "" for none; radius in metres. */
        public String location = "";
        public int radius;
        public String qrPath;
        public long createdAt = System.currentTimeMillis();

        public boolean isMembership() {
            return !conPerson.isEmpty();
        }
    }

    /** One scan of a list's QR: a guest's check-in, or a shift scan at a workplace. */
    public static final class Scan {
        public int id, eventId, uid;
        public long time = System.currentTimeMillis();
        /** "in" for a plain check-in; begin, end, split, back or missed_begin for shifts. */
        public String action = "in";
        public String location = "";
        public boolean verified, seen, deletable = true;
    }

    /** A member of a membership. */
    public static final class Join {
        public int id, eventId, uid;
        public long time = System.currentTimeMillis();
        public boolean verified, seen;
        public String note = "";
    }

    /** A post to a membership's members, and its copy in each member's news. */
    public static final class Post {
        public int id, eventId, uid;
        public String message;
        public long time = System.currentTimeMillis();
    }

    public static final class Delivery {
        public int id, postId, uid;
        public boolean seen;
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<Scan> scans = new ArrayList<>();
    public final List<Join> joins = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Delivery> deliveries = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    private int nextId;

    void clear() {
        accounts.clear();
        notifications.clear();
        events.clear();
        scans.clear();
        joins.clear();
        posts.clear();
        deliveries.clear();
        nextId = 1;
    }

    int newId() {
        return nextId++;
    }

    public Account account(int id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    /** Puts a message in a user's inbox, as the backend does for events that concern them. */
    public Notification notify(int uid, String title, String body, String open) {
        Notification n = new Notification();
        n.id = newId();
        n.uid = uid;
        n.title = title;
        n.body = body;
        n.open = open;
        notifications.add(n);
        return n;
    }

    public Event event(int id) {
        for (Event e : events) if (e.id == id) return e;
        return null;
    }

    public Account accountByEmail(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }
}
