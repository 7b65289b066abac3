package com.privevex.qruitend;

import java.util.regex.Pattern;

/**
 * Validation rules and messages for the registration form.
 *
 * Plain class, no Android dependency.
 */
public final class RegisterRules {
    private RegisterRules() {}

    public static final int NAME_MAX = 100;

    /**
     * Allows letters, combining marks, space, both apostrophe forms, period, hyphen and slash.
     * Digits are rejected.
     */
    private static final Pattern NAME_CHARS =
            Pattern.compile("^[\\p{L}\\p{M} '\u2019.\\-/]+$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?"
                    + "(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*"
                    + "\\.[A-Za-z]{2,}$");
    // Optional leading '+', then 10 to 13 digits.
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{10,13}$");

    /** Trims the ends and collapses inner whitespace to single spaces. */
    public static String cleanName(String raw) {
        return raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
    }

    /** Trim-only, for email/phone. */
    public static String clean(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /** null = acceptable; otherwise a specific, actionable message. */
    public static String nameError(String name) {
        // The name is cleaned again, so raw input is accepted. The length is measured after
        // collapsing: "  Ann   Lee " becomes 7 characters.
        String trimmed = cleanName(name);
        if (trimmed.isEmpty()) return "Enter your full name";
        if (trimmed.length() > NAME_MAX) {
            return "Name must be " + NAME_MAX + " characters or fewer";
        }
        if (!NAME_CHARS.matcher(trimmed).matches()) {
            return "Use letters, spaces and ' - . / only";
        }
        // At least two letters are required.
        int letters = 0;
        for (int i = 0; i < trimmed.length(); i++) {
            // Counts chars, so marks and letters stored as surrogate pairs don't count. "A." has 1
            // letter and is rejected.
            if (Character.isLetter(trimmed.charAt(i))) letters++;
        }
        if (letters < 2) return "Enter your full name";
        return null;
    }

    /** null = acceptable. */
    public static String emailError(String email) {
        String trimmed = clean(email);
        if (trimmed.isEmpty()) return "Enter your email";
        if (!EMAIL.matcher(trimmed).matches()) {
            return "Enter an email like name@example.com";
        }
        return null;
    }

    /** null = acceptable (10–13 digits, optional leading +). */
    public static String phoneError(String phone) {
        // Spaces and dashes inside the number fail. "+60123456789" has 11 digits and passes.
        String trimmed = clean(phone);
        if (trimmed.isEmpty()) return "Enter your phone number";
        if (!PHONE.matcher(trimmed).matches()) {
            return "Enter 10 to 13 digits, e.g. 0123456789";
        }
        return null;
    }

    /** null = acceptable. One message for all rules; the live checklist
     *  names each of them. */
    public static String passwordError(String password) {
        // The password is not trimmed, so surrounding spaces count.
        if (password == null || password.isEmpty()) return "Create a password";
        if (!PasswordRules.allMet(password)) {
            return "Your password needs everything below";
        }
        return null;
    }

    /** null = acceptable; separate messages for empty and different. */
    public static String confirmError(String password, String confirmation) {
        if (confirmation == null || confirmation.isEmpty()) {
            return "Re-enter your password";
        }
        // The comparison is case-sensitive. A null password with a non-empty confirmation counts
        // as a mismatch.
        if (!confirmation.equals(password)) return "Passwords don't match";
        return null;
    }
}
