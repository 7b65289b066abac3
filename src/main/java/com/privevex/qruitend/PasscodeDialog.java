package com.privevex.qruitend;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A 4-digit pass-code dialog. One reusable input plus a method to surface a
 * server error on the field.
 */
public final class PasscodeDialog {

    /** Called when the user taps the positive button with a 4-digit code in hand. */
    public interface Listener {
        void onCode(String code, PasscodeDialog dialog);
    }

    private final AlertDialog dialog;
    private final TextInputLayout inputLayout;
    private final TextInputEditText field;
    /**
     * Set when the flow ends through dismiss() or the neutral button, so onDismiss runs only when
     * the user abandons the dialog.
     */
    private boolean finished = false;

    private PasscodeDialog(Context context, String title, String message, String positiveText,
                           Listener listener, Runnable onDismiss,
                           String neutralText, Runnable onNeutral) {
        MaterialAlertDialogBuilder builder = Dialogs.builder(context);
        View view = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.dialog_passcode, null, false);
        inputLayout = view.findViewById(R.id.passcodeLayout);
        field = view.findViewById(R.id.passcodeField);

        if (message != null) {
            TextView messageView = view.findViewById(R.id.passcodeMessage);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        // Buttons get null listeners here. AlertDialog closes itself after any click on a listener
        // set this way. Real click handlers are set on the buttons in the show listener so a wrong
        // code can keep the dialog open.
        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(positiveText, null)
                .setNegativeButton("Cancel", null);

        // An optional third action goes on the NEUTRAL button.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, null);
        }

        dialog = builder.create();
        // Runs for every dismissal — including tapping outside or Cancel — unless
        // dismiss() or the neutral button already finished the flow.
        dialog.setOnDismissListener(d -> {
            if (!finished && onDismiss != null) onDismiss.run();
        });

        // getButton returns the buttons only once the dialog is shown, so they are wired here
        // rather than in the builder.
        dialog.setOnShowListener(d -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Start disabled: the code is not complete yet.
            positive.setEnabled(false);
            positive.setOnClickListener(v -> submit(listener));

            if (neutralText != null) {
                Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutral.setOnClickListener(v -> {
                    // Set before dismiss() so the dismiss listener sees it and skips onDismiss;
                    // onNeutral runs after the dialog is gone.
                    finished = true;
                    dialog.dismiss();
                    if (onNeutral != null) onNeutral.run();
                });
            }

            field.requestFocus();
        });

        // The positive button is enabled only while a full code is entered.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Any edit clears a server error shown under the field.
                inputLayout.setError(null);
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Null before the dialog is shown, since the watcher can fire while the dialog is
                // still being built.
                if (positive != null) positive.setEnabled(s.length() == LENGTH);
            }
        });

        // The keyboard's "done" key submits a full code.
        field.setOnEditorActionListener((v, actionId, event) -> {
            // "Done" on a partial code is not consumed, so the keyboard handles it as usual.
            if (actionId == EditorInfo.IME_ACTION_DONE && field.length() == LENGTH) {
                submit(listener);
                return true;
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            // Opens the keyboard together with the dialog.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /** Shows the dialog and returns a handle so the caller can re-show an error. */
    public static PasscodeDialog show(Context context, String title, String message,
                                      String positiveText, Listener listener, Runnable onDismiss) {
        return show(context, title, message, positiveText, listener, onDismiss, null, null);
    }

    /**
     * Shows the dialog with an extra third action. The dialog closes before
     * {@code onNeutral} runs, so the flow underneath is never left dangling.
     */
    public static PasscodeDialog show(Context context, String title, String message,
                                      String positiveText, Listener listener, Runnable onDismiss,
                                      String neutralText, Runnable onNeutral) {
        PasscodeDialog pd = new PasscodeDialog(context, title, message, positiveText,
                listener, onDismiss, neutralText, onNeutral);
        pd.dialog.show();
        return pd;
    }

    private void submit(Listener listener) {
        // getText() can return null; it is treated as an empty code.
        String code = field.getText() == null ? "" : field.getText().toString();
        // Checked again here so neither path ever hands the listener a partial code.
        if (code.length() != LENGTH) return;
        // Busy before the listener runs, so a second tap cannot submit twice. The listener must
        // later call showError or dismiss, or the dialog stays greyed.
        setBusy(true);
        listener.onCode(code, this);
    }

    /** Greys / restores the action buttons while a request is in flight. */
    public void setBusy(boolean busy) {
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Leaving busy re-enables the button only if a full code is still in the field.
        if (positive != null) positive.setEnabled(!busy && field.length() == LENGTH);
        field.setEnabled(!busy);
    }

    /** Clears the field and shows a server error directly under it. */
    public void showError(String errorMessage) {
        setBusy(false);
        // Clearing the field fires the watcher, which clears the error and disables the button. So
        // setError must come after setText, or the message would be wiped at once.
        field.setText("");
        inputLayout.setError(errorMessage);
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) field.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    public void dismiss() {
        // Marks the flow complete before closing so onDismiss is not run.
        finished = true;
        dialog.dismiss();
    }

    /** Number of digits in a pass code. */
    public static final int LENGTH = 4;
}
