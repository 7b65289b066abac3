/*
 * End-to-end account flows run through the real screens against the backend that AppTest resets.
 * Each test types into fields and clicks, then waits on the main looper until the screen finishes,
 * a next screen starts, a field error appears or a toast matches. Results are checked both in the
 * app, through SharedPrefManager and error texts, and in the backend's account records: signed-in
 * devices, reset requests and the stored name.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.signin.ShadowCredentialService;

/** Sign in, register, forgot and change password, Google sign-in, log out. */
public class AccountJobsTest extends AppTest {

    /**
     * Two accounts the backend is seeded with; the first one has the admin role, as the first test
     * checks.
     */
    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";

    private static CharSequence error(Activity a, int layout) {
        return ((TextInputLayout) a.findViewById(layout)).getError();
    }

    /**
     * Starts a fresh Login screen for every attempt, so errors and started screens from an earlier
     * attempt never carry over.
     */
    private Login submitLogin(String email, String password) {
        Login login = start(Login.class);
        type(login, R.id.emailTxt, email);
        type(login, R.id.loginPassword, password);
        click(login, R.id.loginBtn);
        return login;
    }

    @Test
    public void signInStoresTheUserAndOpensDashboard() {
        Login login = submitLogin(ADMIN, "Start#2026");
        assertEquals(Dashboard.class.getName(), waitForNext(login));
        User user = SharedPrefManager.getInstance(login).getUser();
        assertEquals("Aisha Admin", user.getName());
        assertTrue(user.isAdmin());
        // The sign-in also registered a device record on the server and marked it signed in.
        assertTrue(account(ADMIN).devices.values().iterator().next().signedIn);
    }

    @Test
    public void signInShowsRefusalAndFieldErrors() {
        submitLogin(ADMIN, "wrong-password");
        // A wrong password reaches the server, which refuses it with a toast.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));

        // A malformed email and a 5-character password are stopped on the form itself; settle then
        // gives any stray request time to land before the checks that no device was registered and
        // no screen opened.
        Login badEmail = submitLogin("not-an-email", "Start#2026");
        assertEquals("Enter valid Email!", error(badEmail, R.id.emailLayout));
        Login shortPassword = submitLogin(ADMIN, "12345");
        assertEquals("Enter valid Password!", error(shortPassword, R.id.passwordLayout));
        settle();
        assertTrue(account(ADMIN).devices.isEmpty());
        assertNull(next(badEmail));
    }

    @Test
    public void registerCreatesAnAccountThatCanSignIn() {
        Register register = start(Register.class);
        type(register, R.id.fullName, "Nur Aina");
        type(register, R.id.emailTxt, "nur@example.com");
        type(register, R.id.phoneTxt, "0123456780");
        // A 3-character password leaves the length rule unmet; the rule row reports its state in
        // its content description, which flips to done for the 11-character one.
        type(register, R.id.passwordTxt, "abc");
        TextView length = register.findViewById(R.id.ruleLength);
        assertEquals("At least 8 characters, not yet", length.getContentDescription());
        type(register, R.id.passwordTxt, "Secret#2026");
        type(register, R.id.loginConfirmPwd, "Secret#2026");
        assertEquals("At least 8 characters, done", length.getContentDescription());
        click(register, R.id.registerBtn);
        // Registration finishes the screen instead of starting one, so the test waits for
        // isFinishing before looking up the new account.
        waitFor(register::isFinishing);
        assertNotNull(account("nur@example.com"));

        Login login = submitLogin("nur@example.com", "Secret#2026");
        assertEquals(Dashboard.class.getName(), waitForNext(login));
    }

    @Test
    public void registerWithATakenEmailShowsItOnTheEmailField() {
        Register register = start(Register.class);
        type(register, R.id.fullName, "Second Admin");
        // This email is already taken, so the server's refusal must appear on the email field and
        // the screen must stay open.
        type(register, R.id.emailTxt, ADMIN);
        type(register, R.id.phoneTxt, "0123456780");
        type(register, R.id.passwordTxt, "Secret#2026");
        type(register, R.id.loginConfirmPwd, "Secret#2026");
        click(register, R.id.registerBtn);
        waitFor(() -> error(register, R.id.emailLayout) != null);
        assertEquals("This email is already registered. Log in instead.", error(register, R.id.emailLayout));
        assertFalse(register.isFinishing());
    }

