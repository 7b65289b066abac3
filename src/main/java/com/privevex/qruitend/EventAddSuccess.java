/*
 * Shows the QR image and ID of a newly created event, both passed in as intent extras, and offers
 * two ways to share it. Glide loads the image from storage. One button shares the bitmap currently
 * in the ImageView, and the other shares a link payload built from the QR path and the event ID.
 */
package com.privevex.qruitend;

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

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class EventAddSuccess extends AppCompatActivity implements View.OnClickListener {

    private TextView eventTitle, eventID;
    private ImageView eventQRImg;
    private String evID, evTitle, evQR;
    private Button shareTo;
    private String fileUri;
    /**
     * Request code matched in onRequestPermissionsResult, which retries the share when permission
     * is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_success_add);
        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "Your QR is ready", null);
        findViewById(R.id.doneBtn).setOnClickListener(view -> finish());

        shareTo = findViewById(R.id.shareTo);
        shareTo.setOnClickListener(this);

        // evQR and evID are read when the button is tapped, which happens after the extras below
        // have been assigned.
        findViewById(R.id.shareForIos).setOnClickListener(view ->
                QrShare.shareLink(this, QrShare.eventPayload(evQR, evID)));

        Intent intent = getIntent();
        evID = intent.getStringExtra("evID");
        evTitle = intent.getStringExtra("evTitle");
        evQR = intent.getStringExtra("evQR");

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
        }
    }

    public void shareImage() {
        // this will return null if not defined
        Drawable drawable = eventQRImg.getDrawable();
        // Until Glide sets the loaded image, the drawable is null or a placeholder rather than a
        // BitmapDrawable, so the user is asked to retry.
        if (!(drawable instanceof BitmapDrawable)) {
            Toast.makeText(this,
                    "The QR is still loading. Try again in a moment.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        QrShare.share(this, ((BitmapDrawable) drawable).getBitmap(), null);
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
