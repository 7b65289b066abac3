/*
 * Shows an existing event's QR code and lets the user share it as an image or a link. Users can
 * also read the event's stored details in a dialog, and admins can edit its location. Every detail
 * arrives as an intent extra and is read once in initComponent. The location editor returns a new
 * location string, which replaces evLocation.
 */
package com.privevex.qruitend;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class EventDetail extends AppCompatActivity implements View.OnClickListener {

    private TextView eventTitle, eventID;
    private ImageView eventQRImg;
    private String evID, evTitle, evQR;
    private Button shareTo, eventDetail, editLocation;
    /**
     * Registered inside initComponent during onCreate, which is still before the activity starts,
     * as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> editLocationLauncher;
    private String fileUri;
    private String eventName, eventAddr, eventFrTime, eventToTime, eventDate, eventGuests, eventSpecial, eventContPerson, eventNote, eventOneTime, eventReqName, eventReqEmail, eventReqContact, eventReqRegion;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Set from the extras and later from the editor's result; at startup its presence decides
     * whether the edit button shows.
     */
    private String evLocation;
    private String evType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_detail_layout);

        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "QR code", null);

        shareTo = findViewById(R.id.shareTo);
        shareTo.setOnClickListener(this);

        findViewById(R.id.shareForIos).setOnClickListener(view ->
                QrShare.shareLink(this, QrShare.eventPayload(evQR, evID)));

        eventDetail = findViewById(R.id.eventDetail);
        eventDetail.setOnClickListener(this);

        Intent intent = getIntent();
        evID = intent.getStringExtra("evID");
        evTitle = intent.getStringExtra("evTitle");
        evQR = intent.getStringExtra("evQR");
        eventName = intent.getStringExtra("eventName");
        eventAddr = intent.getStringExtra("eventAddr");
        eventFrTime = intent.getStringExtra("eventFrTime");
        eventToTime = intent.getStringExtra("eventToTime");
        eventDate = intent.getStringExtra("eventDate");
        eventGuests = intent.getStringExtra("eventGuests");
        eventSpecial = intent.getStringExtra("eventSpecial");
        eventContPerson = intent.getStringExtra("eventContPerson");
        eventNote = intent.getStringExtra("eventNote");
        eventOneTime = intent.getStringExtra("eventOneTime");
        eventReqName = intent.getStringExtra("eventReqName");
        eventReqEmail = intent.getStringExtra("eventReqEmail");
        eventReqContact = intent.getStringExtra("eventReqContact");
        eventReqRegion = intent.getStringExtra("eventReqRegion");
        evLocation = intent.getStringExtra("eventLocation");
        evType = intent.getStringExtra("type");

        editLocation = findViewById(R.id.editLocation);
        editLocationLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK with data updates the location; the button's visibility is
                    // not recalculated here.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        evLocation = result.getData().getStringExtra("location");
                    }
                });
        editLocation.setOnClickListener(v -> editLocationLauncher.launch(
                EditQrLocationActivity.intent(this, evID, evType == null ? "normal" : evType, evTitle)));
        boolean isAdmin = SharedPrefManager.getInstance(this).getUser().isAdmin();
        boolean hasLocation = evLocation != null && !evLocation.trim().isEmpty();
        // The button shows only for admins, and only for events that already have a non-blank
        // location; a location of "  " counts as none.
        editLocation.setVisibility(isAdmin && hasLocation ? View.VISIBLE : View.GONE);

        eventTitle = findViewById(R.id.eventTitle);
        eventID = findViewById(R.id.eventID);

        eventQRImg = findViewById(R.id.eventQRImg);
        // The image URL is the storage base joined with the QR path from the extras.
        Glide.with(this).load(URLs.STORAGE_URL + evQR).into(eventQRImg);
        eventTitle.setText(evTitle);
        eventID.setText("ID " + evID);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareTo:
                shareImage();
                break;
            case R.id.eventDetail:
                showEventDetail();
                break;
        }
    }

    public void shareImage() {
        // this will return null if not defined
        Drawable drawable = eventQRImg.getDrawable();
        // Until Glide sets the loaded image, the drawable is null or a placeholder, so sharing
        // waits for the user to retry.
        if (!(drawable instanceof BitmapDrawable)) {
            Toast.makeText(this,
                    "The QR is still loading. Try again in a moment.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        QrShare.share(this, ((BitmapDrawable) drawable).getBitmap(), null);
    }

    /**
     * Builds a plain-text summary with one field per line. Name, title and address always come
     * first, each optional field is added only when non-empty, and the five required-field flags
     * close the list.
     */
    public void showEventDetail() {

        AlertDialog.Builder builder = Dialogs.builder(this);
        builder.setTitle("List details");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, but close the dialog
                dialog.dismiss();
            }
        });

        String msg = "Name: " + eventName + "\nTitle: " + evTitle + "\nAddress: " + eventAddr;
        if (!eventFrTime.isEmpty()) {
            msg = msg + "\nTime From: " + eventFrTime;
        }

        if (!eventToTime.isEmpty()) {
            msg = msg + "\nTime To: " + eventToTime;
        }

        if (!eventDate.isEmpty()) {
            msg = msg + "\nDate: " + eventDate;
        }

        if (!eventGuests.isEmpty()) {
            msg = msg + "\nGuests: " + eventGuests;
        }

        if (!eventSpecial.isEmpty()) {
            msg = msg + "\nSpecial: " + eventSpecial;
        }

        if (!eventContPerson.isEmpty()) {
            msg = msg + "\nContact Person: " + eventContPerson;
        }

        if (!eventNote.isEmpty()) {
            msg = msg + "\nNote: " + eventNote;
        }

        // These five lines are added whatever their values, always in this order.
        msg = msg + "\nOneTime: " + eventOneTime;
        msg = msg + "\nName Required: " + eventReqName;
        msg = msg + "\nEmail Required: " + eventReqEmail;
        msg = msg + "\nPhone Required: " + eventReqContact;
        msg = msg + "\nRegion Required: " + eventReqRegion;


        builder.setMessage(msg);

        // The dialog's only button just dismisses it, so reading the details changes nothing.
        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        // Any other request code goes to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back.
        onBackPressed();
        return true;
    }
}
