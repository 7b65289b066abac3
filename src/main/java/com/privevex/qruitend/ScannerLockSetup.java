/*
 * Decides whether the scanner screen may open and, if no lock is set, walks the user through
 * setting one first. require checks the local flags in SharedPrefManager. If neither is set, it
 * offers fingerprint (only where the device supports it) or a passcode. Each choice saves to the
 * server first and updates the local flag only on success, then runs the waiting action.
 * setNewPasscode asks for the passcode twice in two PasscodeDialog steps before sending it.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.privevex.qruitend.biometric.BiometricAuthRepository;
import com.privevex.qruitend.biometric.BiometricConfirm;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Scanner-screen unlock policy: fingerprint or passcode. */
public final class ScannerLockSetup {

    private ScannerLockSetup() {}

    /**
     * Only the local flags are read. A stored biometric value of exactly 1 counts;
     * BIOMETRIC_ABSENT (-1) and 0 do not.
     */
    public static boolean hasLock(AppCompatActivity context) {
        SharedPrefManager auth = SharedPrefManager.getInstance(context);
        return auth.getBiometricEnabled() == 1 || auth.isScanPasscodeEnabled();
    }

    /** Runs the action if a lock is set, otherwise offers to set one up first. */
    public static void require(AppCompatActivity context, Runnable onLockReady) {
        // If a lock is already set, the action runs at once with no dialog.
        if (hasLock(context)) {
            onLockReady.run();
            return;
        }

        // The fingerprint choice is offered only when canAuthenticate returns BIOMETRIC_SUCCESS;
        // otherwise only the passcode is offered.
        boolean biometricAvailable = new BiometricAuthRepository().canAuthenticate(context)
                == BiometricManager.BIOMETRIC_SUCCESS;
        // null current means a first passcode, with no current value sent. null onError means
        // nothing runs if the dialogs are abandoned.
        Runnable createPasscode = () -> setNewPasscode(context, null, onLockReady, null);
        if (biometricAvailable) {
            // Fingerprint path: after the biometric prompt succeeds, the setting is saved and the
            // action runs only after the server accepts it. A failed prompt does nothing, and
            // "later" closes without running the action.
            Dialogs.builder(context)
                    .setTitle(R.string.scanner_lock_title)
                    .setMessage(R.string.scanner_lock_message)
                    .setPositiveButton(R.string.scanner_lock_fingerprint, (d, w) -> BiometricConfirm.show(context,
                            context.getString(R.string.biometric_setting_enable_title),
                            () -> saveBiometric(context, true, onLockReady, null),
                            () -> {}))
                    .setNegativeButton(R.string.scanner_lock_passcode, (d, w) -> createPasscode.run())
                    .setNeutralButton(R.string.scanner_lock_later, null)
                    .show();
        } else {
            Dialogs.builder(context)
                    .setTitle(R.string.scanner_lock_title)
                    .setMessage(R.string.scanner_lock_message_passcode)
                    .setPositiveButton(R.string.scanner_lock_passcode, (d, w) -> createPasscode.run())
                    .setNegativeButton(R.string.scanner_lock_later, null)
                    .show();
        }
    }

    /** Saves the biometric setting on the server, then locally. */
    public static void saveBiometric(AppCompatActivity context, boolean enabled,
            Runnable onSaved, Runnable onError) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please Wait");
        dialog.setCancelable(false);
        dialog.show();

        // These are the same fields as ScanPasscode.body, plus "enabled" sent as 1 or 0.
        Map<String, Object> body = new HashMap<>();
        body.put("uid", SharedPrefManager.getInstance(context).getUser().getId());
        body.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        body.put("enabled", enabled ? 1 : 0);

        Api.call(context, ApiClient.laravel().updateBiometric(new JSONObject(body)),
                response -> {
                    dialog.dismiss();
                    // The local flag changes only after the server succeeds, so a failed save
                    // leaves hasLock's result as it was.
                    SharedPrefManager.getInstance(context.getApplicationContext())
                            .setBiometricEnabled(enabled ? 1 : 0);
                    Toast.makeText(context.getApplicationContext(), response.optString("message"),
                            Toast.LENGTH_SHORT).show();
                    if (onSaved != null) onSaved.run();
                },
                error -> {
                    dialog.dismiss();
                    Toast.makeText(context.getApplicationContext(), error.getMessage(),
                            Toast.LENGTH_LONG).show();
                    if (onError != null) onError.run();
                });
    }

    /** Asks for a new passcode twice and saves it; the current one is sent when given. */
    public static void setNewPasscode(AppCompatActivity context, String current,
            Runnable onChanged, Runnable onError) {
        // The first dialog is dismissed before the confirm dialog opens. onError goes to
        // PasscodeDialog for both steps and is not called on a server failure.
        PasscodeDialog.show(context,
                context.getString(R.string.passcode_new_title),
                context.getString(R.string.passcode_new_message),
                "Next",
                (first, firstDialog) -> {
                    firstDialog.dismiss();
                    PasscodeDialog.show(context,
                            context.getString(R.string.passcode_confirm_title),
                            context.getString(R.string.passcode_confirm_message),
                            "Save",
                            (second, confirmDialog) -> {
                                // Example: first "1234", second "1243": the mismatch error is
                                // shown, nothing is sent, and the confirm dialog stays open so the
                                // user can retry.
                                if (!second.equals(first)) {
                                    confirmDialog.showError(context.getString(R.string.passcode_mismatch));
                                    return;
                                }
                                Map<String, Object> body = ScanPasscode.body(context);
                                body.put("passcode", first);
                                // The current passcode is sent only when given; require always
                                // passes null.
                                if (current != null) body.put("current", current);
                                Api.call(context, ApiClient.laravel().setScanPasscode(new JSONObject(body)),
                                        response -> {
                                            // Only on success is the dialog closed and the local
                                            // flag set. On failure the server's message is shown
                                            // inside the dialog, which stays open, and onChanged
                                            // does not run.
                                            confirmDialog.dismiss();
                                            SharedPrefManager.getInstance(context).setScanPasscodeEnabled(true);
                                            Toast.makeText(context, response.optString("message"),
                                                    Toast.LENGTH_SHORT).show();
                                            if (onChanged != null) onChanged.run();
                                        },
                                        error -> confirmDialog.showError(error.getMessage()));
                            },
                            onError);
                },
                onError);
    }
}
