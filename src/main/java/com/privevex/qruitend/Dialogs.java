package com.privevex.qruitend;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Builds themed Material dialogs from one place.
 *
 * <p>The created dialog drops the message panel's minimum height, and when its button
 * bar stacks vertically the buttons are laid out full-width with a small gap between
 * them.</p>
 */
public final class Dialogs {

    private Dialogs() {
    }

    /** A Material dialog builder sized to its contents. Set a title, message and buttons
     *  on it; there is no custom view. */
    public static MaterialAlertDialogBuilder builder(Context context) {
        // Wrap the context in the form theme overlay and build with the dialog overlay.
        Context themed = new ContextThemeWrapper(context, R.style.ThemeOverlay_QRuiTend_Form);

        // Subclassed so every create() applies the panel and button tweaks. Callers keep the plain
        // builder API.
        return new MaterialAlertDialogBuilder(themed, R.style.ThemeOverlay_QRuiTend_Dialog) {
            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();

                // Inflate the dialog layout so its views are reachable, then:
                //  - collapse the minimum height of the message panel, and
                //  - fit the buttons when the bar is stacked.
                dialog.create();

                // The id is AppCompat's. If the panel is absent, only the button fitting applies.
                View panel = dialog.findViewById(androidx.appcompat.R.id.contentPanel);
                if (panel != null) {
                    panel.setMinimumHeight(0);
                }
                fitStackedButtons(dialog);
                return dialog;
            }
        };
    }

    /** When the button bar stacks vertically, stretch each visible button to full width
     *  and space them 8dp apart; side by side, buttons wrap their content. */
    private static void fitStackedButtons(AlertDialog dialog) {
        // The positive button is used to find the bar. With no positive button, or a bar that is
        // not a LinearLayout, nothing is adjusted.
        Button probe = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (probe == null || !(probe.getParent() instanceof LinearLayout)) {
            return;
        }

        final LinearLayout bar = (LinearLayout) probe.getParent();
        // Converts 8dp to pixels: density 2.0 gives 16 px, density 2.75 gives 22 px.
        final int gap = Math.round(8 * bar.getResources().getDisplayMetrics().density);

        // Re-applied on every layout pass. Reshape only on an actual change, or this
        // loops on its own layout passes.
        bar.addOnLayoutChangeListener((v, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) -> {
            boolean stacked = bar.getOrientation() == LinearLayout.VERTICAL;
            boolean changed = false;
            boolean first = true;

            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                // Hidden buttons and non-button children (such as spacers) are skipped, so the gap
                // counts only visible buttons.
                if (!(child instanceof Button) || child.getVisibility() != View.VISIBLE) {
                    continue;
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();

                // A stacked row fills the window; a side-by-side row keeps its own sizes.
                int width = stacked ? LinearLayout.LayoutParams.MATCH_PARENT
                        : LinearLayout.LayoutParams.WRAP_CONTENT;
                // Only buttons after the first visible one get the gap, so a stacked bar has no
                // space above its top button.
                int margin = (stacked && !first) ? gap : 0;

                if (lp.width != width || lp.topMargin != margin) {
                    lp.width = width;
                    lp.topMargin = margin;
                    child.setLayoutParams(lp);
                    changed = true;
                }
                first = false;
            }

            if (changed) {
                // Request a new layout after the current pass finishes.
                bar.post(bar::requestLayout);
            }
        });
    }

    /** Inflate {@code R.layout.dialog_text_field} with {@code hint} set on it, so call
     *  sites pass the hint rather than re-implementing the inflate. */
    public static View textField(Context context, CharSequence hint) {
        // Inflated with no parent and not attached. The caller places the view, e.g. as a dialog's
        // content.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text_field, null, false);
        TextInputLayout layout = view.findViewById(R.id.dialogTextLayout);
        layout.setHint(hint);
        return view;
    }
}
