/*
 * Plain JUnit checks of the form rules, with no Android runner: PasswordRules one rule at a time,
 * and the messages RegisterRules gives per field, where null means the value is accepted.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules behind the account forms. */
public class AccountRulesTest {

    @Test
    public void passwordRulesEachCatchTheirOwnGap() {
        // Seven characters fail the length rule and eight pass; the two strings differ only by the
        // final digit.
        assertFalse(PasswordRules.hasMinLength("Ab#4567"));
        assertTrue(PasswordRules.hasMinLength("Ab#45678"));
        assertFalse(PasswordRules.hasLetter("1234#5678"));
        assertFalse(PasswordRules.hasNumber("Abcd#efgh"));
        assertFalse(PasswordRules.hasSymbol("Abcd1234"));
        // A space does not count as a symbol.
        assertFalse(PasswordRules.hasSymbol("Abcd 1234"));
        assertFalse(PasswordRules.hasNoSpaces("Ab#4 5678"));
        assertFalse(PasswordRules.allMet("Ab#4 5678"));
        assertTrue(PasswordRules.allMet("Ab#45678"));
        // null fails instead of throwing.
        assertFalse(PasswordRules.allMet(null));
    }

    @Test
    public void nameMessages() {
        assertEquals("Enter your full name", RegisterRules.nameError("   "));
        // "A." is expected to get the same message as a blank name.
        assertEquals("Enter your full name", RegisterRules.nameError("A."));
        assertEquals("Use letters, spaces and ' - . / only", RegisterRules.nameError("Ann 2"));
        // 101 characters are one over the 100 that the message names.
        assertEquals("Name must be 100 characters or fewer", RegisterRules.nameError("a".repeat(101)));
        // Extra leading, inner and trailing spaces, an apostrophe and a period are all accepted.
        assertNull(RegisterRules.nameError("  Siti   Nur'aini  bt. Ali "));
        assertEquals("Siti Nur", RegisterRules.cleanName(" Siti \t Nur "));
    }

    @Test
    public void emailAndPhoneMessages() {
        assertEquals("Enter your email", RegisterRules.emailError(" "));
        assertEquals("Enter an email like name@example.com", RegisterRules.emailError("a@b"));
        assertNull(RegisterRules.emailError(" a.b+c@mail.example.com "));
        assertEquals("Enter your phone number", RegisterRules.phoneError(""));
        // A dash is not accepted inside the number.
        assertEquals("Enter 10 to 13 digits, e.g. 0123456789", RegisterRules.phoneError("012-3456789"));
        // Nine digits are one short of the ten minimum.
        assertEquals("Enter 10 to 13 digits, e.g. 0123456789", RegisterRules.phoneError("012345678"));
        // A leading plus followed by 11 digits is accepted.
        assertNull(RegisterRules.phoneError("+60123456789"));
    }

    @Test
    public void passwordAndConfirmationMessages() {
        assertEquals("Create a password", RegisterRules.passwordError(""));
        // password1 has letters, a digit and nine characters but no symbol, so it fails the
        // combined rule.
        assertEquals("Your password needs everything below", RegisterRules.passwordError("password1"));
        assertNull(RegisterRules.passwordError("Passw0rd!"));
        assertEquals("Re-enter your password", RegisterRules.confirmError("Passw0rd!", ""));
        // The confirmation must match exactly, so a difference in case alone is a mismatch.
        assertEquals("Passwords don't match", RegisterRules.confirmError("Passw0rd!", "passw0rd!"));
        assertNull(RegisterRules.confirmError("Passw0rd!", "Passw0rd!"));
    }
}
