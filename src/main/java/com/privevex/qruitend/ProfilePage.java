/*
 * Profile screen for the logged-in user. It shows the cached user's details and photo, uploads a
 * newly picked photo, and manages two scan-lock settings: biometric confirmation and a scan
 * passcode. The details are rebuilt from SharedPrefManager in each onResume, so edits made on
 * other screens appear on return. The two switches are redrawn from stored state by
 * refreshBiometricRow and refreshPasscodeRow, which the prompts, dialogs and server callbacks call
 * back into, so a toggle the user abandons returns to its saved position. A picked image is
 * previewed, downsized, compressed to JPEG and uploaded, and then the server's copy is reloaded.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.privevex.qruitend.biometric.BiometricAuthRepository;
import com.privevex.qruitend.biometric.BiometricConfirm;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONObject;

public class ProfilePage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the image chooser's result.
     */
    private static final int PICK_IMAGE_REQUEST = 1;

    ImageView imageView;
    TextView textView;
    ProgressDialog progressDialog;
    private int uid;

    private final BiometricAuthRepository biometricRepository = new BiometricAuthRepository();
    private SwitchMaterial biometricSwitch;
    private TextView biometricStatus;
    private SwitchMaterial passcodeSwitch;
    private TextView passcodeStatus;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. Whatever the settings screen returns, the row is read again, which picks up
     * a newly enrolled biometric.
     */
    private final ActivityResultLauncher<Intent> enrollLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> refreshBiometricRow());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilepage_layout);

        // Without a session the screen redirects to Login. Returning right after finish() skips
        // initComponent, and an activity finished in onCreate goes straight to onDestroy without
        // onResume, so the views that were never looked up are not used.
        if (!SharedPrefManager.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }

        // uid must be set before initComponent, which builds the photo URL from it.
        uid = SharedPrefManager.getInstance(this).getUser().getId();
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuild from the cached user each time we come back from editing it.
        User user = SharedPrefManager.getInstance(this).getUser();
        ((TextView) findViewById(R.id.profileName)).setText(user.getName());
        ((TextView) findViewById(R.id.profileEmail)).setText(user.getEmail());
        ((TextView) findViewById(R.id.idTxt)).setText("ID " + user.getId());
        findViewById(R.id.adminBadge).setVisibility(user.isAdmin() ? View.VISIBLE : View.GONE);

        LinearLayout detailsList = findViewById(R.id.detailsList);
        // Clearing first stops the rows from piling up on every resume.
        detailsList.removeAllViews();
        addDetail(detailsList, R.drawable.ic_field_person, "Name as on IC/Passport", user.getName());
        addDetail(detailsList, R.drawable.ic_login_mail, "Email", user.getEmail());
        addDetail(detailsList, R.drawable.ic_field_phone, "Phone", user.getPhone());
        addDetail(detailsList, R.drawable.ic_public, "Country", user.getCountry());
        addDetail(detailsList, R.drawable.ic_location, "State", user.getState());

        refreshBiometricRow();
        refreshPasscodeRow();
        // Refresh the passcode row again once its status has been re-checked.
        ScanPasscode.refreshStatus(this, this::refreshPasscodeRow);
    }

    /** Mirrors the stored opt-in and the device's biometric capability in the switch row. */
    private void refreshBiometricRow() {
        boolean optedIn = SharedPrefManager.getInstance(this).getBiometricEnabled() == 1;
        int availability = biometricRepository.canAuthenticate(this);

        // The listener is detached while the stored value is applied; otherwise setChecked would
        // fire onBiometricToggled and start a prompt on every refresh.
        biometricSwitch.setOnCheckedChangeListener(null);
        biometricSwitch.setChecked(optedIn);
        biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onBiometricToggled(isChecked));
        // The passcode status depends on the biometric opt-in, so it is redrawn together with this
        // row.
        refreshPasscodeRow();

        if (availability == BiometricManager.BIOMETRIC_SUCCESS) {
            biometricSwitch.setEnabled(true);
            biometricStatus.setText(optedIn ? R.string.biometric_setting_on : R.string.biometric_setting_off);
        } else if (availability == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            // Nothing enrolled yet: enrolling is the only useful action.
            biometricSwitch.setEnabled(true);
            biometricStatus.setText(R.string.biometric_setting_not_enrolled);
        } else {
            // Without usable biometrics the switch stays enabled only while the user is opted in,
            // so it can be turned off but not on.
            biometricSwitch.setEnabled(optedIn);
            biometricStatus.setText(availability == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                    ? R.string.biometric_hw_unavailable
                    : R.string.biometric_unavailable_generic);
        }
    }

    private void onBiometricToggled(boolean enable) {
        // When the device can authenticate, confirm with a biometric prompt before changing the setting.
        int availability = biometricRepository.canAuthenticate(this);

        // On SUCCESS, true is saved only after the prompt passes. The other callback redraws the
        // row, which puts the switch back to the stored off state.
        if (enable) {
            if (availability == BiometricManager.BIOMETRIC_SUCCESS) {
                BiometricConfirm.show(this, getString(R.string.biometric_setting_enable_title),
                        () -> saveBiometric(true), this::refreshBiometricRow);
            } else if (availability == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                // Nothing is enrolled yet, so the switch is reset to its stored value before the
                // settings screen is offered; enrollLauncher redraws the row when the user
                // returns.
                refreshBiometricRow();
                Dialogs.builder(this)
                        .setTitle(R.string.biometric_setting_enable_title)
                        .setMessage(R.string.biometric_setting_enroll_message)
                        .setPositiveButton(R.string.biometric_open_settings, (dialog, which) ->
                                enrollLauncher.launch(biometricRepository.getEnrollmentIntent(this)))
                        .setNegativeButton(R.string.biometric_cancel, null)
                        .show();
            } else {
                // For hardware that is unavailable or missing, the switch is simply reset.
                refreshBiometricRow();
            }
        } else {
            if (availability == BiometricManager.BIOMETRIC_SUCCESS) {
                BiometricConfirm.show(this, getString(R.string.biometric_setting_disable_title),
                        () -> saveBiometric(false), this::refreshBiometricRow);
            } else {
                // When no prompt can be shown, turning off is saved without confirmation, so the
                // opt-in can still be cleared.
                saveBiometric(false);
            }
        }
    }

    private void refreshPasscodeRow() {
        boolean enabled = SharedPrefManager.getInstance(this).isScanPasscodeEnabled();
        // The backup wording appears only when the user has opted in and the device can
        // authenticate right now.
        boolean backupReady = SharedPrefManager.getInstance(this).getBiometricEnabled() == 1
                && biometricRepository.canAuthenticate(this) == BiometricManager.BIOMETRIC_SUCCESS;

        passcodeSwitch.setOnCheckedChangeListener(null);
        passcodeSwitch.setChecked(enabled);
        // Turning on asks for a new passcode with no current one. Turning off requires the current
        // passcode, which the server checks.
        passcodeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                askNewPasscode(null);
            } else {
                askPasscodeToTurnOff();
            }
        });

        // The off state reuses the biometric "off" string; the on state shows the backup variant
        // when backupReady holds.
        passcodeStatus.setText(!enabled
                ? R.string.biometric_setting_off
                : backupReady ? R.string.passcode_setting_backup : R.string.passcode_setting_on);
        findViewById(R.id.changePasscode).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void forgotPasscode() {
        // Whatever the forgot flow returns, the row is redrawn from stored state.
        ScanPasscode.forgot(this, challenge -> refreshPasscodeRow());
    }

    private void askCurrentPasscodeToChange() {
        PasscodeDialog.show(this, getString(R.string.passcode_current_title),
                getString(R.string.passcode_current_message), "Next",
                (value, dialog) -> {
                    // The entry is sent under "passcode", alongside the fields that
                    // ScanPasscode.body supplies. Once the server accepts it, the same value
                    // becomes the current passcode for the change; an error keeps the dialog open
                    // with the message.
                    Map<String, Object> body = ScanPasscode.body(this);
                    body.put("passcode", value);
                    Api.call(this, ApiClient.laravel().verifyScanPasscode(new JSONObject(body)),
                            response -> {
                                dialog.dismiss();
                                askNewPasscode(value);
                            },
                            error -> dialog.showError(error.getMessage()));
                },
                null, getString(R.string.passcode_forgot), this::forgotPasscode);
    }

    private void askNewPasscode(@Nullable String currentPasscode) {
        // Both callbacks redraw the row, so the switch matches the stored flag whichever way the
        // setup ends.
        ScannerLockSetup.setNewPasscode(this, currentPasscode,
                this::refreshPasscodeRow, this::refreshPasscodeRow);
    }

    private void askPasscodeToTurnOff() {
        PasscodeDialog.show(this, getString(R.string.passcode_off_title),
                getString(R.string.passcode_off_message), "Turn off",
                (value, dialog) -> {
                    Map<String, Object> body = ScanPasscode.body(this);
                    // Removal sends the entry under "current", not "passcode". The local flag is
                    // cleared only after the server accepts, and cancelling redraws the row, which
                    // turns the switch back on.
                    body.put("current", value);
                    Api.call(this, ApiClient.laravel().removeScanPasscode(new JSONObject(body)),
                            response -> {
                                dialog.dismiss();
                                SharedPrefManager.getInstance(this).setScanPasscodeEnabled(false);
                                refreshPasscodeRow();
                                Toast.makeText(this, response.optString("message"),
                                        Toast.LENGTH_SHORT).show();
                            },
                            error -> dialog.showError(error.getMessage()));
                },
                this::refreshPasscodeRow, getString(R.string.passcode_forgot), this::forgotPasscode);
    }

    private void saveBiometric(boolean enable) {
        // Both outcomes of saving redraw the row from whatever was stored.
        ScannerLockSetup.saveBiometric(this, enable, this::refreshBiometricRow, this::refreshBiometricRow);
    }

    private void addDetail(LinearLayout container, int iconRes, String label, String value) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_profile_detail, container, false);
        ((ImageView) row.findViewById(R.id.detailIcon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.detailLabel)).setText(label);

        // Null, empty and the literal "null" show "Not set". There is no trim, so whitespace-only
        // values are shown as they are.
        boolean missing = value == null || value.isEmpty() || value.equals("null");
        ((TextView) row.findViewById(R.id.detailValue)).setText(missing ? "Not set" : value);
        container.addView(row);
    }

    private void initComponent() {
        ScreenHeader.bind(this, "Profile", null);
        BottomNav.bind(this, BottomNav.Tab.PROFILE);

        findViewById(R.id.editProfile).setOnClickListener(this);
        findViewById(R.id.updatePassword).setOnClickListener(this);
        findViewById(R.id.walletBtn).setOnClickListener(this);
        findViewById(R.id.privacyPolicy).setOnClickListener(this);

        // One ProgressDialog is reused for every upload; onResourceReady shows it and both upload
        // callbacks dismiss it.
        progressDialog = new ProgressDialog(this);

        biometricSwitch = findViewById(R.id.biometricSwitch);
        biometricStatus = findViewById(R.id.biometricStatus);
        passcodeSwitch = findViewById(R.id.passcodeSwitch);
        passcodeStatus = findViewById(R.id.passcodeStatus);
        findViewById(R.id.changePasscode).setOnClickListener(view -> askCurrentPasscodeToChange());

        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textview);

        // The URL stays the same when the photo changes, so both Glide caches are bypassed.
        Glide.with(this).load(URLs.PROFILE_IMG_URL + uid + ".jpeg")
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.logo)
                .into(imageView);

        findViewById(R.id.buttonUploadImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
    }

    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    @Override
    public void onClick(View v) {
        // The wallet button only shows a placeholder toast.
        if (v.getId() == R.id.walletBtn) {
            Toast.makeText(this, "Available Soon!", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.editProfile) {
            startActivity(new Intent(this, EditProfileActivity.class));
        } else if (v.getId() == R.id.updatePassword) {
            startActivity(new Intent(this, ChangePassword.class));
        } else if (v.getId() == R.id.privacyPolicy) {
            // The privacy text is a string resource parsed as HTML.
            Dialogs.builder(this)
                    .setTitle("Privacy Policy")
                    .setMessage(Html.fromHtml(getString(R.string.privacy)))
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();

            // Shows the picked image at once as a preview, separately from the upload load below.
            Glide.with(this)
                    .load(imageUri)
                    .into(imageView);

            // Loads the image again as a Bitmap fitted inside 1024 x 1024 with its aspect ratio
            // kept, so a 4000 x 3000 photo arrives at about 1024 x 768. Nothing is written to the
            // disk cache.
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .override(1024)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            textView.setText("File Selected");
                            progressDialog.setMessage("Please Wait");
                            progressDialog.show();
                            // The upload starts only once the decoded bitmap is ready; a failed
                            // decode goes to onLoadFailed instead, and nothing is sent.
                            uploadBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            Toast.makeText(getApplicationContext(),
                                    "Couldn't open that image. Try another one.",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // Nothing to do
                        }
                    });
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 50 into an in-memory array, which uploadBitmap sends
     * as the file part.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void uploadBitmap(final Bitmap bitmap) {
        // Sends the JPEG as a part named "image" with the file name uid.jpeg, the same name the
        // photo URL is built from.
        Api.call(this,
                ApiClient.laravel().uploadProfilePhoto(
                        Api.jpegPart("image", uid + ".jpeg", getFileDataFromDrawable(bitmap))),
                response -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            response.optString("message"), Toast.LENGTH_SHORT).show();

                    // After a successful upload the photo is reloaded from the server with both
                    // caches bypassed, so the stored copy replaces the local preview.
                    Glide.with(this)
                            .load(URLs.PROFILE_IMG_URL + uid + ".jpeg")
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.logo)
                            .into(imageView);
                },
                error -> {
                    // The progress dialog is dismissed on both paths, so a failed upload does not
                    // leave it covering the screen.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                });
    }
}
