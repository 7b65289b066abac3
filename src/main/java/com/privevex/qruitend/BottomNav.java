package com.privevex.qruitend;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Binder for the shared bottom navigation (Home / History / Profile) that
 * appears on the main app screens.
 *
 * Each screen calls {@link #bind(Activity, Tab)} from {@code onCreate} to highlight
 * its own tab and to wire the other two tabs' clicks so they open their target screen.
 *
 * Navigation is instant:
 *  - jump to Home uses FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP, which finishes
 *    the screen(s) on top of an existing Home so Home just "comes to the top";
 *  - any jump away from a non-Home screen finishes that screen.
 * Both call overridePendingTransition(0, 0) so there is no slide animation either way.
 */
public final class BottomNav {

    /** Which tab is "current" for the screen calling {@link #bind}. */
    public enum Tab { HOME, HISTORY, PROFILE }

    private BottomNav() {}

    /**
     * All nine view ids must exist in the calling activity's layout; a missing one makes
     * findViewById return null and the tint or text-colour call below throws.
     */
    public static void bind(Activity activity, Tab current) {
        setUp(activity, current, Tab.HOME,    R.id.navHome,    R.id.navHomeIcon,    R.id.navHomeLabel);
        setUp(activity, current, Tab.HISTORY, R.id.navHistory, R.id.navHistoryIcon, R.id.navHistoryLabel);
        setUp(activity, current, Tab.PROFILE, R.id.navProfile, R.id.navProfileIcon, R.id.navProfileLabel);
    }

    private static void setUp(Activity activity, Tab current, Tab tab,
                              int itemId, int iconId, int labelId) {
        // Exactly one tab matches current, so one item is highlighted and bold while the other two
        // use the inactive colour.
        boolean isCurrent = (tab == current);

        int color = ContextCompat.getColor(activity,
                isCurrent ? R.color.colorPrimaryDark : R.color.home_nav_inactive);

        ImageView icon = activity.findViewById(iconId);
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color));

        TextView label = activity.findViewById(labelId);
        label.setTextColor(color);
        label.setTypeface(null, isCurrent ? Typeface.BOLD
                                          : Typeface.NORMAL);

        // Visual selected state of the item.
        View item = activity.findViewById(itemId);
        item.setSelected(isCurrent);

        if (isCurrent) {
            // Already on this tab — tapping is a no-op so we never stack duplicates.
            return;
        }
        item.setOnClickListener(v -> open(activity, current, tab));
    }

    private static void open(Activity activity, Tab current, Tab target) {
        Intent intent;
        switch (target) {
            case HOME:
                // Home is the base dashboard. CLEAR_TOP closes everything stacked above
                // an existing Dashboard instance; SINGLE_TOP reuses it instead of
                // creating a new one.
                intent = new Intent(activity, Dashboard.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case HISTORY:
                intent = new Intent(activity, EventListing.class);
                break;
            case PROFILE:
            // PROFILE and any other value fall through to ProfilePage.
            default:
                intent = new Intent(activity, ProfilePage.class);
                break;
        }
        // Home is never finished here, so it stays at the bottom of the stack for CLEAR_TOP to
        // return to. Start the target before finishing so the jump has somewhere to land.
        activity.startActivity(intent);

        // Finish any screen that isn't Home, so the nav switches screens without
        // stacking ever-deeper activities in the back stack.
        if (current != Tab.HOME) {
            activity.finish();
        }
        // No slide animation — just snap between the two screens. This applies to
        // every bottom-nav jump.
        activity.overridePendingTransition(0, 0);
    }
}
