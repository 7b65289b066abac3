/*
 * Exercises the dashboard, profile, edit-profile, notifications inbox and push-message screens
 * against the test backend and store inherited from AppTest. Each test seeds store() or
 * backend.files, signs a user in or writes one to SharedPrefManager, starts an activity, and then
 * polls with waitFor because the screens load their data in the background. Broadcasting
 * MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED is the shared signal that makes open
 * screens reload, and the push test checks that the service sends it. The helpers jpeg and
 * showsGreenPhoto work as a pair: one builds a solid-colour photo, and the other recognises it
 * once a screen has decoded and shown it.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.backend.Store;

/** Dashboard, profile, edit profile, the notifications inbox and push notifications. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends AppTest {

    /**
     * Emails of two accounts the test store already holds, since signIn and account() find them.
     * ADMIN gets the admin badge and tiles; STAFF does not.
     */
    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";

    /**
     * Builds an in-memory JPEG of the given size filled with one solid colour. Callers use it both
     * as a stored profile photo and as a picked file whose size the upload must shrink.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 is lossy, so decoded pixels drift slightly from the fill colour. That is why
        // showsGreenPhoto compares channels with a margin rather than testing for equality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Whether the view shows the green test photo (the logo placeholder is blue). */
    private static boolean showsGreenPhoto(ImageView view) {
        // Anything other than a BitmapDrawable, including a placeholder of another type or no
        // drawable at all, counts as not showing the photo.
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples only the centre pixel, which stays inside the solid fill even if the view crops
        // or scales the image.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Unpacks the ARGB int into red (bits 16–23), green (bits 8–15) and blue (bits 0–7). Green
        // must beat both of the others by more than 40; for example, red 50, green 125, blue 50
        // passes because 125 > 90.
        return ((c >> 8) & 0xFF) > ((c >> 16) & 0xFF) + 40 && ((c >> 8) & 0xFF) > (c & 0xFF) + 40;
    }

    /**
     * Reads a TextView's current text by id. It throws ClassCastException if the id names some
     * other view type.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Seeds one photo, one owned list with one scan, one notification and the biometric flag, so
     * each dashboard counter has a known value of 1 before the screen starts.
     */
    @Test
    public void dashboardShowsTheUserBadgesAndOpensEachScreen() {
        User admin = signIn(ADMIN);
        // The key photo/<user id>.jpeg is where the dashboard finds the avatar, as the later
        // showsGreenPhoto wait shows.
        backend.files.put("photo/" + admin.getId() + ".jpeg", jpeg(40, 30));
        // List 900 belongs to the admin and the scan points at it, which is what makes qrTotal
        // read 1.
        Store.Event list = new Store.Event();
        list.id = 900;
        list.uid = admin.getId();
        store().events.add(list);
        Store.Scan scan = new Store.Scan();
        scan.eventId = 900;
        store().scans.add(scan);
        store().notify(admin.getId(), "Shift request", "Sam left a shift open");
        // Enabling biometrics is what makes the chip read "Biometric".
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).setBiometricEnabled(1);

        Dashboard dashboard = start(Dashboard.class);
        assertEquals("Aisha Admin", text(dashboard, R.id.name));
        assertTrue(text(dashboard, R.id.greeting).startsWith("Good "));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.adminBadge).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.manageEmployees).getVisibility());
        assertEquals("Biometric", text(dashboard, R.id.biometricChipText));
        // The counters and the photo load in the background, so the test polls instead of
        // asserting right after start.
        waitFor(() -> "1".equals(text(dashboard, R.id.qrTotal)) && "1".equals(text(dashboard, R.id.notificationsBadge)));
        waitFor(() -> showsGreenPhoto(dashboard.findViewById(R.id.profileImg)));

        // Adding a notification changes nothing on screen by itself. The broadcast, limited to
        // this app's package, triggers the reload that moves the badge from 1 to 2.
        store().notify(admin.getId(), "Another", "news");
        dashboard.sendBroadcast(new Intent(MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(dashboard.getPackageName()));
        waitFor(() -> "2".equals(text(dashboard, R.id.notificationsBadge)));

        // tiles and screens are parallel arrays: index i pairs a clickable view with the activity
        // it must start, so both must keep the same length and order.
        int[] tiles = {R.id.historyCard, R.id.eventPage, R.id.myBusinessCard, R.id.businessCards,
                R.id.manageEmployees, R.id.shiftRequests, R.id.notificationsButton, R.id.navProfile};
        Class<?>[] screens = {EventListing.class, QRScanner.class, MyBusinessCard.class, BussCardList.class,
                EmployeesActivity.class, ShiftRequestsActivity.class, NotificationsActivity.class, ProfilePage.class};
        for (int i = 0; i < tiles.length; i++) {
            click(dashboard, tiles[i]);
            assertEquals(screens[i].getName(), next(dashboard));
        }
    }

    @Test
    public void dashboardHidesAdminTilesAndAsksAGoogleUserToCheckTheName() {
        Store.Account staff = account(STAFF);
        // Writes a Google-type login with blank profile fields straight into SharedPrefManager
        // instead of calling signIn. This login is what brings up the name-check dialog on start.
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).userLogin(new User(
                staff.id, staff.name, staff.email, "", "", "", "", "", "google", 0));
        Dashboard dashboard = start(Dashboard.class);
        // A staff user sees none of the admin-only views, and there is no biometric chip because
        // biometrics were never enabled.
        assertEquals(View.GONE, dashboard.findViewById(R.id.adminBadge).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.shiftRequests).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.biometricChip).getVisibility());
        // The dialog is raised during start, so it is the latest one shown. Its positive button
        // leads to EditProfileActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, including the activity start
        // and the change to the stored login type.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedFromApp(EditProfileActivity.class));
        // After the user confirms, the saved login type switches from "google" to "normal".
        assertEquals("normal", SharedPrefManager.getInstance(dashboard).getUser().getLoginType());
    }

    @Test
    public void profileShowsDetailsAndUploadsANewPhoto() throws Exception {
        User admin = signIn(ADMIN);
        ProfilePage profile = start(ProfilePage.class);
        assertEquals("ID " + admin.getId(), text(profile, R.id.idTxt));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.adminBadge).getVisibility());
        LinearLayout details = profile.findViewById(R.id.detailsList);
        // The details list holds five rows: row 3 shows the default country Malaysia, and row 4
        // shows "Not set" for an empty field.
        assertEquals(5, details.getChildCount());
        assertEquals("Not set", ((TextView) details.getChildAt(4).findViewById(R.id.detailValue)).getText());
        assertEquals("Malaysia", ((TextView) details.getChildAt(3).findViewById(R.id.detailValue)).getText());

        click(profile, R.id.privacyPolicy);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) privacy.findViewById(android.R.id.message)).getText().toString()
                .contains("QRuiTend privacy policy"));
        privacy.dismiss();

        // A real temp file supplies the picked image, because the screen reads it back through its
        // file URI.
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(2000, 1000));
        }
        // Upload opens a chooser; receiveResult then hands back the file URI as if the user had
        // picked it.
        click(profile, R.id.buttonUploadImage);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());
        shadowOf(profile).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The screen shrinks the photo before uploading it. A 2000×1000 image scales by 1024/2000
        // = 0.512 to 1024×512, so the longer side becomes 1024 and the aspect ratio is kept.
        waitFor(() -> backend.files.containsKey("photo/" + admin.getId() + ".jpeg"));
        Bitmap stored = BitmapFactory.decodeByteArray(
                backend.files.get("photo/" + admin.getId() + ".jpeg"), 0,
                backend.files.get("photo/" + admin.getId() + ".jpeg").length);
        assertEquals(1024, stored.getWidth());
        assertEquals(512, stored.getHeight());
        waitFor(() -> showsGreenPhoto(profile.findViewById(R.id.imageView)));
    }

    @Test
    public void editProfileSavesTheChangedDetails() {
        signIn(STAFF);
        EditProfileActivity edit = start(EditProfileActivity.class);
        Spinner countries = edit.findViewById(R.id.countryList);
        // Malaysia is preselected, which is why the state spinner is visible.
        assertEquals("Malaysia", countries.getSelectedItem());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.stateList).getVisibility());
        type(edit, R.id.nameTxt, "Sam Staff Bin Ali");
        click(edit, R.id.updateProfile);
        // With no state chosen, saving stops at a toast and nothing is written.
        assertEquals("Please select your state!", ShadowToast.getTextOfLatestToast());

        ((Spinner) edit.findViewById(R.id.stateList)).setSelection(4);
        // setSelection only queues the selection callback. Idling the looper runs it, so the
        // chosen state is in place before the second save.
        shadowOf(Looper.getMainLooper()).idle();
        click(edit, R.id.updateProfile);
        // A successful save finishes the activity. After that, both the server account and the
        // locally cached user must hold the new name and state.
        waitFor(edit::isFinishing);
        Store.Account staff = account(STAFF);
        assertEquals("Sam Staff Bin Ali", staff.name);
        assertFalse(staff.state.isEmpty());
        User stored = SharedPrefManager.getInstance(edit).getUser();
        assertEquals("Sam Staff Bin Ali", stored.getName());
        assertEquals(staff.state, stored.getState());
    }

    @Test
    public void inboxPagesMarksReadAndReloadsOnPush() {
        User staff = signIn(STAFF);
        // Twenty-five notifications are more than one page of 20, which lets the test check
        // paging.
        for (int i = 1; i <= 25; i++) store().notify(staff.getId(), "Note " + i, "Body " + i);

        NotificationsActivity inbox = start(NotificationsActivity.class);
        RecyclerView list = inbox.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // The summary shows all 25 unread while only 20 rows are loaded, so the figure comes from
        // a server total rather than from the page.
        assertEquals("25 new notifications", text(inbox, R.id.unreadSummary));
        // Opening the inbox marks every stored notification as read.
        waitFor(() -> store().notifications.stream().allMatch(n -> n.read));

        // Robolectric does not lay views out by itself. Measuring and laying out at 1080×1920
        // gives the list a size, and the large scrollBy reaches the bottom, so the next page with
        // the remaining 5 loads.
        list.scrollToPosition(19);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        // A push reloads from page one. There are now 26 stored, 20 shown, and only the new one is
        // unread, so the summary turns singular.
        store().notify(staff.getId(), "Pushed", "Arrived just now");
        inbox.sendBroadcast(new Intent(MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(inbox.getPackageName()));
        waitFor(() -> list.getAdapter().getItemCount() == 20 && "1 new notification".equals(text(inbox, R.id.unreadSummary)));
    }

    @Test
    public void inboxShowsEmptyAndErrorStates() {
        signIn(STAFF);
        NotificationsActivity inbox = start(NotificationsActivity.class);
        waitFor(() -> inbox.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals("No notifications yet", text(inbox, R.id.emptyTitle));
        assertEquals("You're all caught up", text(inbox, R.id.unreadSummary));

        // When the server refuses the load, its message shows.
        backend.failNext = "Account suspended";
        // backend.failNext makes the next backend call fail with that text. A fresh activity is
        // started so that its load is the call that fails.
        NotificationsActivity refused = start(NotificationsActivity.class);
        // On failure, the empty-state title shows a generic error and the body carries the
        // server's message.
        waitFor(() -> "Something went wrong".equals(text(refused, R.id.emptyTitle)));
        assertEquals("Account suspended", text(refused, R.id.emptyBody));
    }

    @Test
    public void pushTokenReachesTheServerAndMessagesOpenTheirScreen() {
        User admin = signIn(ADMIN);
        // Builds and creates the service directly, so its callbacks are invoked by hand rather
        // than by Firebase delivery.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-123");
        // onNewToken sends the token in the background, so the test waits until some device entry
        // on the admin account holds it.
        waitFor(() -> account(ADMIN).devices.values().stream().anyMatch(d -> "token-123".equals(d.fcmToken)));

        // Data-only messages: "title" and "message" fill the notification, and open=shift_requests
        // routes a tap to ShiftRequestsActivity.
        Bundle shift = new Bundle();
        shift.putString("title", "Shift request");
        shift.putString("message", "Sam asks to end a shift");
        shift.putString("open", "shift_requests");
        service.onMessageReceived(new RemoteMessage(shift));
        // A message carrying only "body" falls back to the app name as its title and opens the
        // inbox when tapped.
        Bundle plain = new Bundle();
        plain.putString("body", "Hello");
        service.onMessageReceived(new RemoteMessage(plain));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // The test does not rely on the order in which notifications were posted, so it tells the
        // pair apart by title.
        Notification first = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Shift request")
                ? posted.get(0) : posted.get(1);
        Notification second = first == posted.get(0) ? posted.get(1) : posted.get(0);
        assertEquals("Sam asks to end a shift", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ShiftRequestsActivity.class.getName(), opened(first.contentIntent));
        assertEquals("QRuiTend", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationsActivity.class.getName(), opened(second.contentIntent));
        // Each received message also broadcasts ACTION_NOTIFICATION_RECEIVED, which lets open
        // dashboards and inboxes reload.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED.equals(i.getAction())));
    }

    /**
     * A PendingIntent can hold a stack of intents. The last one is the activity on top, so its
     * class name is what a tap opens; an empty stack would throw.
     */
    private static String opened(PendingIntent pending) {
        Intent[] stack = shadowOf(pending).getSavedIntents();
        return stack[stack.length - 1].getComponent().getClassName();
    }
}
