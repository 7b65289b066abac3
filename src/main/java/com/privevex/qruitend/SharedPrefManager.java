/*
 * Keeps the signed-in user's profile and the two scanner-lock flags in a single private
 * preferences file through a process-wide singleton. Login writes the profile and getUser reads it
 * back. isLoggedIn tests for a stored username. The biometric and passcode flags sit beside the
 * profile as ints, and logout wipes the whole file before starting Login.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SharedPrefManager {

    /**
     * All keys share this one file, so clearing it also removes the lock flags.
     */
    private static final String SHARED_PREF_NAME = "volleyregisterlogin";
    private static final String KEY_ID = "keyid";
    private static final String KEY_USERNAME = "keyusername";
    private static final String KEY_EMAIL = "keyemail";
    private static final String KEY_PHONE = "keyphone";
    private static final String KEY_PHOTO = "keyphoto";
    private static final String KEY_GMID = "keygmid";
    private static final String KEY_STATE = "keystate";
    private static final String KEY_COUNTRY = "keycountry";
    private static final String KEY_LOGINWITH = "keyloginwith";
    private static final String KEY_ROLE = "keyrole";
    private static final String KEY_BIOMETRIC = "keybiometric";

    /**
     * Stored as 1 or 0.
     */
    private static final String KEY_PASSCODE = "keyscanpasscode";

    /** Returned when no biometric state has been stored yet. */
    public static final int BIOMETRIC_ABSENT = -1;
    /**
     * Set only by the single constructor call and shared by every method.
     */
    private static Context ctx;
    private static SharedPrefManager mInstance;

    private SharedPrefManager(Context context) {
        // The application's context, so the static field keeps no screen alive.
        ctx = context.getApplicationContext();
    }

    /**
     * Synchronized so that only one instance is ever created; only the first caller's context is
     * used.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    /**
     * One apply writes every profile field at once and leaves the lock flags untouched.
     */
    public void userLogin(User user) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_ID, user.getId());
        editor.putString(KEY_USERNAME, user.getName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_PHOTO, user.getPhoto());
        editor.putString(KEY_PHONE, user.getPhone());
        editor.putString(KEY_GMID, user.getGmId());
        editor.putString(KEY_STATE, user.getState());
        editor.putString(KEY_COUNTRY, user.getCountry());
        editor.putString(KEY_LOGINWITH, user.getLoginType());
        editor.putInt(KEY_ROLE, user.getRole());
        editor.apply();
    }

    /** @param state 1 if biometric unlock is enabled, 0 if not. */
    public void setBiometricEnabled(int state) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_BIOMETRIC, state);
        editor.apply();
    }

    /** @return the stored biometric state, or {@link #BIOMETRIC_ABSENT}
     *          if none is stored. Treat absent as "not enabled". */
    public int getBiometricEnabled() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(KEY_BIOMETRIC, BIOMETRIC_ABSENT);
    }

    public void setScanPasscodeEnabled(boolean enabled) {
        ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_PASSCODE, enabled ? 1 : 0).apply();
    }

    public boolean isScanPasscodeEnabled() {
        // A missing key reads as 0, so an unset flag means no passcode.
        return ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_PASSCODE, 0) == 1;
    }

    public boolean isLoggedIn() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Login state depends only on the username; a user saved with a null name reads as logged
        // out.
        return sharedPreferences.getString(KEY_USERNAME, null) != null;
    }

    public User getUser() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // With nothing stored, id is -1, role is 0 and the strings are null, so requests built
        // from this user send uid -1.
        return new User(
                sharedPreferences.getInt(KEY_ID, -1),
                sharedPreferences.getString(KEY_USERNAME, null),
                sharedPreferences.getString(KEY_EMAIL, null),
                sharedPreferences.getString(KEY_PHONE, null),
                sharedPreferences.getString(KEY_PHOTO, null),
                sharedPreferences.getString(KEY_GMID, null),
                sharedPreferences.getString(KEY_STATE, null),
                sharedPreferences.getString(KEY_COUNTRY, null),
                sharedPreferences.getString(KEY_LOGINWITH, null),
                sharedPreferences.getInt(KEY_ROLE, 0)
        );
    }

    public void logout() {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key, including the biometric and passcode flags, so the next user starts
        // with no lock set.
        editor.clear();
        editor.apply();
        // ctx is the application's context, so Login starts in a new task that replaces the old
        // one.
        ctx.startActivity(new Intent(ctx, Login.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
