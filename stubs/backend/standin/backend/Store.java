/*
 * The stand-in backend's in-memory store (see Backend). Plain records, kept per run.
 */
package standin.backend;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

    public static final class Account {
        public int id;
        public String name, email, phone = "", photo = "", gmId = "", state = "", country = "";
        public String address = "", position = "";
        public String passwordHash;
        public int role;
        /** Devices this account signed in on, by device id. */
        public final Map<String, Device> devices = new LinkedHashMap<>();
        /** Password reset requests sent to this account's email. */
        public int resetRequests;
    }

    public static final class Device {
        public String fcmToken, passcodeHash;
        public boolean signedIn;
        /** The fingerprint lock: 1 on, 0 off. */
        public int biometric;
    }

    /** One message in a user's notification inbox. */
    public static final class Notification {
        public int id, uid;
        public String title, body;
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
        /** The people the owner marked as checked, by uid (guest lists). */
        public final Set<Integer> verified = new HashSet<>();

        public boolean isMembership() {
            return !conPerson.isEmpty();
        }
    }

    /**
     * One scan in a user's history: a list's QR (a guest's check-in, a membership join, or a
     * shift scan at a workplace), a business card saved, or any other text.
     */
    public static final class Scan {
        public int id, eventId, uid, cardId;
        /** Local wall-clock time, the digits the app shows. */
        public LocalDateTime time = LocalDateTime.now().withNano(0);
        /** "in" for a check-in, "join" for a membership; begin, end, split or back for shifts. */
        public String action = "in";
        public String location = "", others = "";
        public boolean verified, seen, deletable = true;
    }

    /** A worker's request to an admin: close an open shift or split, or add a missed begin. */
    public static final class Request {
        public int id, uid, eventId;
        /** unlock (a shift left open), split (a split never closed) or missed_begin. */
        public String kind;
        public String status = "pending", reason = "";
        public LocalDateTime requestedAt = LocalDateTime.now().withNano(0), openSince, beginTime;
        public boolean shiftEnded;
    }

    /** A member of a membership. */
    public static final class Join {
        public int id, eventId, uid;
        public LocalDateTime time = LocalDateTime.now().withNano(0);
        public boolean verified, seen;
        public String note = "";
    }

    /** A post to a membership's members, and its copy in each member's news. */
    public static final class Post {
        public int id, eventId, uid;
        public String message;
        public LocalDateTime time = LocalDateTime.now().withNano(0);
    }

    public static final class Delivery {
        public int id, postId, uid;
        public boolean seen;
    }

    /** A user's business card; its owner's uid names its logo file. */
    public static final class Card {
        public int id, uid;
        public String bName = "", bType = "", name = "", email = "", phone = "", web = "";
        public String address = "", state = "", country = "";
    }

    /** A card a user saved by scanning its QR. */
    public static final class SavedCard {
        public int id, uid, cardId;
    }

    public final List<Account> accounts = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public final List<SavedCard> savedCards = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<Scan> scans = new ArrayList<>();
    public final List<Join> joins = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Delivery> deliveries = new ArrayList<>();
    public final List<Request> requests = new ArrayList<>();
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
        requests.clear();
        cards.clear();
        savedCards.clear();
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
    public Notification notify(int uid, String title, String body) {
        Notification n = new Notification();
        n.id = newId();
        n.uid = uid;
        n.title = title;
        n.body = body;
        notifications.add(n);
        return n;
    }

    /** Adds a scan, made now, with a fresh id. */
    public Scan add(int uid, int eventId, String action) {
        Scan scan = new Scan();
        scan.id = newId();
        scan.uid = uid;
        scan.eventId = eventId;
        scan.action = action;
        scans.add(scan);
        return scan;
    }

    public Card card(int id) {
        for (Card c : cards) if (c.id == id) return c;
        return null;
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
