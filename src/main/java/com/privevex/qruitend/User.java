/*
 * Immutable value object for the signed-in account: every field is final and set once by the
 * constructor, and isAdmin derives the admin flag by comparing the role number with ROLE_ADMIN.
 */
package com.privevex.qruitend;

/** The signed-in account, as the login reply gives it and SharedPrefManager stores it. */
public class User {

    /** The role the backend gives an admin. */
    private static final int ROLE_ADMIN = 1;

    /**
     * The server-side account id; the membership form sends it as uid.
     */
    private final int id;
    private final String name, email, phone, photo, gmId, state, country, loginType;
    private final int role;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public User(int id, String name, String email, String phone, String photo, String gmId,
                String state, String country, String loginType, int role) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.photo = photo;
        this.gmId = gmId;
        this.state = state;
        this.country = country;
        this.loginType = loginType;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public String getGmId() {
        return gmId;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    /** "normal" or "google", as Login stored it. */
    public String getLoginType() {
        return loginType;
    }

    public int getRole() {
        return role;
    }

    public boolean isAdmin() {
        // Any role other than 1 counts as not admin.
        return role == ROLE_ADMIN;
    }
}
