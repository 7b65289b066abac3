/*
 * Signs a user in with email and password or with a Google ID token, stores the returned user and
 * a biometric flag through SharedPrefManager, and opens Dashboard. Both paths post a JSON payload
 * carrying the device's ANDROID_ID and brand and model. Both replies go through saveUser, and
 * Dashboard opens only when it returns true. Google sign-in goes from signInWithGoogle to
 * CredentialManager, then handleSignIn unpacks the credential and onGoogleLoggedIn posts it to the
 * register endpoint. A back press closes the screen only when it comes within two seconds of the
 * previous one.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the login button, the sign-up row and the forgot-password link,
 * and onClick tells them apart by view id.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LOGIN";

    /** The web client ID the Google sign-in request is issued for. */
    static final String WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Read once in onCreate and sent with every email and Google payload.
     */
    private String deviceId;
    private String deviceModel;
    /**
     * Copied from the text fields on each submitLogin, before validation.
     */
    private String email, password;
    private TextInputEditText emailTxt, passwordTxt;
    private TextInputLayout emailLayout, passwordLayout;

    private TextView forgot_password;
    private LinearLayout sign_up_for_account;

    private View parent_view;
    /**
     * Holds the no-connection snackbar while it is shown and null otherwise, so submitLogin never
     * stacks a second one.
     */
    private Snackbar snackbar = null;
    /**
     * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
     * press always show it.
     */
    private long exitTime = 0;

    /**
     * Its isShowing state doubles as the in-flight flag, and submitLogin returns early while it is
     * visible.
     */
    ProgressDialog progressDialog;

    private CredentialManager credentialManager;
    private Button googleSignInButton, loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // A stored session finishes this screen and opens Dashboard, but onCreate keeps running,
        // because nothing returns here.
        if (SharedPrefManager.getInstance(this).isLoggedIn()) {
            finish();
            startActivity(new Intent(this, Dashboard.class));
        }

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Build.BRAND and Build.MODEL joined by one space.
        deviceModel = Build.BRAND + " " + Build.MODEL;
        Log.d("DeviceID", "onCreate: " + deviceId);
        Log.d("DeviceID", "deviceModel: " + deviceModel);

        parent_view = findViewById(android.R.id.content);
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.home_bg)
        );

        initComponent();

    }


    private void initComponent() {
        emailTxt = findViewById(R.id.emailTxt);
        passwordTxt = findViewById(R.id.loginPassword);
        emailLayout = findViewById(R.id.emailLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        FormErrors.clearOnEdit(emailLayout);
        FormErrors.clearOnEdit(passwordLayout);

        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);

        forgot_password = findViewById(R.id.forgot_password);
        forgot_password.setOnClickListener(this);

        sign_up_for_account = findViewById(R.id.sign_up_for_account);
        sign_up_for_account.setOnClickListener(this);

        // Shown only by submitLogin, but dismissed by the reply handlers of both the email and
        // Google requests.
        progressDialog = new ProgressDialog(this);

        credentialManager = CredentialManager.create(this);
        googleSignInButton = findViewById(R.id.googleSignInButton);
        googleSignInButton.setOnClickListener(view -> signInWithGoogle());

        // Done on the keyboard submits like the login button; other actions return false so their
        // default handling goes on.
        passwordTxt.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLogin();
                return true;
            }
            return false;
        });

    }

    private void signInWithGoogle() {
        // Asks only for Sign in with Google, for the WEB_CLIENT_ID client.
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                        .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        // The callback runs on the main thread's executor, where runOnUiThread runs the UI work at
        // once.
        credentialManager.getCredentialAsync(
                this,
                request,
                null,
                ContextCompat.getMainExecutor(this),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        runOnUiThread(() -> handleSignIn(result));
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            Log.w(TAG, "Google sign-in failed: " + e.getMessage());
                            Toast.makeText(Login.this, "Google Sign-In failed", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
        );

    }

    private void handleSignIn(GetCredentialResponse result) {

        Credential credential = result.getCredential();

        // Only a CustomCredential of the Google ID token type is unpacked, and any other type ends
        // in the same failure toast as an error.
        if (credential instanceof CustomCredential &&
                credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {

            GoogleIdTokenCredential googleCredential =
                    GoogleIdTokenCredential.createFrom(credential.getData());

            // For a Google ID token credential, getId holds the account's email address.
            String email = googleCredential.getId();
            String name = googleCredential.getDisplayName();
            // A missing profile picture is sent as an empty string rather than null.
            String photo = googleCredential.getProfilePictureUri() != null
                    ? googleCredential.getProfilePictureUri().toString() : "";
            String idToken = googleCredential.getIdToken();

            // Send user info to server
            onGoogleLoggedIn(email, name, photo, idToken);

        } else {
            Log.w(TAG, "Unexpected credential type: " + credential.getType());
            Toast.makeText(Login.this, "Google Sign-In failed", Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.loginBtn) {
            submitLogin();
        } else if (view.getId() == R.id.sign_up_for_account) {
            startActivity(new Intent(this, Register.class));
        } else if (view.getId() == R.id.forgot_password) {
            startActivity(new Intent(this, ForgotPassword.class));
        }

    }

    /** Sends the Google account and its ID token to the API and signs the user in. */
    private void onGoogleLoggedIn(String email, String name, String photo,String idToken) {
        Map<String, String> payload = new HashMap<>();
        payload.put("email", email);
        payload.put("photo", photo);
        payload.put("name", name);
        // The ID token travels under the key "email_id", and the register endpoint's reply is read
        // the same way as a login reply.
        payload.put("email_id", idToken);
        payload.put("deviceId", deviceId);
        payload.put("deviceModel", deviceModel);

        Api.call(this, ApiClient.laravel().register(new JSONObject(payload)),
                reply -> {
                    Log.d("LOGIN", "onResponse>>>" + reply.toString());
                    // Dismissed before saveUser, so the dialog closes whether or not the reply
                    // holds a usable user.
                    progressDialog.dismiss();

                    if (saveUser(reply, "google")) {
                        goToHome();
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
        );
    }

    public void submitLogin() {
        // Ignores taps and Done presses while a login request is in flight.
        if (progressDialog.isShowing()) {
            return;
        }

        email = emailTxt.getText().toString();
        password = passwordTxt.getText().toString();

        // Clears errors left by a previous attempt before validating again.
        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);

        // The checks stop at the first failure, so at most one field shows an error; a password of
        // 5 characters is rejected locally and no request is sent.
        if (!Register.isValidEmail(email)) {
            emailTxt.requestFocus();
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Enter valid Email!");
        } else if (password.length() < 6) {
            passwordTxt.requestFocus();
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError("Enter valid Password!");
        } else {
            if (CheckInternet.isNetworkStatusAvialable(this)) {
                // Once the network is back, a leftover no-connection snackbar is removed before
                // sending.
                if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                progressDialog.setMessage("Please Wait");
                progressDialog.show();

                Map<String, String> payload = new HashMap<>();
                payload.put("email", email);
                payload.put("password", password);
                payload.put("deviceId", deviceId);
                payload.put("deviceModel", deviceModel);

                Api.call(this, ApiClient.laravel().login(new JSONObject(payload)),
                        reply -> {
                            Log.d("LOGIN", "onResponse>>" + reply.toString());
                            progressDialog.dismiss();

                            // The server's message is toasted only after a session is stored;
                            // goToHome has already started Dashboard and finished this screen, and
                            // the application context keeps the toast alive.
                            if (saveUser(reply, "normal")) {
                                goToHome();
                                Toast.makeText(getApplicationContext(), reply.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        },
                        error -> {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                );
            } else if (snackbar == null) {
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE).setAction("Activate", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action opens wireless settings and clears the field, so the next
                        // failed check can show a fresh snackbar.
                        setMobileDataEnabled();

                        snackbar.dismiss();
                        snackbar = null;
                    }
                });
                snackbar.show();
            }
        }
    }

    /**
     * Saves the user returned by the login/google endpoints, found under "data".
     * Returns whether the session was stored.
     */
    private boolean saveUser(JSONObject reply, String loginVia) {
        try {
            // getJSONObject, getInt and getString throw when "data" or any of these fields is
            // missing, so one absent field rejects the whole login; only role has a default.
            JSONObject userData = reply.getJSONObject("data");
            User user = new User(
                    userData.getInt("id"), userData.getString("name"), userData.getString("email"),
                    userData.getString("phone"), userData.getString("photo"), userData.getString("gm_id"),
                    userData.getString("state"), userData.getString("country"), loginVia,
                    // The role may be absent; default to 0 then.
                    userData.optInt("role", 0)
            );
            // The session is stored before the biometric flag, and nothing at all is stored when
            // parsing fails.
            SharedPrefManager.getInstance(getApplicationContext()).userLogin(user);
            storeBiometricFlag(reply, userData);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Login reply is missing user fields: " + reply, e);
            // The same toast covers any missing field, and the full reply goes only to the log.
            Toast.makeText(getApplicationContext(), R.string.api_error_bad_response, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void setMobileDataEnabled() {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Reads the "biometric_enabled" flag from the login JSON, on the root object or else inside
     * the "data" user object, and stores it. Stored as -1 when it wasn't present in the response.
     */
    private void storeBiometricFlag(JSONObject reply, JSONObject userData) {
        int biometricEnabled = -1; // absent
        // The root value wins over the one in "data". If the reply lacks the key and data holds 1,
        // the stored flag is 1. If neither has it, the flag is -1. A non-numeric value gives 0
        // through optInt's fallback.
        if (reply != null && reply.has("biometric_enabled") && !reply.isNull("biometric_enabled")) {
            biometricEnabled = reply.optInt("biometric_enabled", 0);
        } else if (userData != null && userData.has("biometric_enabled") && !userData.isNull("biometric_enabled")) {
            biometricEnabled = userData.optInt("biometric_enabled", 0);
        }
        Log.d(TAG, "biometric_enabled = " + biometricEnabled + " | response = " + reply);
        SharedPrefManager.getInstance(getApplicationContext()).setBiometricEnabled(biometricEnabled);
    }

    public void goToHome() {
        Log.i("test123", "goto home: in Login");
        // Dashboard starts before Login finishes, so Back from Dashboard does not return here.
        startActivity(new Intent(Login.this, Dashboard.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves at once and always goes through the two-press check.
        doExitApp();
    }

    public void doExitApp() {
        // A press more than 2000 ms after the last toast shows it again and restarts the window. A
        // press 1500 ms later finishes the activity.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "Press again to exit app", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

}
