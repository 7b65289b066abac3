package com.privevex.qruitend.biometric;

import android.content.Context;
import android.content.Intent;

import androidx.biometric.BiometricManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.privevex.qruitend.R;

public class BiometricAuthViewModel extends ViewModel {

    private final BiometricAuthRepository repository = new BiometricAuthRepository();

    private final MutableLiveData<BiometricAuthState> state = new MutableLiveData<>();
    public LiveData<BiometricAuthState> getState() { return state; }

    /**
     * Kept in the ViewModel, so a configuration change does not repeat the first check.
     */
    private boolean initialCheckStarted = false;

    /**
     * Runs the first availability check, only once per ViewModel.
     */
    public void ensureInitialCheck(Context context) {
        if (initialCheckStarted) return;
        initialCheckStarted = true;
        // The first check uses the plain not-enrolled message. The "still not enrolled" one is for
        // returns from enrollment.
        checkAvailability(context, /* showNotEnrolledWarning = */ false);
    }

    /**
     * Probes canAuthenticate, mapping every non-actionable error code to a
     * user-facing message. READY_FOR_PROMPT doesn't itself show biometric UI
     * — it tells the View it's safe to launch a BiometricPrompt now.
     *
     * @param showNotEnrolledWarning true picks the "still not enrolled"
     *     message, for a re-check after the user was sent to enrollment.
     */
    public void checkAvailability(Context context, boolean showNotEnrolledWarning) {
        // setValue requires the main thread, so this must be called from there. Each call posts a
        // new state object, whose status is delivered once even when it repeats the last one.
        switch (repository.canAuthenticate(context)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                // No message, since the View only has to launch the prompt.
                state.setValue(new BiometricAuthState(BiometricAuthState.Status.READY_FOR_PROMPT, null));
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                String message = context.getString(showNotEnrolledWarning
                        ? R.string.biometric_still_not_enrolled
                        : R.string.biometric_not_enrolled);
                state.setValue(new BiometricAuthState(BiometricAuthState.Status.NOT_ENROLLED, message));
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                state.setValue(new BiometricAuthState(BiometricAuthState.Status.NOT_SUPPORTED,
                        context.getString(R.string.biometric_no_hardware)));
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                state.setValue(new BiometricAuthState(BiometricAuthState.Status.NOT_SUPPORTED,
                        context.getString(R.string.biometric_hw_unavailable)));
                break;
            // Every other result code, such as a pending security update or an unknown status,
            // counts as unsupported with a generic message.
            default:
                state.setValue(new BiometricAuthState(BiometricAuthState.Status.NOT_SUPPORTED,
                        context.getString(R.string.biometric_unavailable_generic)));
                break;
        }
    }

    /** System settings intent for enrolling a biometric. */
    public Intent getEnrollmentIntent(Context context) {
        return repository.getEnrollmentIntent(context);
    }

    /** Pushes a single prompt result into the state. */
    public void onPromptResult(BiometricAuthState.Status status, String message) {
        // A new state object, so the View consumes this result even if the same status was posted
        // before. Must be called on the main thread.
        state.setValue(new BiometricAuthState(status, message));
    }
}
