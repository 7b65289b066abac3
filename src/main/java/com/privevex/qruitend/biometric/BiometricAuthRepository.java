package com.privevex.qruitend.biometric;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;

/**
 * Probes the device's biometric availability through BiometricManager.
 */
public class BiometricAuthRepository {

    /**
     * BIOMETRIC_WEAK, which also admits strong biometrics.
     */
    public static final int ALLOWED_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    /**
     * Returns a BiometricManager result code; BiometricAuthViewModel maps each code to a status.
     */
    public int canAuthenticate(Context context) {
        return BiometricManager.from(context).canAuthenticate(ALLOWED_AUTHENTICATORS);
    }

    /**
     * Intent that opens the system's own biometric enrollment flow where the
     * SDK version supports it, the fingerprint enrollment on older versions,
     * and the security settings before that.
     */
    public Intent getEnrollmentIntent(Context context) {
        // On R and later the enrollment screen receives the same authenticator set the prompt asks
        // for, so enrolling there satisfies the later availability check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, ALLOWED_AUTHENTICATORS);
            return intent;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
        }
        return new Intent(Settings.ACTION_SECURITY_SETTINGS);
    }
}
