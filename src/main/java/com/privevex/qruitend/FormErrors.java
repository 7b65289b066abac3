package com.privevex.qruitend;

import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Inline error display and clearing helpers for {@link TextInputLayout} form
 * fields.
 */
public final class FormErrors {

    /** Returns a message for an invalid value, or {@code null} when it is acceptable. */
    public interface Validator {
        String error(String value);
    }

    private FormErrors() {
    }

    /**
     * Displays {@code message} under the layout, or clears the layout when the
     * message is {@code null}.
     */
    public static void show(TextInputLayout layout, String message) {
        // A null message also turns the error area off, so an empty slot is not kept under the
        // field.
        if (message == null) {
            layout.setError(null);
            layout.setErrorEnabled(false);
        } else {
            layout.setError(message);
        }
    }

    /**
     * Hooks blur validation onto the layout's edit text:
     * <ul>
     *   <li><b>On blur:</b> {@code onBlur} runs when given; otherwise a non-empty
     *       value is checked by the validator, and its message is displayed, or
     *       the error cleared when the value is acceptable.</li>
     *   <li><b>While typing:</b> a displayed error is re-validated, so it clears
     *       as soon as the value passes.</li>
     * </ul>
     * A layout without an edit text is left alone.
     *
     * @param revealOnFocus a view placed just below this input — when passed, it is
     *                      scrolled into view shortly after the field gains focus
     *                      or is tapped, and while the field is typed in
     */
    public static void attach(TextInputLayout layout, Validator validator, View revealOnFocus, Runnable onBlur) {
        EditText field = layout.getEditText();
        if (field == null) {
            return;
        }
        // Scrolls revealOnFocus fully onto the screen.
        Runnable bringIntoView = revealOnFocus == null ? null
                : () -> revealOnFocus.requestRectangleOnScreen(
                        new Rect(0, 0, revealOnFocus.getWidth(), revealOnFocus.getHeight()), false);
        // This replaces any focus listener set earlier on the field, because a view holds only
        // one.
        field.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (bringIntoView != null) {
                    revealOnFocus.postDelayed(bringIntoView, 350);
                }
            } else if (onBlur != null) {
                onBlur.run();
            } else if (validator != null && field.length() > 0) {
                show(layout, validator.error(field.getText().toString()));
            }
        });
        if (bringIntoView != null) {
            // Re-tapping a field that keeps focus fires no focus change, yet the
            // user is still asking to see it.
            field.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    revealOnFocus.postDelayed(bringIntoView, 350);
                }
                // Returning false leaves the touch to the field, so focus and cursor placement
                // still work.
                return false;
            });
        }
        // Watchers are added, not replaced, so attaching twice to one field stacks two of them.
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-validate only while an error is shown, so typing clears it
                // once the value passes and never introduces a new one.
                if (validator != null && layout.getError() != null) {
                    show(layout, validator.error(s.toString()));
                }
                // Keep a typing field in view.
                if (bringIntoView != null && field.hasFocus()) {
                    // Focus is already settled while typing, so no delay is used here.
                    revealOnFocus.post(bringIntoView);
                }
            }
        });
    }

    /**
     * Clears any displayed error as soon as the field's text changes.
     */
    public static void clearOnEdit(TextInputLayout layout) {
        EditText field = layout.getEditText();
        if (field == null) {
            return;
        }
        // Any edit drops the error, even one that leaves the text unchanged, with no validation.
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error area is turned off along with the message, as show(layout, null) does.
                if (layout.getError() != null) {
                    layout.setError(null);
                    layout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
