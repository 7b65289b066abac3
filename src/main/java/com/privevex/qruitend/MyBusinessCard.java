/*
 * Shows and edits the signed-in user's business card, and manages its logo and its QR share link.
 * onCreate sends logged-out users to Login; otherwise it binds the fields and initComponent wires
 * the listeners, then calls getCardData. The server's card data comes back through setData, which
 * fills the fields, enables sharing and loads the QR image for that card id. Tapping update runs
 * submitCardUpdate, which validates and posts the fields. A picked logo flows from showFileChooser
 * through onActivityResult into uploadBitmap. The uid taken from the stored user keys every
 * request and the logo's file name.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBusinessCard extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each edit text is paired with the layout of the same prefix; the layouts, not the edit
     * texts, show validation errors.
     */
    private TextInputEditText bNameTxt, nameTxt, emailTxt, phoneTxt, addressTxt, stateTxt, countryTxt, webTxt, bTypeTxt;
    private TextInputLayout bNameLayout, nameLayout, emailLayout, phoneLayout, addressLayout, stateLayout, countryLayout, webLayout, bTypeLayout;
    /**
     * Set once in onCreate from the stored user, then used in request payloads and as the logo
     * file name uid + ".jpeg".
     */
    private int uid;
    ProgressDialog progressDialog;
    /**
     * Null whenever no offline snackbar is showing, so submitCardUpdate can tell whether one
     * already exists before making another.
     */
    private Snackbar snackbar = null;
    private View parent_view, shareForIos;
    /**
     * Overwritten from the fields on each submitCardUpdate call before validation.
     */
    private String bName, name, email, phone, address, state, country, qr_img, webURL,bType;
    private User user;
    private Button updateCard;
    ImageView cardQR, logo;
    /**
     * Matched in onActivityResult to recognise the image picker's result.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int REQUEST_PERMISSIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_businesscard_layout);
        // Logged-out users are sent to Login, and the return skips all view binding and the card
        // request, since uid would never be set.
        if (SharedPrefManager.getInstance(this).isLoggedIn()) {
            user = SharedPrefManager.getInstance(this).getUser();
            uid = user.getId();
        } else {
            startActivity(new Intent(MyBusinessCard.this, Login.class));
            finish();
            return;
        }
        bNameTxt = findViewById(R.id.bNameTxt);
        nameTxt = findViewById(R.id.nameTxt);
        emailTxt = findViewById(R.id.emailTxt);
        phoneTxt = findViewById(R.id.phoneTxt);
        addressTxt = findViewById(R.id.addressTxt);
        stateTxt = findViewById(R.id.stateTxt);
        countryTxt = findViewById(R.id.countryTxt);
        bTypeTxt = findViewById(R.id.bTypeTxt);
        webTxt = findViewById(R.id.webTxt);
        // The root content view, used only as the anchor for the offline snackbar.
        parent_view = findViewById(android.R.id.content);
        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "My Business Card", "What people see when they scan your QR");
        nameTxt = findViewById(R.id.nameTxt);
        bNameLayout = findViewById(R.id.bNameLayout);
        nameLayout = findViewById(R.id.nameLayout);
        emailLayout = findViewById(R.id.emailLayout);
        phoneLayout = findViewById(R.id.phoneLayout);
        addressLayout = findViewById(R.id.addressLayout);
        stateLayout = findViewById(R.id.stateLayout);
        countryLayout = findViewById(R.id.countryLayout);
        bTypeLayout = findViewById(R.id.bTypeLayout);
        webLayout = findViewById(R.id.webLayout);

        updateCard = findViewById(R.id.updateCard);
        updateCard.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        cardQR = findViewById(R.id.cardQR);
        shareForIos = findViewById(R.id.shareForIos);
        logo = findViewById(R.id.logo);
        // Loads the current logo by uid; the bundled logo drawable shows if the user has none or
        // the load fails.
        Glide.with(this)
                .load(URLs.BUSINESS_LOGO_URL + uid + ".jpeg")
                .error(R.drawable.logo)
                .into(logo);
        findViewById(R.id.buttonUploadImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFileChooser();
            }
        });
        // Keep the live card preview in sync with the fields it shows
        TextWatcher previewWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updatePreview(); }
        };
        // Only these five fields feed the preview; address, state, country and web changes do not
        // refresh it.
        for (TextInputEditText field : new TextInputEditText[]{bNameTxt, bTypeTxt, nameTxt, emailTxt, phoneTxt}) {
            field.addTextChangedListener(previewWatcher);
        }
        // Runs last because its callback dismisses progressDialog and writes into the fields, both
        // of which must exist by then.
        getCardData();
    }

    /**
     * Reads trimmed values each time, so the preview never shows surrounding spaces; an empty
     * business name falls back to "Your business". Because setData calls setText on watched
     * fields, the preview also refreshes when server data arrives.
     */
    private void updatePreview() {
        String name = bNameTxt.getText().toString().trim();
        ((TextView) findViewById(R.id.previewBusinessName))
                .setText(name.isEmpty() ? "Your business" : name);
        ((TextView) findViewById(R.id.previewBusinessType))
                .setText(bTypeTxt.getText().toString().trim());
        StringBuilder contact = new StringBuilder();
        for (TextInputEditText field : new TextInputEditText[]{nameTxt, phoneTxt, emailTxt}) {
            String value = field.getText().toString().trim();
            if (!value.isEmpty()) {
                if (contact.length() > 0) contact.append('\n');
                contact.append(value);
            }
        }
        ((TextView) findViewById(R.id.previewContact)).setText(contact);
    }


    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Any app that returns content of an image MIME type can answer; the result comes back to
        // onActivityResult under PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a Uri is ignored and nothing is uploaded.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            // Shows the picked image at once as a preview, independent of the upload below.
            Glide.with(this).load(imageUri).into(logo);
            // This second load decodes a bitmap scaled to fit inside 1024 by 1024 while keeping
            // its aspect ratio, so a 4000 by 3000 photo becomes about 1024 by 768; the disk cache
            // is skipped for this one-off decode.
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .override(1024)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            progressDialog.setMessage("Please Wait");
                            // The dialog is shown only once the bitmap is ready and is dismissed
                            // by either callback in uploadBitmap.
                            progressDialog.show();
                            uploadBitmap(bitmap);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // On a decode failure only the toast appears; no upload is attempted
                            // and no dialog was shown.
                            Toast.makeText(getApplicationContext(), "Couldn't open that image. Try another one.", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 50; combined with the 1024-pixel cap this keeps the upload size bounded.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }


    private void uploadBitmap(final Bitmap bitmap) {
        // Sends the bytes as a multipart part named "image" with file name uid.jpeg, so each
        // upload targets the same name for this user.
        Api.call(this,
                ApiClient.laravel().uploadBusinessCardLogo(
                        Api.jpegPart("image", uid + ".jpeg", getFileDataFromDrawable(bitmap))),
                json -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_SHORT).show();
                    // The URL matches the one loaded in initComponent, so both the memory and disk
                    // caches are bypassed; otherwise the cached copy of the old logo could be
                    // shown again.
                    Glide.with(this)
                            .load(URLs.BUSINESS_LOGO_URL + uid + ".jpeg")
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.logo)
                            .into(logo);
                },
                e -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }


    @Override
    public void onClick(View view) {
        // Only the update button registers this activity as its listener.
        if (view.getId() == R.id.updateCard) {
            submitCardUpdate();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow act the same as the back button.
        onBackPressed();
        return true;
    }

    /**
     * Checks use isEmpty on untrimmed text, so a value made only of spaces passes; web and
     * business type are sent without any check.
     */
    public void submitCardUpdate() {
        bName = this.bNameTxt.getText().toString();
        name = this.nameTxt.getText().toString();
        email = this.emailTxt.getText().toString();
        phone = this.phoneTxt.getText().toString();
        address = this.addressTxt.getText().toString();
        state = this.stateTxt.getText().toString();
        country = this.countryTxt.getText().toString();
        webURL = this.webTxt.getText().toString();
        bType = this.bTypeTxt.getText().toString();

        // Clears earlier errors first so that, after the checks below, at most one field shows an
        // error.
        bNameLayout.setErrorEnabled(false);
        nameLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);
        addressLayout.setErrorEnabled(false);
        stateLayout.setErrorEnabled(false);
        countryLayout.setErrorEnabled(false);

        // Checks run in this order and stop at the first failure, focusing that field; the network
        // check comes only after every field is valid.
        if (bName.isEmpty()) {
            bNameTxt.requestFocus();
            bNameLayout.setErrorEnabled(true);
            bNameLayout.setError("Enter valid Business Name!");
            return;
        } else if (name.isEmpty()) {
            nameTxt.requestFocus();
            nameLayout.setErrorEnabled(true);
            nameLayout.setError("Enter valid Contact Name!");
            return;
        } else if (!Register.isValidEmail(email)) {
            emailTxt.requestFocus();
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Enter Business Email!");
            return;
        } else if (!Register.isValidPhone(phone)) {
            phoneTxt.requestFocus();
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError("Enter Business Phone!");
            return;
        } else if (address.isEmpty()) {
            addressTxt.requestFocus();
            addressLayout.setErrorEnabled(true);
            addressLayout.setError("Enter Business Address!");
            return;
        } else if (state.isEmpty()) {
            stateTxt.requestFocus();
            stateLayout.setErrorEnabled(true);
            stateLayout.setError("Enter state");
            return;
        } else if (country.isEmpty()) {
            countryTxt.requestFocus();
            countryLayout.setErrorEnabled(true);
            countryLayout.setError("Enter country");
            return;
        } else if (!CheckInternet.isNetworkStatusAvialable(MyBusinessCard.this)) {
            // Repeated taps while offline reuse the single snackbar instead of stacking new ones;
            // its action opens wireless settings and clears the reference so a later offline tap
            // can show it again.
            if (snackbar == null) {
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Activate", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setMobileDataEnabled();
                                snackbar.dismiss();
                                snackbar = null;
                            }
                        });
                snackbar.show();
            }

        } else {
            // Back online, a snackbar left from an earlier tap goes, and the card is sent.
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
            progressDialog.setMessage("Please Wait");
            progressDialog.show();

            // Keys are the request's field names; uid is sent as a string.
            Map<String, String> postData = new HashMap<>();
            postData.put("uid", String.valueOf(uid));
            postData.put("b_name", bName);
            postData.put("b_type", bType);
            postData.put("name", name);
            postData.put("email", email);
            postData.put("phone", phone);
            postData.put("web", webURL);
            postData.put("address", address);
            postData.put("state", state);
            postData.put("country", country);

            Api.call(this,
                    ApiClient.laravel().updateBusinessCard(new JSONObject(postData)),
                    json -> {
                        progressDialog.dismiss();
                        try {
                            // The returned "data" object refills the form via setData. A missing
                            // key throws JSONException, which skips setData but still lets the
                            // message toast show.
                            JSONObject result = json.getJSONObject("data");
                            setData(result.getInt("id"), result.getString("b_name"), result.getString("b_type"), result.getString("name"), result.getString("email"), result.getString("phone"), result.getString("web"), result.getString("address"), result.getString("state"),
                                    result.getString("country"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString yields an empty string when the response has no message.
                        Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_SHORT).show();
                    },
                    e -> {
                        progressDialog.dismiss();
                        // Failures are shown by Api.showError, unlike the logo upload, which
                        // toasts the exception message.
                        Api.showError(this, e);
                    });
        }
    }

    /**
     * Uses the same update endpoint, sending only uid plus a "getData" entry and no card fields;
     * the response is parsed the same way as after an update.
     */
    public void getCardData() {
        Map<String, String> postData = new HashMap<>();
        postData.put("uid", String.valueOf(uid));
        postData.put("getData", "getData");

        // Parse errors are only printed, so the form stays empty and the share button stays
        // hidden.
        Api.call(this,
                ApiClient.laravel().updateBusinessCard(new JSONObject(postData)),
                json -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject result = json.getJSONObject("data");
                        setData(result.getInt("id"), result.getString("b_name"), result.getString("b_type"), result.getString("name"), result.getString("email"), result.getString("phone"), result.getString("web"), result.getString("address"), result.getString("state"),
                                result.getString("country"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                e -> {
                    progressDialog.dismiss();
                    Api.showError(this, e);
                });
    }

    /**
     * The card id here comes from the response and is separate from uid: the QR image is keyed by
     * card_id.png, while the logo is keyed by uid.jpeg.
     */
    private void setData(int card_id, String bName, String bType, String name, String email, String phone, String webURL, String address, String state, String country) {
        bNameTxt.setText(bName);
        nameTxt.setText(name);
        bTypeTxt.setText(bType);
        emailTxt.setText(email);
        phoneTxt.setText(phone);
        webTxt.setText(webURL);
        addressTxt.setText(address);
        stateTxt.setText(state);
        countryTxt.setText(country);

        String qrPayload = QrShare.payload(QrShare.CARD, String.valueOf(card_id));
        // The listener is replaced on each setData call, so sharing always uses the latest card
        // id; the button stays hidden until the first successful response.
        shareForIos.setOnClickListener(v -> QrShare.shareLink(this, qrPayload));
        shareForIos.setVisibility(View.VISIBLE);

        // Falls back to the bundled logo drawable when the QR image for this card id can't be
        // loaded.
        Glide.with(this)
                .load(URLs.BUSINESS_IMG_URL + card_id + ".png")
                .error(R.drawable.logo)
                .into(cardQR);
    }

    private void setMobileDataEnabled() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The result is never handled, because onActivityResult acts only on PICK_IMAGE_REQUEST;
        // the user has to tap update again after returning.
        startActivityForResult(intent, 9003);
    }
}
