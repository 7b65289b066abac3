/*
 * Tests the scan lock: the dashboard's scanner tile offering a passcode or fingerprint, the
 * profile switches that turn either lock on, change it and turn it off, the forgot-passcode
 * routes, and the gate that must be passed before the scanner opens. Lock state lives in two
 * places that the tests check together. One is the staff account's device record in the backend
 * store, with its passcodeHash and biometric fields. The other is the app's SharedPrefManager
 * flags. Helpers prepare the fingerprint reader, the camera permission and a preset passcode
 * before a screen is started.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import standin.backend.Store;
import standin.signin.ShadowCredentialService;

/** Setting up the scan lock, the profile's lock settings, and the gate before the scanner. */
public class LockJobsTest extends AppTest {

    /**
     * Every lock test acts as this one staff account.
     */
    private static final String STAFF = "staff@qruitend.test";

    /**
     * Returns the account's first device. The tests expect a single device, so the record the app
     * writes is the one read here.
     */
    private Store.Device device() {
        return account(STAFF).devices.values().iterator().next();
    }

    /**
     * Sets whether the shadowed BiometricManager reports that authentication is possible. The
     * fingerprint tests set it to true; tests that leave it unset take the passcode route.
     */
    private static void fingerprintReader(boolean enrolled) {
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(manager);
        shadow.setCanAuthenticate(enrolled);
    }

    /**
     * Grants the camera permission to the application before the scanner tile is used.
     */
    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Stores a device passcode the way set_scan_passcode.php does, and the app's flag. */
    private void givePasscode(String code) {
        // Keys the device record by the Android ID so it is the record the app checks.
        // computeIfAbsent reuses an existing record. The stored hash is the Base64 text of the
        // SHA-256 digest of the code's UTF-8 bytes.
        String id = Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        account(STAFF).devices.computeIfAbsent(id == null ? "" : id, d -> new Store.Device()).passcodeHash =
                Base64.getEncoder().encodeToString(sha256(code));
        // Signing in and then setting the local flag leaves the backend record and the app's
        // preferences both saying a passcode is on.
        signIn(STAFF);
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setScanPasscodeEnabled(true);
    }

    /**
     * Any exception is rethrown unchecked. SHA-256 and UTF-8 are both required on every Java
     * platform, so the catch is not expected to run.
     */
    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the error that the passcode dialog shows under its input field.
     */
    private static CharSequence codeError(AlertDialog dialog) {
        return ((TextInputLayout) dialog.findViewById(R.id.passcodeLayout)).getError();
    }

    @Test
    public void scannerTileSetsUpAPasscodeOrWaits() {
        signIn(STAFF);
        grantCamera();
        Dashboard dashboard = start(Dashboard.class);
        click(dashboard, R.id.openScanner);
        // Declining the lock offer must start no activity.
        press(waitForDialog("Lock your scanner"), AlertDialog.BUTTON_NEGATIVE);
        assertNull(next(dashboard));

        click(dashboard, R.id.openScanner);
        press(waitForDialog("Lock your scanner"), AlertDialog.BUTTON_POSITIVE);
        // A mismatched confirmation keeps the confirm dialog open and shows the mismatch error.
        // Entering the first code again completes the setup, opens the gate, and stores both the
        // hash and the local flag.
        enterCode("1234");
        AlertDialog confirm = waitForDialog("Confirm the passcode");
        enterCode("4321");
        assertEquals("The passcodes don't match. Try again.", codeError(confirm));
        assertTrue(confirm.isShowing());
        enterCode("1234");
        assertEquals(BiometricGateActivity.class.getName(), waitForNext(dashboard));
        assertNotNull(device().passcodeHash);
        assertTrue(SharedPrefManager.getInstance(dashboard).isScanPasscodeEnabled());
    }

