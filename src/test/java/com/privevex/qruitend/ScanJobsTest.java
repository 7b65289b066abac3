/*
 * Drives the QR scanner through each kind of code it handles. The camera step is replaced by a
 * result delivered as if from the ZXing capture screen. Each test seeds the store with events or
 * cards and builds the QR text as a type prefix plus the Base64 of an id. It then starts a fresh
 * scanner per scan, answers the dialog shown, and checks the scans, requests, joins or saved cards
 * that were recorded. For workplace codes, the prompt offered depends on the last shift scan, so
 * the order of scans within a test matters.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import standin.backend.Store;

/** Scanning QR codes: workplace shifts, places, memberships, business cards, links and text. */
public class ScanJobsTest extends AppTest {

    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";

    private Store.Event list(String title, boolean membership) {
        Store.Event event = new Store.Event();
        // Ids start at 500 and grow with the number of stored events, so each list in a test gets
        // a distinct id.
        event.id = 500 + store().events.size();
        event.uid = account(ADMIN).id;
        event.name = event.title = title;
        event.address = "1 Jalan Ampang";
        // Setting a contact person is what makes the event a membership here.
        if (membership) event.conPerson = "Aisha";
        store().events.add(event);
        return event;
    }

    private static String payload(String prefix, int id) {
        // NO_WRAP keeps line breaks out of the encoded id, so the payload stays a single token.
        return prefix + Base64.encodeToString(String.valueOf(id).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The camera's part: ZXing's capture screen hands back the scanned text. */
    static void scan(QrCodeScannerActivity scanner, String text) {
        Intent[] capture = new Intent[1];
        waitFor(() -> {
            // Polls the activities the scanner started and skips any that are not the capture
            // screen, until the capture intent turns up.
            Intent next = shadowOf(scanner).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(PortraitCaptureActivity.class.getName())) {
                capture[0] = next;
            }
            return capture[0] != null;
        });
        // Returns the result under the extra keys that the ZXing capture screen uses.
        shadowOf(scanner).receiveResult(capture[0], Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    private QrCodeScannerActivity scanner(String text) {
        // The camera permission is granted first, so the scanner goes on to the capture screen
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrCodeScannerActivity scanner = start(QrCodeScannerActivity.class);
        scan(scanner, text);
        return scanner;
    }

    private String lastShiftAction(int uid) {
        String action = null;
        // Keeps the last match in store order. The eventId > 0 test leaves out history scans of
        // links and text, which have no event.
        for (Store.Scan s : store().scans) if (s.uid == uid && s.eventId > 0) action = s.action;
        return action;
    }

    @Test
    public void workplaceScansBeginSplitReturnAndEndAShift() {
        int staff = signIn(STAFF).getId();
        Store.Event office = list("Head office", false);
        String qr = payload(QrShare.WORKPLACE, office.id);
        // A night shift begun before midnight ends now, and closes the day it began, not today.
        LocalDateTime midnight = LocalDate.now().atStartOfDay();
        // The begin falls as far before midnight as now is after it. For example, at 06:00 the
        // begin is 21:00 the day before.
        addScan(staff, office.id, "begin", midnight.minus(Duration.between(midnight, LocalDateTime.now()).dividedBy(2)));
        QrCodeScannerActivity scanner = scanner(qr);
        // The open night shift gets the end-or-split prompt, and its positive button ends the
        // shift.
        press(waitForDialog("End or split your shift?"), AlertDialog.BUTTON_POSITIVE);
        waitForNext(scanner);
        assertEquals("end", lastShiftAction(staff));

        scanner = scanner(qr);
        // With no open shift, the next scan offers a begin, and confirming it moves on to the
        // event listing.
        press(waitForDialog("Begin shift?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(EventListing.class.getName(), waitForNext(scanner));
        assertEquals("begin", lastShiftAction(staff));

        scanner = scanner(qr);
        // The negative button of the end-or-split prompt records a split instead.
        press(waitForDialog("End or split your shift?"), AlertDialog.BUTTON_NEGATIVE);
        waitForNext(scanner);
        assertEquals("split", lastShiftAction(staff));

        scanner = scanner(qr);
        // After a split, the next scan offers the return, and the one after that offers the end.
        press(waitForDialog("Back from your split?"), AlertDialog.BUTTON_POSITIVE);
        waitForNext(scanner);
        assertEquals("back", lastShiftAction(staff));

        scanner = scanner(qr);
        press(waitForDialog("End shift?"), AlertDialog.BUTTON_POSITIVE);
        waitForNext(scanner);
        assertEquals("end", lastShiftAction(staff));

        scanner = scanner(qr);
        // Once the day's shift has ended, another scan only reports this and closes the scanner.
        press(waitForDialog("Shift ended"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aShiftLeftOpenLocksTheScanUntilAnAdminIsAsked() {
        int staff = signIn(STAFF).getId();
        Store.Event office = list("Head office", false);
        // A begin from a day ago with no end blocks new scans.
        addScan(staff, office.id, "begin", LocalDateTime.now().minusDays(1));

        QrCodeScannerActivity scanner = scanner(payload(QrShare.WORKPLACE, office.id));
        press(waitForDialog("Shift not ended"), AlertDialog.BUTTON_POSITIVE);
        // Asking stores an unlock request and notifies the admin, who owns the event.
        press(waitForDialog("Request sent"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, store().requests.size());
        assertEquals("unlock", store().requests.get(0).kind);
        assertTrue(store().notifications.stream().anyMatch(n -> n.uid == account(ADMIN).id));

        scanner(payload(QrShare.WORKPLACE, office.id));
        // While that request is pending, a scan shows a waiting dialog instead.
        waitForDialog("Waiting for an admin");
    }

    @Test
    public void aPlaceBoundQrTakesScansOnlyWithinItsRadius() {
        int staff = signIn(STAFF).getId();
        Store.Event site = list("Site", false);
        // With a location and a radius on the event, the scan checks the device's position.
        site.location = "3.157900,101.711600";
        site.radius = 100;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The fixes are fed through the shadow LocationManager, with the GPS provider enabled and
        // the location permission granted.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location far = new Location(LocationManager.GPS_PROVIDER);
        // About 0.01 degrees of latitude north, more than a kilometre from the site and far
        // outside its 100 m radius.
        far.setLatitude(3.1679);
        far.setLongitude(101.7116);
        far.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(far);

        scanner(payload(QrShare.WORKPLACE, site.id));
        AlertDialog refused = waitForDialog("Couldn't check in");
        assertTrue(message(refused).contains("Scan within 100 m"));

        Location near = new Location(LocationManager.GPS_PROVIDER);
        near.setLatitude(3.1580);
        // About 0.0001 degrees off on each axis, a few metres from the site and well inside the
        // radius.
        near.setLongitude(101.7117);
        near.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(near);
        scanner(payload(QrShare.WORKPLACE, site.id));
        press(waitForDialog("Begin shift?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "begin".equals(lastShiftAction(staff)));
        // The begin scan records the near fix, written with six decimals.
        assertEquals("3.158000,101.711700", store().scans.get(store().scans.size() - 1).location);
    }

    @Test
    public void membershipQrJoinsTheMembership() {
        int staff = signIn(STAFF).getId();
        Store.Event club = list("Runners club", true);
        QrCodeScannerActivity scanner = scanner(payload(QrShare.MEMBERSHIP, club.id));
        AlertDialog join = waitForDialog("Join this membership?");
        // The join prompt warns that the user's name will be shared.
        assertEquals("This will share your name with the organiser.", message(join));
        press(join, AlertDialog.BUTTON_POSITIVE);
        waitForNext(scanner);
        // Joining records a join for the signed-in user and that event.
        assertTrue(store().joins.stream().anyMatch(j -> j.uid == staff && j.eventId == club.id));
    }

    @Test
    public void businessCardQrSavesTheCard() {
        int staff = signIn(STAFF).getId();
        Store.Card card = new Store.Card();
        card.id = 77;
        card.uid = account(ADMIN).id;
        card.bName = "Aisha Trading";
        store().cards.add(card);
        QrCodeScannerActivity scanner = scanner(payload(QrShare.CARD, 77));
        // The card belongs to the admin. Saving it adds an entry to the staff user's saved cards.
        press(waitForDialog("Save business card?"), AlertDialog.BUTTON_POSITIVE);
        waitForNext(scanner);
        assertTrue(store().savedCards.stream().anyMatch(c -> c.uid == staff && c.cardId == 77));
    }

    @Test
    public void linksOpenInTheBrowserAndOtherTextGoesToHistory() {
        int staff = signIn(STAFF).getId();
        QrCodeScannerActivity link = scanner("https://example.com/menu");
        // A URL opens a link prompt, whose positive button starts a view intent for it.
        press(waitForDialog("Link scanned"), AlertDialog.BUTTON_POSITIVE);
        Intent[] browser = new Intent[1];
        waitFor(() -> (browser[0] = shadowOf(link).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals("https://example.com/menu", browser[0].getDataString());

        QrCodeScannerActivity text = scanner("WIFI:S:Office;P:secret;;");
        // Any other text is shown as plain QR content, and the scanner then moves on to the
        // listing.
        press(waitForDialog("QR scanned"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(EventListing.class.getName(), waitForNext(text));
        // Both scans are kept as history in the others field, with no event.
        assertTrue(store().scans.stream().anyMatch(s -> s.uid == staff && s.others.equals("https://example.com/menu")));
        assertTrue(store().scans.stream().anyMatch(s -> s.uid == staff && s.others.startsWith("WIFI:")));
    }

    @Test
    public void forgottenBeginIsSentAsARequest() {
        int staff = signIn(STAFF).getId();
        Store.Event office = list("Head office", false);
        QrCodeScannerActivity scanner = scanner(payload(QrShare.WORKPLACE, office.id));
        // The neutral button of the begin prompt opens the forgotten-begin form.
        press(waitForDialog("Begin shift?"), AlertDialog.BUTTON_NEUTRAL);
        Intent form = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MissedBeginRequestActivity.class.getName(), form.getComponent().getClassName());

        MissedBeginRequestActivity request = start(MissedBeginRequestActivity.class, form);
        // Sending without a reason is refused, with an error on the reason field.
        click(request, R.id.sendBtn);
        assertEquals("Explain why you forgot to scan in",
                ((com.google.android.material.textfield.TextInputLayout) request.findViewById(R.id.reasonLayout))
                        .getError().toString());
        type(request, R.id.reasonTxt, "Phone battery was flat");
        click(request, R.id.sendBtn);
        press(waitForDialog("Request sent"), AlertDialog.BUTTON_POSITIVE);
        // Once the request is sent, the form finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        Store.Request sent = store().requests.get(0);
        assertEquals("missed_begin", sent.kind);
        assertEquals(staff, sent.uid);
        // The test types only a reason, so the begin time must be filled in by the form itself.
        assertNotNull(sent.beginTime);
        assertEquals("Phone battery was flat", sent.reason);
    }
}
