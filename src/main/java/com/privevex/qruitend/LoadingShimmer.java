/*
 * Shows and hides the shimmer view with id listShimmer in an activity's layout, starting or
 * stopping its animation along with its visibility.
 */
package com.privevex.qruitend;

import android.app.Activity;
import android.view.View;

import com.facebook.shimmer.ShimmerFrameLayout;

/** Shows and hides the loading shimmer of a list screen. */
public final class LoadingShimmer {

    private LoadingShimmer() {
    }

    public static void show(Activity owner) {
        // No null check here, so the layout must contain listShimmer.
        ShimmerFrameLayout shimmer = owner.findViewById(R.id.listShimmer);
        shimmer.setVisibility(View.VISIBLE);
        shimmer.startShimmer();
    }

    public static void hide(Activity owner) {
        ShimmerFrameLayout shimmer = owner.findViewById(R.id.listShimmer);
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);
    }
}
