package com.privevex.qruitend.biometric;

/**
 * UI state of the biometric availability check and prompt.
 */
public final class BiometricAuthState {

    public enum Status { NOT_SUPPORTED, NOT_ENROLLED, READY_FOR_PROMPT, SUCCESS, FAILED, CANCELLED, ERROR }

    private final Status status;
    private final String message;

    public BiometricAuthState(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /** Single-delivery guard: the status is handed out only once. */
    private boolean handled = false;

    /**
     * Returns null on every call after the first, so a state LiveData replays to a new observer is
     * not acted on twice. peekStatus reads it without consuming.
     */
    public Status getStatusIfNotHandled() {
        if (handled) return null;
        handled = true;
        return status;
    }

    public Status peekStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