    @Test
    public void scannerTileSetsUpTheFingerprint() {
        signIn(STAFF);
        grantCamera();
        // With a usable reader, accepting the offer leads to the fingerprint prompt instead of a
        // passcode entry. Success records biometric as 1 on the device and in preferences.
        fingerprintReader(true);
        Dashboard dashboard = start(Dashboard.class);
        click(dashboard, R.id.openScanner);
        press(waitForDialog("Lock your scanner"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(BiometricGateActivity.class.getName(), waitForNext(dashboard));
        assertEquals(1, device().biometric);
        assertEquals(1, SharedPrefManager.getInstance(dashboard).getBiometricEnabled());
    }

    @Test
    public void profileTurnsTheLocksOnChangesAndOff() {
        signIn(STAFF);
        fingerprintReader(true);
        ProfilePage profile = start(ProfilePage.class);
        SwitchMaterial biometric = profile.findViewById(R.id.biometricSwitch);
        // The store is polled because the device update lands after the prompt's success callback.
        biometric.performClick();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> device().biometric == 1);

        SwitchMaterial passcode = profile.findViewById(R.id.passcodeSwitch);
        // Turning the passcode on takes two matching entries, and the change button becomes
        // visible once the passcode is stored.
        passcode.performClick();
        enterCode("2468");
        waitForDialog("Confirm the passcode");
        enterCode("2468");
        waitFor(() -> profile.findViewById(R.id.changePasscode).getVisibility() == View.VISIBLE);
        // Keeps the first hash so the later change can be proven by a different hash.
        String first = device().passcodeHash;

        // Changing the passcode asks for the current one first. A wrong code keeps that dialog
        // open with an error, and the right code leads on to the set and confirm steps.
        click(profile, R.id.changePasscode);
        AlertDialog current = waitForDialog("Current passcode");
        enterCode("1111");
        waitFor(() -> "Wrong passcode".equals(String.valueOf(codeError(current))));
        assertTrue(current.isShowing());
        enterCode("2468");
        waitForDialog("Set a scan passcode");
        enterCode("1357");
        waitForDialog("Confirm the passcode");
        enterCode("1357");
        waitFor(() -> device().passcodeHash != null && !device().passcodeHash.equals(first));

        // Turning the passcode off needs the current code. Both the backend hash and the local
        // flag must clear, and the switch must end unchecked.
        passcode.performClick();
        waitForDialog("Turn off the passcode");
        enterCode("1357");
        // The stand-in clears the hash before its reply reaches the screen.
        waitFor(() -> device().passcodeHash == null
                && !SharedPrefManager.getInstance(profile).isScanPasscodeEnabled());
        assertFalse(passcode.isChecked());

        // A second tap on the fingerprint switch turns it off, again only after a successful
        // prompt, and sets biometric back to 0.
        biometric.performClick();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> device().biometric == 0);
    }

    @Test
    public void forgottenPasscodeIsRemovedWithThePasswordOrGoogle() {
        // First route: the neutral button of the turn-off dialog opens the forgot dialog, and the
        // account password entered there removes the hash and unchecks the switch.
        givePasscode("9999");
        ProfilePage profile = start(ProfilePage.class);
        SwitchMaterial passcode = profile.findViewById(R.id.passcodeSwitch);
        waitFor(passcode::isChecked);
        passcode.performClick();
        press(waitForDialog("Turn off the passcode"), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog forgot = waitForDialog("Forgot passcode");
        ((TextView) forgot.findViewById(R.id.passwordField)).setText("Start#2026");
        press(forgot, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> device().passcodeHash == null);
        waitFor(() -> !passcode.isChecked());

        // Second route: a credential is chosen in advance. The gate's forgot path uses it to
        // remove the hash, and the gate then finishes.
        givePasscode("9999");
        ShadowCredentialService.choose(STAFF, "Sam Staff");
        BiometricGateActivity gate = start(BiometricGateActivity.class);
        press(waitForDialog("Scan passcode"), AlertDialog.BUTTON_NEUTRAL);
        press(waitForDialog("Forgot passcode"), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> device().passcodeHash == null);
        waitFor(gate::isFinishing);
    }

    @Test
    public void gateAsksThePasscodeThenOpensTheScanner() {
        // A wrong code shows an error and keeps the gate waiting, while the right code opens the
        // scanner.
        givePasscode("2580");
        BiometricGateActivity gate = start(BiometricGateActivity.class);
        AlertDialog dialog = waitForDialog("Scan passcode");
        enterCode("0000");
        waitFor(() -> "Wrong passcode".equals(String.valueOf(codeError(dialog))));
        enterCode("2580");
        assertEquals(QrCodeScannerActivity.class.getName(), waitForNext(gate));

        // Cancelling the passcode dialog finishes the gate without starting the scanner.
        BiometricGateActivity cancelled = start(BiometricGateActivity.class);
        press(waitForDialog("Scan passcode"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertNull(next(cancelled));
    }

    @Test
    public void gateAsksTheFingerprintThenOpensTheScanner() {
        signIn(STAFF);
        fingerprintReader(true);
        // Only the preference flag is set, with no device record written, and that is enough for
        // the gate to ask for the fingerprint.
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setBiometricEnabled(1);
        BiometricGateActivity gate = start(BiometricGateActivity.class);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(QrCodeScannerActivity.class.getName(), waitForNext(gate));
    }
}
