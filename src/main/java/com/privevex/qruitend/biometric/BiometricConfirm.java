/*
 * Builds a BiometricPrompt bound to the given activity, configures it with the same authenticator
 * set that BiometricAuthRepository probes, and starts it at once. A failed match only shows a
 * toast and leaves the prompt open for another try. An error or a cancellation runs onCancel,
 * toasting first unless the user dismissed it.
 */
package com.privevex.qruitend.biometric;

import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.privevex.qruitend.R;

/**
 * Shows a biometric prompt that confirms a settings change: onSuccess runs
 * after a successful authentication, onCancel after an error or cancellation.
 */
public final class BiometricConfirm {

    /**
     * Holds only a static helper, so no instance is ever made.
     */
    private BiometricConfirm() { }

    /**
     * Neither runnable is checked for null, and both run on the main thread.
     */
    public static void show(FragmentActivity activity, String title, Runnable onSuccess, Runnable onCancel) {
        // The main executor delivers every callback on the UI thread, so the toasts and the two
        // runnables may touch views.
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onSuccess.run();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Cancellations stay silent; any other error is
                        // surfaced as a short toast. Either way onCancel runs.
                        if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                && errorCode != BiometricPrompt.ERROR_USER_CANCELED
                                && errorCode != BiometricPrompt.ERROR_CANCELED) {
                            // Errors such as a lockout show the system's own text, for example the
                            // message for ERROR_LOCKOUT.
                            Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
                        }
                        onCancel.run();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A biometric that does not match only toasts; the prompt stays up and
                        // neither runnable runs.
                        Toast.makeText(activity, R.string.biometric_auth_failed_retry, Toast.LENGTH_SHORT).show();
                    }
                });

        // BIOMETRIC_WEAK without DEVICE_CREDENTIAL makes build() require negative button text;
        // tapping that button arrives as ERROR_NEGATIVE_BUTTON, which runs onCancel silently.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(activity.getString(R.string.biometric_setting_confirm_subtitle))
                .setAllowedAuthenticators(BiometricAuthRepository.ALLOWED_AUTHENTICATORS)
                .setNegativeButtonText(activity.getString(R.string.biometric_cancel))
                .build();

        // Availability is not probed here, so a device with nothing enrolled ends in
        // onAuthenticationError, which toasts and runs onCancel.
        prompt.authenticate(promptInfo);
    }
}
