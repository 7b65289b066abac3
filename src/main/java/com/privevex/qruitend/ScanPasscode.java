/*
 * Handles the scanner passcode on the server side: it reads whether a passcode is set and removes
 * it after the user confirms their identity. Every request starts from body, which names the
 * signed-in user and this device. forgot opens a dialog in which the user either enters the
 * account password or signs in with Google; both paths end in reset. Reset clears the local
 * passcode flag in SharedPrefManager only after the server agrees. Done reports exactly once
 * whether the passcode was removed.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.textfield.TextInputEditText;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ScanPasscode {
    private ScanPasscode() {}
    /**
     * changed is true only when the server accepted the reset.
     */
    public interface Done { void finished(boolean changed); }
    private static final String TAG = "ScanPasscode";

    /**
     * Returns a new mutable map on each call, so callers can add their own fields. The uid is -1
     * when no user is stored.
     */
    public static Map<String, Object> body(Context c) {
        Map<String, Object> b = new HashMap<>();
        b.put("uid", SharedPrefManager.getInstance(c).getUser().getId());
        b.put("deviceId", Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
        return b;
    }

    public static void refreshStatus(AppCompatActivity context, Runnable loaded) {
        // passcode_enabled == 1 turns the local flag on; any other value or a missing key turns it
        // off. loaded runs only on success; a failure is only logged and the flag keeps its old
        // value.
        Api.call(context, ApiClient.laravel().scanPasscodeStatus(new JSONObject(body(context))),
                resp -> { SharedPrefManager.getInstance(context).setScanPasscodeEnabled(resp.optInt("passcode_enabled", 0) == 1); loaded.run(); },
                e -> Log.w(TAG, "Passcode status: " + e.getMessage()));
    }

    public static void forgot(AppCompatActivity context, Done done) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_account_password, null, false);
        TextInputEditText passwordInput = dialogView.findViewById(R.id.passwordField);
        // A one-element array lets the button lambdas change it. It is set before a request
        // starts, so the dismiss listener does not report false while the result is still pending.
        boolean[] responseStarted = {false};
        Dialogs.builder(context)
                .setTitle("Forgot passcode")
                .setMessage("Confirm your account password to remove the passcode. You can then set a new one in Profile.")
                .setView(dialogView)
                .setPositiveButton("Remove passcode", (d, w) -> {
                    String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
                    // An empty password sends nothing; responseStarted stays false, so a later
                    // dismiss reports false.
                    if (password.isEmpty()) { Toast.makeText(context, "Enter your account password.", Toast.LENGTH_SHORT).show(); return; }
                    responseStarted[0] = true;
                    reset(context, "password", password, done);
                })
                .setNeutralButton("Use Google", (d, w) -> { responseStarted[0] = true; confirmWithGoogle(context, done); })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> { if (!responseStarted[0]) done.finished(false); })
                .show();
    }

    private static void confirmWithGoogle(AppCompatActivity context, Done done) {
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetSignInWithGoogleOption.Builder("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com").build())
                .build();
        // Results arrive on the main executor; runOnUiThread below keeps the dialog and toast work
        // on the UI thread in either case.
        CredentialManager.create(context).getCredentialAsync(context, request, null, ContextCompat.getMainExecutor(context),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    public void onResult(GetCredentialResponse response) {
                        context.runOnUiThread(() -> {
                            // Only a custom credential of the Google ID token type is accepted;
                            // anything else ends with false.
                            if (!(response.getCredential() instanceof CustomCredential)
                                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(response.getCredential().getType())) {
                                Toast.makeText(context, "Google Sign-In failed", Toast.LENGTH_SHORT).show(); done.finished(false); return;
                            }
                            // The id read from the Google token credential is sent as
                            // "google_email" for the server to check.
                            reset(context, "google_email", GoogleIdTokenCredential.createFrom(response.getCredential().getData()).getId(), done);
                        });
                    }
                    // Errors from the credential request, including the user cancelling, are
                    // logged and end with false.
                    public void onError(GetCredentialException e) { Log.w(TAG, "Google sign-in failed: " + e.getMessage());
                        context.runOnUiThread(() -> { Toast.makeText(context, "Google Sign-In failed", Toast.LENGTH_SHORT).show(); done.finished(false); }); }
                });
    }

    /**
     * confirmKey is "password" or "google_email". On success the local flag is cleared and the
     * server's message shown; on failure the error message is shown and the flag is left as it
     * was.
     */
    private static void reset(AppCompatActivity context, String confirmKey, String confirmValue, Done done) {
        Map<String, Object> body = body(context); body.put(confirmKey, confirmValue);
        Api.call(context, ApiClient.laravel().resetScanPasscode(new JSONObject(body)), r -> {
            SharedPrefManager.getInstance(context).setScanPasscodeEnabled(false);
            Toast.makeText(context, r.optString("message"), Toast.LENGTH_LONG).show(); done.finished(true);
        }, e -> { Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show(); done.finished(false); });
    }
}
