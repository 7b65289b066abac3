/*
 * Drives the QR manager, guest-list creation, list details and place editing, check-in grouping
 * and scan history against the test store. Events and scans are seeded with the list helper and
 * AppTest's addScan. Each screen is then started with the intent the previous one launched, so a
 * test follows the user's path screen by screen. pickPlace plays the map picker's side of a
 * location pick and feeds its result back, and decodeQr reads a drawn QR code back into text so
 * its payload can be compared with QrShare's. Most checks poll with waitFor because loads finish
 * in the background.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adevinta.leku.LocationPickerActivity;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.LocalDateTime;

import standin.backend.Store;

/** QR Manager and guest lists: create, share, details and place, who checked in, history. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListJobsTest extends AppTest {

    /**
     * Emails of the two accounts the test store holds. ADMIN owns the seeded lists, and STAFF
     * scans them.
     */
    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";

    /**
     * Reads every pixel into an ARGB array, converts it to luminance, binarises it and lets
     * ZXing's QRCodeReader decode it. It throws if no QR code is found, so a blank or unfinished
     * image fails the test.
     */
    static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** The map picker's part: the leku stand-in takes the place and returns it to the screen. */
    static void pickPlace(Activity screen, String lat, String lng, String address) {
        // A one-element array lets the lambda below store the intent it finds, because lambdas can
        // only capture effectively final locals.
        Intent[] asked = new Intent[1];
        // Polls until the screen has launched the picker. getNextStartedActivity removes the
        // intent from the queue as it returns it.
        waitFor(() -> (asked[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The picker is built with the very intent the screen sent, so any extras it carries
        // arrive too.
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, asked[0]).setup().get();
        picker.latitude.setText(lat);
        picker.longitude.setText(lng);
        picker.address.setText(address);
        picker.select.performClick();
        // Hands the picker's result code and intent back to the screen as an activity result, then
        // idles the looper so the screen applies the place.
        shadowOf(screen).receiveResult(asked[0], shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Store.Event list(int owner, String title, String location) {
        Store.Event event = new Store.Event();
        // Ids are 700 plus the current count, so the first seeded list is 700 and the second 701.
        event.id = 700 + store().events.size();
        event.uid = owner;
        event.name = event.title = title;
        event.address = "Jalan Tun Razak";
        event.qrPath = "event/qr_" + event.id + ".png";
        event.location = location;
        // An empty location gives radius 0. Any place gives 120, which the place-edit test expects
        // to see on its slider.
        event.radius = location.isEmpty() ? 0 : 120;
        store().events.add(event);
        return event;
    }

    @Test
    public void qrManagerShowsCountsAndOpensEachScreen() {
        int admin = signIn(ADMIN).getId();
        Store.Event office = list(admin, "Office", "");
        // One staff scan on the admin's list makes evTotal read 1.
        addScan(account(STAFF).id, office.id, "in", LocalDateTime.now());
        QRScanner manager = start(QRScanner.class);
        waitFor(() -> "1".equals(((TextView) manager.findViewById(R.id.evTotal)).getText().toString()));
        // evmTotal stays hidden for this admin.
        assertEquals(View.GONE, manager.findViewById(R.id.evmTotal).getVisibility());

        click(manager, R.id.createEvent);
        assertEquals(CreateEventActivity.class.getName(), next(manager));
        click(manager, R.id.membershipBtn);
        assertEquals(MemberShipPage.class.getName(), next(manager));
        // These two tiles differ only in the "type" extra: personPage for who checked in, and
        // detailPage for the codes themselves.
        click(manager, R.id.myEvents);
        Intent people = shadowOf(manager).getNextStartedActivity();
        assertEquals("personPage", people.getStringExtra("type"));
        click(manager, R.id.myEventsQR);
        assertEquals("detailPage", shadowOf(manager).getNextStartedActivity().getStringExtra("type"));
        // The promo tile opens an external link with ACTION_VIEW.
        click(manager, R.id.adsPromo);
        assertEquals(Intent.ACTION_VIEW, shadowOf(manager).getNextStartedActivity().getAction());
    }

    @Test
    public void createAGuestListWithAPlaceAndShareItsQr() throws Exception {
        int admin = signIn(ADMIN).getId();
        CreateEventActivity create = start(CreateEventActivity.class);
        // Validation stops at the first empty field, so the name error shows before the address is
        // checked.
        click(create, R.id.addEvent);
        assertEquals("Enter Event Name!", ((TextInputLayout) create.findViewById(R.id.eventNameLayout)).getError());
        type(create, R.id.eventNameTxt, "Team dinner");
        click(create, R.id.addEvent);
        assertEquals("Enter Event Address!", ((TextInputLayout) create.findViewById(R.id.addressLayout)).getError());
        type(create, R.id.addressTxt, "Level 3, Menara KL");

        ((SwitchMaterial) create.findViewById(R.id.locationBoundSwitch)).setChecked(true);
        // Turning location binding on launches the picker at once. Cancelling it turns the switch
        // back off.
        Intent picker = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(((SwitchMaterial) create.findViewById(R.id.locationBoundSwitch)).isChecked());
        ((SwitchMaterial) create.findViewById(R.id.locationBoundSwitch)).setChecked(true);
        pickPlace(create, "3.1528", "101.7038", "Menara KL");
        ((Slider) create.findViewById(R.id.locationBoundRange)).setValue(200);

        // Saving first asks for privacy-policy consent. Declining stores nothing; accepting
        // creates the list.
        click(create, R.id.addEvent);
        AlertDialog privacy = waitForDialog("Privacy Policy");
        press(privacy, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(store().events.isEmpty());
        click(create, R.id.addEvent);
        press(waitForDialog("Privacy Policy"), AlertDialog.BUTTON_POSITIVE);
        Intent[] opened = new Intent[1];
        // Creation ends by starting the success screen. The test keeps that intent so
        // EventAddSuccess can be started with the same extras.
        waitFor(() -> (opened[0] = shadowOf(create).getNextStartedActivity()) != null);
        Store.Event made = store().events.get(0);
        assertEquals("Team dinner", made.title);
        assertEquals(admin, made.uid);
        // The picked coordinates are stored with six decimals, so "3.1528" becomes 3.152800. The
        // slider's 200 becomes the radius.
        assertEquals("3.152800,101.703800", made.location);
        assertEquals(200, made.radius);

        EventAddSuccess done = start(EventAddSuccess.class, opened[0]);
        ImageView qr = done.findViewById(R.id.eventQRImg);
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        // The drawn QR code must decode to the same payload that QrShare builds for this list's
        // id.
        assertEquals(QrShare.eventPayload(null, String.valueOf(made.id)),
                decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        // Sharing goes through a chooser that wraps a send intent. Its stream is a FileProvider
        // URI over a JPEG written to the cache.
        click(done, R.id.shareTo);
        Intent chooser = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.privevex.qruitend.fileprovider", shared.getAuthority());
        assertTrue(new File(done.getCacheDir(), "share_qr/qr.jpg").length() > 0);

        // The iOS share sends text that ends with QrShare's link for the same payload, rather than
        // an image.
        click(done, R.id.shareForIos);
        Intent linkSend = (Intent) shadowOf(done).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(linkSend.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                QrShare.linkFor(QrShare.eventPayload(null, String.valueOf(made.id)))));
    }

    @Test
    public void aListsDetailsAndItsPlaceAreEditedFromMyQrCodes() {
        int admin = signIn(ADMIN).getId();
        // Built through a controller so the test can pause and resume the screen, which starts
        // with no lists.
        ActivityController<MyEventsList> screen =
                Robolectric.buildActivity(MyEventsList.class, new Intent().putExtra("type", "detailPage")).setup();
        MyEventsList codes = screen.get();
        waitFor(() -> codes.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        Store.Event site = list(admin, "Site office", "3.100000,101.600000");
        // Pausing and resuming makes the screen reload, which picks up the list added after it
        // opened.
        screen.pause().resume();
        ListView rows = codes.findViewById(R.id.simpleListView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, codes.findViewById(R.id.emptyState).getVisibility());
        View row = rows.getAdapter().getView(0, null, rows);
        row.performClick();
        Intent detailIntent = shadowOf(codes).getNextStartedActivity();

        EventDetail detail = start(EventDetail.class, detailIntent);
        click(detail, R.id.eventDetail);
        // The details dialog shows the stored address.
        assertTrue(message(waitForDialog("List details")).contains("Jalan Tun Razak"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The edit-location action is visible for this list, which has a place.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.editLocation).getVisibility());
        click(detail, R.id.editLocation);
        Intent editIntent = shadowOf(detail).getNextStartedActivity();

        EditQrLocationActivity edit = start(EditQrLocationActivity.class, editIntent);
        Button save = edit.findViewById(R.id.headerAction);
        // The place editor loads the list first. Once it is enabled, the slider shows the stored
        // radius of 120, and save stays off until something changes.
        waitFor(() -> edit.findViewById(R.id.qrLocationChange).isEnabled());
        assertEquals(120f, ((Slider) edit.findViewById(R.id.qrLocationRange)).getValue(), 0);
        assertFalse(save.isEnabled());
        click(edit, R.id.qrLocationChange);
        // Picking a new place enables save. Saving writes the place to the store with six decimals
        // and returns it under "location".
        pickPlace(edit, "3.2", "101.65", "New site");
        assertTrue(save.isEnabled());
        save.performClick();
        waitFor(edit::isFinishing);
        assertEquals("3.200000,101.650000", site.location);
        // Feeds the editor's result back into the detail screen, as the real flow would.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("3.200000,101.650000", shadowOf(edit).getResultIntent().getStringExtra("location"));
    }

    @Test
    public void deletingAListRemovesIt() {
        int admin = signIn(ADMIN).getId();
        list(admin, "Old list", "");
        list(admin, "Keep me", "");
        MyEventsList codes = start(MyEventsList.class, new Intent().putExtra("type", "detailPage"));
        ListView rows = codes.findViewById(R.id.simpleListView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Row 0 is "Old list", the first one added; its delete button asks for confirmation.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        // The screen finishes after deleting, leaving only the second list in the store.
        waitFor(codes::isFinishing);
        assertEquals(1, store().events.size());
        assertEquals("Keep me", store().events.get(0).title);
    }

    @Test
    public void guestListsShowWhoCheckedInGroupedVerifiedAndExported() {
        int admin = signIn(ADMIN).getId();
        int staff = account(STAFF).id;
        Store.Event office = list(admin, "Office", "");
        // Fixing the start at 09:00 keeps every scan, up to 18:00, on today's date.
        LocalDateTime morning = LocalDateTime.now().withHour(9).withMinute(0).withSecond(0).withNano(0);
        // The begin, split, back and end scans form one shift; the "in" scan an hour after end
        // stands alone.
        addScan(staff, office.id, "begin", morning);
        addScan(staff, office.id, "split", morning.plusHours(3));
        addScan(staff, office.id, "back", morning.plusHours(4));
        addScan(staff, office.id, "end", morning.plusHours(8).plusMinutes(30));
        Store.Scan visit = addScan(staff, office.id, "in", morning.plusHours(9));

        MyEventsList lists = start(MyEventsList.class, new Intent().putExtra("type", "personPage"));
        ListView rows = lists.findViewById(R.id.simpleListView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        // The count shows 1 for one staff member with five scans, so it does not count scans.
        assertEquals("Office (1)", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        row.performClick();

        MyEventJoinList people = start(MyEventJoinList.class, shadowOf(lists).getNextStartedActivity());
        ExpandableListView groups = people.findViewById(R.id.myJoinListView);
        waitFor(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 1);
        // One person group with two children: the shift and the lone visit.
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        View shift = groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups);
        // Duration runs from begin to end, 09:00 to 17:30, which gives 8h 30m; the hour between
        // split and back is not subtracted.
        assertEquals("8h 30m", ((TextView) shift.findViewById(R.id.duration)).getText().toString());
        assertEquals(4, ((LinearLayout) shift.findViewById(R.id.scans)).getChildCount());

        groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).performClick();
        // The neutral button verifies this person on the list, and the screen restarts itself to
        // show the change.
        press(waitForDialog("Person details"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(MyEventJoinList.class.getName(), waitForNext(people));
        assertTrue(office.verified.contains(staff));

        // The lone visit's only scan row. Deleting it after confirmation removes that scan and
        // restarts the screen again.
        View visitRow = ((LinearLayout) groups.getExpandableListAdapter().getChildView(0, 1, true, null, groups)
                .findViewById(R.id.scans)).getChildAt(0);
        visitRow.findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MyEventJoinList.class.getName(), waitForNext(people));
        assertFalse(store().scans.contains(visit));

        // Export opens a browser URL on URLs.URL_EXPORT_PEOPLE with this list's ev_id as the first
        // query parameter.
        click(people, R.id.exportData);
        Intent export = shadowOf(people).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, export.getAction());
        assertTrue(export.getDataString().startsWith(URLs.URL_EXPORT_PEOPLE + "?ev_id=" + office.id));
    }

    @Test
    public void historyListsTheUsersScansAndDeletesOnlyDeletableOnes() {
        int staff = signIn(STAFF).getId();
        Store.Event office = list(account(ADMIN).id, "Office", "");
        Store.Scan shift = addScan(staff, office.id, "begin", LocalDateTime.now().minusHours(1));
        // A non-deletable scan must be shown without a delete button.
        shift.deletable = false;
        // Event id 0 with type "other" and free text in others, which the row labels "Other: "
        // plus that text.
        Store.Scan other = addScan(staff, 0, "other", LocalDateTime.now());
        other.others = "Hello there";

        EventListing history = start(EventListing.class);
        ListView rows = history.findViewById(R.id.simpleListView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Rows are newest first: the "other" scan made just now comes before the shift scan from
        // an hour ago.
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("Other: Hello there", ((TextView) first.findViewById(R.id.textView)).getText().toString());
        assertEquals("Event: Office (Begin shift)", ((TextView) second.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.delete).getVisibility());

        second.performClick();
        // Tapping a row shows a dialog that includes its scan time.
        assertTrue(message(waitForDialog("You scanned this")).contains("Scan Time: "));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        first.findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        // After confirmation, only the deletable scan leaves the store and the screen restarts,
        // while the non-deletable shift remains.
        waitFor(() -> !store().scans.contains(other));
        assertEquals(EventListing.class.getName(), waitForNext(history));
        assertTrue(store().scans.contains(shift));

        // The home button goes back to the Dashboard.
        click(history, R.id.navHome);
        assertEquals(Dashboard.class.getName(), next(history));
    }
}
