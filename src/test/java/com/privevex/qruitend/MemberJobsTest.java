/*
 * Tests membership features against the backend store: creating a membership and its QR once, the
 * membership page's count and links, and posts that reach members as deliveries. It also covers
 * verifying, noting, exporting and removing members, reading membership news and leaving a
 * membership, and the salary calculator link. Business cards are covered too: your own card's QR,
 * checks, save, logo upload and share link, plus a saved card's call, mail, web and delete
 * actions. Helpers seed the store before a screen starts, and lists are read only once their
 * adapters hold the expected row count. Native graphics mode draws real bitmaps so QR images can
 * be decoded.
 */
package com.privevex.qruitend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.backend.Store;

/** Memberships, posts to members, membership news, and business cards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberJobsTest extends AppTest {

    /**
     * Two accounts whose roles swap between tests: sometimes the admin owns the membership,
     * sometimes the staff account does.
     */
    private static final String ADMIN = "admin@qruitend.test", STAFF = "staff@qruitend.test";

    /**
     * Seeds a membership event with a fixed id of 800 under the given owner and returns it, so a
     * test can add joins and posts that point at club.id.
     */
    private Store.Event membership(int owner) {
        Store.Event club = new Store.Event();
        club.id = 800;
        club.uid = owner;
        club.name = club.title = "Runners club";
        club.address = "Taman Tasik";
        club.conPerson = "Aisha";
        club.qrPath = "membership/qr_800.png";
        store().events.add(club);
        return club;
    }

    /**
     * Join ids start at 900 and grow with the number of stored joins, so the first join gets 900
     * and the second gets 901.
     */
    private Store.Join join(int eventId, int uid) {
        Store.Join join = new Store.Join();
        join.id = 900 + store().joins.size();
        join.eventId = eventId;
        join.uid = uid;
        store().joins.add(join);
        return join;
    }

    /**
     * Rows arrive after an asynchronous load, so this waits until the adapter exists and its count
     * equals rows exactly, then returns the list.
     */
    private static ListView loaded(Activity screen, int id, int rows) {
        ListView list = screen.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse, so it works even before the
     * ListView has laid out any children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads the error text shown on a TextInputLayout.
     */
    private static CharSequence error(Activity a, int layout) {
        return ((TextInputLayout) a.findViewById(layout)).getError();
    }

    @Test
    public void createAMembershipAndItsQrOnlyOnce() throws Exception {
        signIn(ADMIN);
        QRScanner manager = start(QRScanner.class);
        click(manager, R.id.createMembership);
        assertEquals(CreateMembershipActivity.class.getName(), waitForNext(manager));

        // Missing fields are reported one at a time: the name first, then, once name and address
        // are filled, the contact person.
        CreateMembershipActivity create = start(CreateMembershipActivity.class);
        click(create, R.id.addEvent);
        assertEquals("Enter Membership Name!", error(create, R.id.eventNameLayout));
        type(create, R.id.eventNameTxt, "Runners club");
        type(create, R.id.addressTxt, "Taman Tasik");
        click(create, R.id.addEvent);
        assertEquals("Enter Contact Person!", error(create, R.id.conPersonLayout));
        type(create, R.id.conPersonTxt, "Aisha");
        click(create, R.id.addEvent);
        // The privacy policy must be accepted before the event is sent.
        press(waitForDialog("Privacy Policy"), AlertDialog.BUTTON_POSITIVE);
        Intent[] opened = new Intent[1];
        // The started intent is captured inside the wait, kept in a one-element array because a
        // lambda cannot assign a local variable.
        waitFor(() -> (opened[0] = shadowOf(create).getNextStartedActivity()) != null);
        Store.Event made = store().events.get(0);
        assertTrue(made.isMembership());
        // The event the app made counts as a membership, and the QR path it hands to the success
        // screen names the membership.
        assertTrue(opened[0].getStringExtra("evQR").contains("membership"));

        EventAddSuccess done = start(EventAddSuccess.class, opened[0]);
        ImageView qr = done.findViewById(R.id.eventQRImg);
        // The success screen is started with that same intent and must end up showing a drawn
        // bitmap.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);

        // A second attempt while a membership exists is refused with an alert.
        click(manager, R.id.createMembership);
        assertTrue(message(waitForDialog("Alert")).contains("Delete old one first"));
    }

    @Test
    public void membershipPageCountsAndOpensMembersAndNews() {
        int admin = signIn(ADMIN).getId();
        MemberShipPage page = start(MemberShipPage.class);
        // With no membership the total stays hidden and the members button leads to the create
        // screen instead.
        settle();
        assertEquals(View.GONE, page.findViewById(R.id.memTotal).getVisibility());
        click(page, R.id.myMembers);
        assertEquals(CreateMembershipActivity.class.getName(), waitForNext(page));

        Store.Event club = membership(admin);
        join(club.id, account(STAFF).id);
        // After seeding one membership with one member, the count shows 1. The members button then
        // opens the post page carrying the event id and that total.
        MemberShipPage counted = start(MemberShipPage.class);
        waitFor(() -> "1".equals(((TextView) counted.findViewById(R.id.memTotal)).getText().toString()));
        click(counted, R.id.myMembers);
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(counted).getNextStartedActivity()) != null);
        assertEquals(MemberPostPage.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(String.valueOf(club.id), opened[0].getStringExtra("evmID"));
        assertEquals("1", opened[0].getStringExtra("totalMembers"));
        click(counted, R.id.listJoined);
        assertEquals(JoinedNotificationActivity.class.getName(), next(counted));
    }

    @Test
    public void postToMembersReachesTheirNewsAndIsEditedAndDeleted() {
        int admin = signIn(ADMIN).getId();
        Store.Event club = membership(admin);
        join(club.id, account(STAFF).id);
        MemberPostPage post = start(MemberPostPage.class,
                new Intent().putExtra("evmID", String.valueOf(club.id)).putExtra("totalMembers", "1"));
        // The members label must reflect the single member before posting.
        waitFor(() -> "Members (1)".equals(((TextView) post.findViewById(R.id.listMembers)).getText().toString()));
        // An empty message is refused. A real post opens the post list and creates one delivery,
        // addressed to the staff account that joined.
        click(post, R.id.submitPost);
        assertEquals("Enter Message!", error(post, R.id.postLayout));
        type(post, R.id.textNotification, "Run at 7am Saturday");
        click(post, R.id.submitPost);
        assertEquals(MyPostList.class.getName(), waitForNext(post));
        assertEquals(1, store().deliveries.size());
        assertEquals(account(STAFF).id, store().deliveries.get(0).uid);

        MyPostList posts = start(MyPostList.class);
        // The post is edited through its row's edit button and dialog, and the store must hold the
        // new text.
        row(loaded(posts, R.id.myPostListView, 1), 0).findViewById(R.id.edit).performClick();
        AlertDialog edit = waitForDialog("Edit post");
        ((TextView) edit.findViewById(R.id.dialogTextField)).setText("Run at 8am Saturday");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Run at 8am Saturday".equals(store().posts.get(0).message));

        // A fresh screen reloads the edited post before deletion. Deleting the post must also
        // clear its delivery.
        MyPostList again = start(MyPostList.class);
        row(loaded(again, R.id.myPostListView, 1), 0).findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> store().posts.isEmpty() && store().deliveries.isEmpty());
    }

    @Test
    public void membersAreListedVerifiedNotedRemovedAndExported() {
        int admin = signIn(ADMIN).getId();
        Store.Event club = membership(admin);
        Store.Join sam = join(club.id, account(STAFF).id);
        MyMemberList members = start(MyMemberList.class);
        ListView list = loaded(members, R.id.myJoinListView, 1);
        // Merely opening the list must mark the join as seen.
        waitFor(() -> sam.seen);

        // In the member details dialog, the neutral button verifies the member and reopens the
        // list.
        row(list, 0).performClick();
        press(waitForDialog("Member details"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(MyMemberList.class.getName(), waitForNext(members));
        assertTrue(sam.verified);

        MyMemberList again = start(MyMemberList.class);
        row(loaded(again, R.id.myJoinListView, 1), 0).performClick();
        // The negative button opens the note dialog, and saving the note stores it on the join and
        // reopens the list.
        press(waitForDialog("Member details"), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog note = waitForDialog("Note");
        ((TextView) note.findViewById(R.id.dialogTextField)).setText("Paid for 2027");
        press(note, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MyMemberList.class.getName(), waitForNext(again));
        assertEquals("Paid for 2027", sam.note);

        click(again, R.id.exportData);
        Intent export = shadowOf(again).getNextStartedActivity();
        // The export opens a link to the members export URL whose query starts with the admin's
        // uid.
        assertTrue(export.getDataString().startsWith(URLs.URL_EXPORT_MEMBERS + "?uid=" + admin));

        MyMemberList last = start(MyMemberList.class);
        // Deleting the row removes the join from the store.
        row(loaded(last, R.id.myJoinListView, 1), 0).findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> store().joins.isEmpty());
    }

    @Test
    public void membershipNewsIsMarkedSeenAndJoinedMembershipsCanBeLeft() {
        // Seeds a post and a delivery to the staff account. Opening the news screen shows the
        // message and marks the delivery seen.
        int staff = signIn(STAFF).getId();
        Store.Event club = membership(account(ADMIN).id);
        join(club.id, staff);
        Store.Post post = new Store.Post();
        post.id = 950;
        post.eventId = club.id;
        post.message = "Welcome!";
        store().posts.add(post);
        Store.Delivery delivery = new Store.Delivery();
        delivery.id = 951;
        delivery.postId = 950;
        delivery.uid = staff;
        store().deliveries.add(delivery);

        JoinedNotificationActivity news = start(JoinedNotificationActivity.class);
        ListView list = loaded(news, R.id.simpleListView, 1);
        assertEquals("Welcome!", ((TextView) row(list, 0).findViewById(R.id.textMessage)).getText().toString());
        waitFor(() -> delivery.seen);

        // The joined area leads to the joined list, where leaving deletes the join.
        click(news, R.id.joinedLyt);
        assertEquals(MyJoinedList.class.getName(), next(news));
        MyJoinedList joined = start(MyJoinedList.class);
        row(loaded(joined, R.id.myJoinListView, 1), 0).findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> store().joins.isEmpty());
    }

    @Test
    public void anAdminOpensTheSalaryCalculatorFromAJoinedMembership() {
        int admin = signIn(ADMIN).getId();
        // Here the staff account owns the membership and the admin joins it. The admin's row shows
        // an edit button that starts the salary calculator with the event's name.
        Store.Event club = membership(account(STAFF).id);
        join(club.id, admin);
        MyJoinedList joined = start(MyJoinedList.class);
        View row = row(loaded(joined, R.id.myJoinListView, 1), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.edit).getVisibility());
        row.findViewById(R.id.edit).performClick();
        Intent calculator = shadowOf(joined).getNextStartedActivity();
        assertEquals(SalaryCalculatorActivity.class.getName(), calculator.getComponent().getClassName());
        assertEquals("Runners club", calculator.getStringExtra("ev_name"));
    }

    @Test
    public void myBusinessCardLoadsPreviewsChecksSavesAndUploadsItsLogo() throws Exception {
        int admin = signIn(ADMIN).getId();
        MyBusinessCard card = start(MyBusinessCard.class);
        // Opening the card screen fills the name and leaves a card in the store; its id is used to
        // check the QR.
        waitFor(() -> "Aisha Admin".equals(((TextView) card.findViewById(R.id.nameTxt)).getText().toString()));
        Store.Card stored = store().cards.get(0);
        ImageView qr = card.findViewById(R.id.cardQR);
        // The wait requires a drawn bitmap wider than 100 pixels. Its decoded content must equal
        // the card payload built from the stored card's id.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 100);
        assertEquals(QrShare.payload(QrShare.CARD, String.valueOf(stored.id)),
                ListJobsTest.decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        // Checks run in order: business name, then email, where a malformed address gets the same
        // message as a missing one, then address. The preview name follows typing.
        click(card, R.id.updateCard);
        assertEquals("Enter valid Business Name!", error(card, R.id.bNameLayout));
        type(card, R.id.bNameTxt, "Aisha Trading");
        assertEquals("Aisha Trading", ((TextView) card.findViewById(R.id.previewBusinessName)).getText().toString());
        type(card, R.id.emailTxt, "not-an-email");
        click(card, R.id.updateCard);
        assertEquals("Enter Business Email!", error(card, R.id.emailLayout));
        type(card, R.id.emailTxt, "sales@aisha.example");
        click(card, R.id.updateCard);
        assertEquals("Enter Business Address!", error(card, R.id.addressLayout));
        type(card, R.id.addressTxt, "1 Jalan Ampang");
        type(card, R.id.stateTxt, "Selangor");
        click(card, R.id.updateCard);
        // With every field valid, the update writes the name and email to the stored card.
        waitFor(() -> "Aisha Trading".equals(stored.bName));
        assertEquals("sales@aisha.example", stored.email);

        // A 64 by 64 PNG written to a temporary file is returned as the picker's result. The
        // upload must land under the admin's uid with a jpeg extension.
        File picked = File.createTempFile("logo", ".png");
        Bitmap square = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFFE65100);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(card, R.id.buttonUploadImage);
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> backend.files.containsKey("businesscard_logo/" + admin + ".jpeg"));

        click(card, R.id.shareForIos);
        // The share button starts a chooser wrapping a send intent, whose text must end with the
        // link for the card's payload.
        Intent send = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                QrShare.linkFor(QrShare.payload(QrShare.CARD, String.valueOf(stored.id)))));
    }

    @Test
    public void savedCardsCallMailOpenTheWebAndAreRemoved() {
        int staff = signIn(STAFF).getId();
        // Seeds another account's card with phone, email and web, and a saved entry linking it to
        // the staff account.
        Store.Card card = new Store.Card();
        card.id = 610;
        card.uid = account(ADMIN).id;
        card.bName = "Aisha Trading";
        card.phone = "0123456789";
        card.email = "sales@aisha.example";
        card.web = "aisha.example";
        store().cards.add(card);
        Store.SavedCard saved = new Store.SavedCard();
        saved.id = 611;
        saved.uid = staff;
        saved.cardId = 610;
        store().savedCards.add(saved);

        BussCardList cards = start(BussCardList.class);
        ListView list = loaded(cards, R.id.bussCardListView, 1);
        View row = row(list, 0);
        assertEquals("Aisha Trading", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        // The card dialog's positive button dials the phone.
        row.performClick();
        press(waitForDialog("Business card"), AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(cards).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());
        row.performClick();
        // The negative button opens a chooser around a mailto intent for the card's email.
        press(waitForDialog("Business card"), AlertDialog.BUTTON_NEGATIVE);
        Intent mail = shadowOf(cards).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("sales@aisha.example", mail.getData().getSchemeSpecificPart());
        row.performClick();
        press(waitForDialog("Business card"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://aisha.example", shadowOf(cards).getNextStartedActivity().getDataString());

        // With the web address emptied, a new screen's row gives a toast instead of opening
        // anything.
        card.web = "";
        BussCardList noWeb = start(BussCardList.class);
        View bare = row(loaded(noWeb, R.id.bussCardListView, 1), 0);
        bare.performClick();
        press(waitForDialog("Business card"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("No web address found", ShadowToast.getTextOfLatestToast());

        // Deleting the row removes the saved entry but leaves the card itself in the store.
        bare.findViewById(R.id.delete).performClick();
        press(waitForDialog("Delete?"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> store().savedCards.isEmpty());
    }
}
