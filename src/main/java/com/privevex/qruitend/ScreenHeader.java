/*
 * Sets up the shared header on a screen: title, optional subtitle, a back button routed through
 * the activity's back dispatcher, and an optional action button. The activity's layout must
 * contain the headerTitle, headerSubtitle, headerBack and headerAction views.
 */
package com.privevex.qruitend;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

/** Shared title/subtitle/back behaviour for screen headers. */
public final class ScreenHeader {

    private ScreenHeader() {}

    public static void bind(ComponentActivity activity, CharSequence title, CharSequence subtitle) {
        ((TextView) activity.findViewById(R.id.headerTitle)).setText(title);
        setSubtitle(activity, subtitle);
        // Going through the dispatcher runs any registered back callbacks, just as the system back
        // button does.
        activity.findViewById(R.id.headerBack)
                .setOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());
    }

    /**
     * Shows the action button and returns it so the caller can change it later; nothing here hides
     * it again.
     */
    public static Button action(ComponentActivity activity, CharSequence label,
            View.OnClickListener listener) {
        Button button = activity.findViewById(R.id.headerAction);
        button.setText(label);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        return button;
    }

    public static void setSubtitle(ComponentActivity activity, CharSequence subtitle) {
        TextView view = activity.findViewById(R.id.headerSubtitle);
        view.setText(subtitle);
        // A null or empty subtitle uses GONE, so the header takes no space for it.
        view.setVisibility((subtitle == null || subtitle.length() == 0) ? View.GONE : View.VISIBLE);
    }
}
