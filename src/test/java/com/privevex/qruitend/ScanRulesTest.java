/*
 * Checks the scan rules through the app's own classes: QrShare building and reading payloads and
 * share links, the scanner's answers to a share link, a cut-off code and open shift states, the
 * passcode dialog's four-digit gate, and BiometricGateActivity when the reader can't be used. Each
 * scenario signs a user in and seeds the store behind the screens. Where the scanner is used, the
 * camera permission is granted before QrCodeScannerActivity starts. The tests then read the titles
 * and messages of the dialogs the screens raise.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.time.LocalDateTime;

import standin.backend.Store;

/** The rules behind scanning: payloads and links, the shift answers, the passcode and the reader. */
public class ScanRulesTest extends AppTest {

    @Test
    public void payloadPrefixesAndShareLinksRoundTrip() {
        // With no image path the plain prefix is used. The next two asserts show that a path in a
        // membership folder switches to the longer prefix with the same encoded id, while an event
        // path keeps the plain one.
        assertEquals("QRuiTEND-NDI=", QrShare.eventPayload(null, "42"));
        assertEquals("QRuiTENDMSE-NDI=", QrShare.eventPayload("storage/membership/qr42.png", "42"));
        assertEquals("QRuiTEND-NDI=", QrShare.eventPayload("storage/event/qr42.png", "42"));

        // The body holds the three characters Base64 adds beyond letters and digits, so the link
        // must carry a plus, a slash and padding without breaking.
        String payload = "QRuiTEND_BC-" + "a+b/c=";
        String link = QrShare.linkFor(payload);
        // After the link's fixed start the payload's slash has been rewritten, so the link's last
        // segment is the whole payload; payloadFromLink must undo that to give back the exact
        // text.
        assertFalse(link.substring("https://share.example/app/c/".length()).contains("/"));
        assertEquals(payload, QrShare.payloadFromLink(link));
        // A last segment that isn't a payload with a known prefix gives null.
        assertNull(QrShare.payloadFromLink("https://share.example/app/c/HELLO"));
        // A valid payload under another host also gives null, so only the app's own link base is
        // unwrapped.
        assertNull(QrShare.payloadFromLink("https://other.example/app/c/QRuiTEND-NDI="));
    }

    @Test
    public void aScannedShareLinkIsUnwrappedToItsPayload() {
        signIn("staff@qruitend.test");
        Store.Event club = new Store.Event();
        club.id = 42;
        club.name = club.title = "Club";
        club.conPerson = "Aisha";
        store().events.add(club);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScannerActivity scanner = start(QrCodeScannerActivity.class);
        // The scanner is handed a share link, not a payload, so the membership question only
        // appears if the scanner took the payload back out of the link.
        ScanJobsTest.scan(scanner, QrShare.linkFor(QrShare.eventPayload("membership", "42")));
        // The question is declined so that the next scan raises its own dialog.
        press(waitForDialog("Join this membership?"), AlertDialog.BUTTON_NEGATIVE);
        // A cut-off code whose text after the prefix isn't whole Base64 names no list.
        ScanJobsTest.scan(scanner, "QRuiTENDMSE-NDIyN");
        waitForDialog("Couldn't check in");
    }

    @Test
    public void shiftAnswersForAnOpenSplitAndAPendingMissedBegin() {
        int staff = signIn("staff@qruitend.test").getId();
        Store.Event office = new Store.Event();
        office.id = 50;
        office.name = office.title = "Office";
        store().events.add(office);
        // A two-day-old split scan with no later scan makes the scan answer with the split-shift
        // dialog instead of checking in.
        addScan(staff, 50, "split", LocalDateTime.now().minusDays(2));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanJobsTest.scan(start(QrCodeScannerActivity.class), QrShare.eventPayload(null, "50"));
        waitForDialog("Split shift not closed");

        // Clearing the scans removes that split, so the only state left is the pending
        // missed-begin request for this user and event.
        store().scans.clear();
        Store.Request request = new Store.Request();
        request.uid = staff;
        request.eventId = 50;
        request.kind = "missed_begin";
        store().requests.add(request);
        // A fresh scanner is started for the second scan, so the first dialog plays no part.
        ScanJobsTest.scan(start(QrCodeScannerActivity.class), QrShare.eventPayload(null, "50"));
        AlertDialog waiting = waitForDialog("Waiting for an admin");
        // The message names the kind of request being reviewed, here a missed begin.
        assertEquals("An admin is reviewing your missed begin request.", message(waiting));
    }

    @Test
    public void passcodeNeedsFourDigitsBeforeItSubmits() {
        signIn("staff@qruitend.test");
        // A one-slot array lets the lambda record the submitted code; it stays null while nothing
        // is submitted.
        String[] submitted = new String[1];
        PasscodeDialog.show(start(Dashboard.class), "Code", null, "OK",
                (code, dialog) -> submitted[0] = code, null);
        // Running the main looper until it is idle lets the dialog show before its views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog();
        TextView field = dialog.findViewById(R.id.passcodeField);
        // Three digits keep the positive button disabled, and the keyboard's Done action is
        // ignored too, so nothing is submitted.
        field.setText("123");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(submitted[0]);
        // With exactly four digits the button is enabled, and Done submits the code through the
        // callback.
        field.setText("1234");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1234", submitted[0]);
        // Once the code is submitted, the button is disabled again.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aReaderThatCantBeUsedEndsTheGateOrFallsBackToThePasscode() {
        signIn("staff@qruitend.test");
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(false);
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        // With only the fingerprint lock on, the unusable reader leaves the gate with a blocking
        // dialog, and that dialog's positive button finishes the activity.
        prefs.setBiometricEnabled(1);
        BiometricGateActivity gate = start(BiometricGateActivity.class);
        AlertDialog blocked = waitForDialog("Unlock the scanner");
        assertEquals(gate.getString(R.string.biometric_no_hardware), message(blocked));
        press(blocked, AlertDialog.BUTTON_POSITIVE);
        assertTrue(gate.isFinishing());

        // Once a scan passcode is also enabled, a new gate offers the passcode dialog instead of
        // blocking.
        prefs.setScanPasscodeEnabled(true);
        start(BiometricGateActivity.class);
        waitForDialog("Scan passcode");
    }
}
