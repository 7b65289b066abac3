/*
 * Application subclass that runs once per process start. It initializes the API client, installs
 * one lifecycle callback that gives every activity an edge-to-edge layout, and makes sure the
 * default notification channel exists. Activities whose class name is in the full-bleed set draw
 * behind the system bars with no inset padding.
 */
package com.privevex.qruitend;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.privevex.qruitend.network.ApiClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MyApp extends Application {
    /**
     * matched against the activity's exact runtime class name, so only the splash screen skips
     * padding, and a subclass of it would not.
     */
    private static final Set<String> FULL_BLEED = new HashSet<>(Arrays.asList(SplashScreen.class.getName()));

    @Override
    public void onCreate() {
        super.onCreate();
        // runs before any activity is created, so screens can use the client from their own
        // onCreate.
        ApiClient.init(this);

        registerActivityLifecycleCallbacks(new EdgeToEdgeCallbacks());

        createNotificationChannel();
    }

    /** creates the default high-importance notification channel once, on API 26+ */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        String id = getString(R.string.default_notification_channel_id);
        // an existing channel is left alone rather than created again.
        if (nm.getNotificationChannel(id) != null) return;

        nm.createNotificationChannel(new NotificationChannel(
                id, getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH));
    }

    /** one edge-to-edge policy, applied per activity: draw behind the system bars and
     * pad the content by their insets, except for full-bleed activities */
    private static class EdgeToEdgeCallbacks implements ActivityLifecycleCallbacks {
        /**
         * including ime makes the bottom padding grow to the keyboard height while it is open,
         * keeping content above it.
         */
        private static final int INSETS = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime();

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
            Window win = a.getWindow();
            // done before the full-bleed check, so full-bleed activities also draw behind the
            // bars.
            WindowCompat.setDecorFitsSystemWindows(win, false);
            if (FULL_BLEED.contains(a.getClass().getName()))
                return;

            View content = a.findViewById(android.R.id.content);
            if (content == null)
                return;

            WindowInsetsControllerCompat ctrl = WindowCompat.getInsetsController(win, content);
            // light appearance means dark bar icons, for light screen backgrounds.
            ctrl.setAppearanceLightStatusBars(true);
            ctrl.setAppearanceLightNavigationBars(true);
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, ins) -> {
                Insets i = ins.getInsets(INSETS);
                v.setPadding(i.left, i.top, i.right, i.bottom);
                // consuming the insets stops child views from padding for the same bars again.
                return WindowInsetsCompat.CONSUMED;
            });
            // asks for a pass now, so the padding applies on the first layout.
            ViewCompat.requestApplyInsets(content);
        }

        /**
         * only creation matters, so the other callbacks stay empty.
         */
        @Override
        public void onActivityStarted(Activity a) {}
        @Override
        public void onActivityResumed(Activity a) {}
        @Override
        public void onActivityPaused(Activity a) {}
        @Override
        public void onActivityStopped(Activity a) {}
        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override
        public void onActivityDestroyed(Activity a) {}
    }
}
