/*
 * The stand-in backend's account endpoints (see Backend): sign in, register (also Google's),
 * forgot and change password, log out.
 */
package standin.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class Accounts {

    /** The accounts the README names: an admin and a staff member. */
    static final String ADMIN_EMAIL = "admin@qruitend.test", STAFF_EMAIL = "staff@qruitend.test";
    static final String SEED_PASSWORD = "Start#2026";

    private final Store store;

    Accounts(Backend backend) {
        store = backend.store;
        backend.on("user_login.php", this::login);
        backend.on("user_register.php", this::register);
        backend.on("forgot_password.php", this::forgotPassword);
        backend.on("change_password.php", this::changePassword);
        backend.on("user_logout.php", this::logout);
        backend.on("profile_update.php", this::updateProfile);
        backend.on("profile_photo_update.php", call -> updatePhoto(backend, call));
        backend.on("update_fcm_token.php", this::updateFcmToken);
        backend.on("update_biometric.php", this::updateBiometric);
        backend.on("scan_passcode_status.php", this::passcodeStatus);
        backend.on("set_scan_passcode.php", this::setPasscode);
        backend.on("verify_scan_passcode.php", this::verifyPasscode);
        backend.on("remove_scan_passcode.php", this::removePasscode);
        backend.on("reset_scan_passcode.php", this::resetPasscode);
    }

    // The scan lock, kept per account and device.

    private Store.Device device(Backend.Call call) {
        return existing(store, call.number("uid")).devices
                .computeIfAbsent(call.text("deviceId"), id -> new Store.Device());
    }

    private JSONObject updateBiometric(Backend.Call call) throws JSONException {
        device(call).biometric = call.number("enabled") == 1 ? 1 : 0;
        return new JSONObject().put("message", call.number("enabled") == 1
                ? "Fingerprint lock turned on" : "Fingerprint lock turned off");
    }

    private JSONObject passcodeStatus(Backend.Call call) throws JSONException {
        return new JSONObject().put("passcode_enabled", device(call).passcodeHash != null ? 1 : 0);
    }

    private JSONObject setPasscode(Backend.Call call) throws JSONException {
        Store.Device device = device(call);
        String passcode = call.text("passcode");
        if (!passcode.matches("\\d{4}")) throw new Backend.Refusal("The passcode is 4 digits", "passcode");
        if (device.passcodeHash != null && !device.passcodeHash.equals(hash(call.text("current")))) {
            throw new Backend.Refusal("Your current passcode is wrong", "current");
        }
        device.passcodeHash = hash(passcode);
        return new JSONObject().put("message", "Scan passcode saved");
    }

    private JSONObject verifyPasscode(Backend.Call call) throws JSONException {
        checkPasscode(device(call), call.text("passcode"));
        return new JSONObject().put("message", "Passcode accepted");
    }

    private JSONObject removePasscode(Backend.Call call) throws JSONException {
        Store.Device device = device(call);
        checkPasscode(device, call.text("current"));
        device.passcodeHash = null;
        return new JSONObject().put("message", "Scan passcode turned off");
    }

    /** Removes a forgotten passcode, confirmed by the account's password or its Google email. */
    private JSONObject resetPasscode(Backend.Call call) throws JSONException {
        Store.Account account = existing(store, call.number("uid"));
        boolean confirmed = call.args.has("google_email")
                ? account.email.equalsIgnoreCase(call.text("google_email"))
                : account.passwordHash != null && account.passwordHash.equals(hash(call.args.optString("password")));
        if (!confirmed) {
            throw new Backend.Refusal(call.args.has("google_email")
                    ? "That Google account isn't this account's" : "Wrong password");
        }
        device(call).passcodeHash = null;
        return new JSONObject().put("message", "Passcode removed. Set a new one in Profile.");
    }

    private static void checkPasscode(Store.Device device, String passcode) {
        if (device.passcodeHash == null) throw new Backend.Refusal("No passcode is set on this device");
        if (!device.passcodeHash.equals(hash(passcode))) throw new Backend.Refusal("Wrong passcode");
    }

    static void seed(Store store) {
        create(store, "Aisha Admin", ADMIN_EMAIL, "0123456789", SEED_PASSWORD).role = 1;
        create(store, "Sam Staff", STAFF_EMAIL, "0198765432", SEED_PASSWORD);
    }

    static Store.Account create(Store store, String name, String email, String phone, String password) {
        Store.Account account = new Store.Account();
        account.id = store.newId();
        account.name = name;
        account.email = email;
        account.phone = phone;
        account.passwordHash = password == null ? null : hash(password);
        account.country = "Malaysia";
        store.accounts.add(account);
        return account;
    }

    private JSONObject login(Backend.Call call) throws JSONException {
        Store.Account account = store.accountByEmail(call.text("email"));
        if (account == null || account.passwordHash == null
                || !account.passwordHash.equals(hash(call.args.optString("password")))) {
            throw new Backend.Refusal("Wrong email or password");
        }
        return signedIn(account, call).put("message", "Welcome back, " + account.name);
    }

    /** Registers an account, or with a Google ID token signs in (or creates) that account. */
    private JSONObject register(Backend.Call call) throws JSONException {
        String email = call.text("email");
        if (call.args.has("email_id")) {
            JSONObject token = googleToken(call.text("email_id"));
            if (token == null || !email.equalsIgnoreCase(token.optString("email"))) {
                throw new Backend.Refusal("Google sign-in could not be verified");
            }
            Store.Account account = store.accountByEmail(email);
            if (account == null) {
                account = create(store, call.text("name"), email, "", null);
                account.photo = call.text("photo");
                account.gmId = token.optString("sub");
            }
            return signedIn(account, call).put("message", "Signed in with Google");
        }
        String name = call.need("name");
        call.need("email");
        String phone = call.need("phone");
        if (call.args.optString("password").length() < 8) {
            throw new Backend.Refusal("Password is too short", "password");
        }
        if (store.accountByEmail(email) != null) {
            throw new Backend.Refusal("This email is already registered", "email");
        }
        create(store, name, email, phone, call.args.optString("password"));
        return new JSONObject().put("message", "Registered. You can log in now.");
    }

    private JSONObject forgotPassword(Backend.Call call) throws JSONException {
        Store.Account account = store.accountByEmail(call.text("email"));
        if (account == null) throw new Backend.Refusal("Email not found");
        account.resetRequests++;
        return new JSONObject().put("message", "We sent a reset link to " + account.email);
    }

    private JSONObject changePassword(Backend.Call call) throws JSONException {
        Store.Account account = store.account(call.number("uid"));
        if (account == null) throw new Backend.Refusal("No such account");
        if (account.passwordHash != null
                && !account.passwordHash.equals(hash(call.args.optString("oldPassword")))) {
            throw new Backend.Refusal("Current password is incorrect", "oldPassword");
        }
        account.passwordHash = hash(call.need("newPassword"));
        return new JSONObject().put("message", "Password changed");
    }

    private JSONObject logout(Backend.Call call) throws JSONException {
        Store.Account account = store.account(call.number("uid"));
        Store.Device device = account == null ? null : account.devices.get(call.text("deviceId"));
        if (device != null) device.signedIn = false;
        return new JSONObject().put("message", "Logged out");
    }

    private JSONObject updateProfile(Backend.Call call) throws JSONException {
        Store.Account account = existing(store, call.number("uid"));
        account.name = call.need("name");
        account.phone = call.text("phone");
        account.state = call.text("state");
        account.country = call.text("country");
        return new JSONObject().put("message", "Profile updated").put("data", user(account));
    }

    /** Stores the photo that the photo URL then serves; the uid is the file's name. */
    private JSONObject updatePhoto(Backend backend, Backend.Call call) throws JSONException {
        if (call.upload == null || call.upload.length == 0) throw new Backend.Refusal("No image received");
        Store.Account account = existing(store, Integer.parseInt(call.uploadName.replace(".jpeg", "")));
        backend.files.put("photo/" + account.id + ".jpeg", call.upload);
        account.photo = account.id + ".jpeg";
        return new JSONObject().put("message", "Profile photo updated");
    }

    private JSONObject updateFcmToken(Backend.Call call) throws JSONException {
        Store.Account account = existing(store, call.number("user_id"));
        Store.Device device = account.devices.computeIfAbsent(call.text("deviceId"), id -> new Store.Device());
        device.fcmToken = call.need("fcm_token");
        return new JSONObject().put("message", "Token saved");
    }

    static Store.Account existing(Store store, int uid) {
        Store.Account account = store.account(uid);
        if (account == null) throw new Backend.Refusal("No such account");
        return account;
    }

    /** Records the device and gives the user as Login reads it. */
    private JSONObject signedIn(Store.Account account, Backend.Call call) throws JSONException {
        Store.Device device = account.devices.computeIfAbsent(call.text("deviceId"), id -> new Store.Device());
        device.signedIn = true;
        return new JSONObject().put("data", user(account)).put("biometric_enabled", device.biometric);
    }

    static JSONObject user(Store.Account a) throws JSONException {
        return new JSONObject().put("id", a.id).put("name", a.name).put("email", a.email)
                .put("phone", a.phone).put("photo", a.photo).put("gm_id", a.gmId)
                .put("state", a.state).put("country", a.country).put("role", a.role);
    }

    /** The claims of an ID token made by the Google sign-in stand-in, or null. */
    static JSONObject googleToken(String token) {
        try {
            String[] parts = token.split("\\.");
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | JSONException e) {
            return null;
        }
    }

    static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