    @Test
    public void forgotPasswordSendsForKnownEmailsOnly() {
        ForgotPassword forgot = start(ForgotPassword.class);
        type(forgot, R.id.emailTxt, "nobody@example.com");
        click(forgot, R.id.sentBtn);
        waitFor(() -> error(forgot, R.id.emailLayout) != null);
        assertEquals("No account uses this email.", error(forgot, R.id.emailLayout));

        // Only the known email closes the screen, and it is recorded exactly once as a reset
        // request.
        type(forgot, R.id.emailTxt, STAFF);
        click(forgot, R.id.sentBtn);
        waitFor(forgot::isFinishing);
        assertEquals(1, account(STAFF).resetRequests);
    }

    @Test
    public void changePasswordChecksTheCurrentOneAndSwapsThem() {
        // signIn stores the session directly and skips the Login screen.
        signIn(STAFF);
        ChangePassword change = start(ChangePassword.class);
        type(change, R.id.oldPasswordTxt, "not-my-password");
        type(change, R.id.newPasswordTxt, "Newer#2027");
        click(change, R.id.sentBtn);
        waitFor(() -> error(change, R.id.oldPasswordLayout) != null);
        assertEquals("That isn't your current password.", error(change, R.id.oldPasswordLayout));

        type(change, R.id.oldPasswordTxt, "Start#2026");
        click(change, R.id.sentBtn);
        waitFor(change::isFinishing);

        // After the change the old password is refused and the new one opens Dashboard.
        submitLogin(STAFF, "Start#2026");
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        Login login = submitLogin(STAFF, "Newer#2027");
        assertEquals(Dashboard.class.getName(), waitForNext(login));
    }

    @Test
    public void googleSignInCreatesTheAccountAndOpensDashboard() {
        // Sets the account the sign-in shadow hands back when the Google button is pressed.
        ShadowCredentialService.choose("gina@gmail.example", "Gina Google");
        Login login = start(Login.class);
        click(login, R.id.googleSignInButton);
        assertEquals(Dashboard.class.getName(), waitForNext(login));
        assertEquals("google", SharedPrefManager.getInstance(login).getUser().getLoginType());
        assertEquals("Gina Google", account("gina@gmail.example").name);
    }

    @Test
    public void googleSignInWithNoAccountChosenFails() {
        Login login = start(Login.class);
        // freshState cleared the chosen account, so sign-in fails with a toast and no screen
        // opens.
        click(login, R.id.googleSignInButton);
        waitFor(() -> "Google Sign-In failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next(login));
    }

    @Test
    public void logoutClearsTheSessionAndTellsTheServer() {
        // A token refresh that starts the process hands the app's context to SharedPrefManager.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        Login login = submitLogin(STAFF, "Start#2026");
        waitForNext(login);
        // A separate Dashboard is started for the logout, because the one Login launched exists
        // only as a recorded intent.
        Dashboard dashboard = start(Dashboard.class);
        click(dashboard, R.id.logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_sure).performClick();
        waitFor(dashboard::isFinishing);
        // Login is expected to be started from the application context, so startedFromApp is used
        // instead of next.
        assertTrue(startedFromApp(Login.class));
        // The credential state is cleared exactly once, and the server marks the device signed
        // out.
        assertEquals(1, ShadowCredentialService.cleared);
        assertFalse(SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertFalse(account(STAFF).devices.values().iterator().next().signedIn);
    }

    @Test
    public void logoutClosesTheScreenWhenTheServerFails() {
        signIn(STAFF);
        Dashboard dashboard = start(Dashboard.class);
        // settle lets Dashboard's own start-up requests land first, so failNext below hits the
        // logout call and not one of them.
        settle();
        click(dashboard, R.id.logout);
        // The failing logout still closes the screen, shows the server's message as a toast and
        // drops the local session.
        backend.failNext = "Service down";
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_sure).performClick();
        waitFor(dashboard::isFinishing);
        assertEquals("Service down", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).isLoggedIn());
    }
}
