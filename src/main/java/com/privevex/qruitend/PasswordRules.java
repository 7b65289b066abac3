/*
 * Five independent checks, each false for null, which allMet combines with AND so one failed rule
 * fails the whole password.
 */
package com.privevex.qruitend;

/**
 * The password rules that Register's checklist shows and EditEmployeeActivity states:
 * 8+ characters with a letter, a number and a symbol, and no spaces.
 *
 * Plain class, no Android dependency.
 */
public final class PasswordRules {
    private PasswordRules() {}

    public static final int MIN_LENGTH = 8;

    public static boolean hasMinLength(String password) {
        // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as two toward the eight.
        return password != null && password.length() >= MIN_LENGTH;
    }

    public static boolean hasLetter(String password) {
        // Going by code points lets a letter outside the Basic Multilingual Plane be tested as one
        // character.
        return password != null && password.codePoints().anyMatch(Character::isLetter);
    }

    public static boolean hasNumber(String password) {
        return password != null && password.codePoints().anyMatch(Character::isDigit);
    }

    /** A symbol is any character that is not a letter, a digit or white space. */
    public static boolean hasSymbol(String password) {
        // White space is excluded, so a space never satisfies the symbol rule: "Abcd 1234" has no
        // symbol.
        return password != null && password.codePoints().anyMatch(c ->
                !Character.isLetterOrDigit(c) && !Character.isWhitespace(c));
    }

    public static boolean hasNoSpaces(String password) {
        return password != null && password.codePoints().noneMatch(Character::isWhitespace);
    }

    public static boolean allMet(String password) {
        // Example: "Ab#45678" has 8 characters, letters, digits and '#', and no space, so every
        // check passes.
        return hasMinLength(password) && hasLetter(password) && hasNumber(password)
                && hasSymbol(password) && hasNoSpaces(password);
    }
}
