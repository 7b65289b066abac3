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
        public String model = "";
        public boolean signedIn;
    }

    public final List<Account> accounts = new ArrayList<>();
    private int nextId;

    void clear() {
        accounts.clear();
        nextId = 1;
    }

    int newId() {
        return nextId++;
    }

    public Account account(int id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    public Account accountByEmail(String email) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }
}
