/*
 * Gets one device location for a caller. get makes sure fine or coarse location permission is
 * held, asking through a one-time activity-result registration if not, and then read delivers a
 * fix. read prefers a recent last-known fix from GPS, then from the network provider. Otherwise it
 * listens on the first enabled provider while a main-thread timer races it. Each read ends in
 * exactly one callback, onLocation or onError, kept to one by a shared done flag.
 */
package com.privevex.qruitend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Map;

/** The device's current location, for QRs that only work near their place. */
public final class CurrentLocation {

    public interface Callback {
        void onLocation(Location location);

        /** A whole sentence telling why no location could be had. */
        void onError(String reason);
    }

    /** How long a fix may take before the request gives up. */
    private static final long TIMEOUT_MS = 20_000;
    /** A last known fix younger than this is used as it is. */
    private static final long FRESH_MS = 2 * 60_000;

    private CurrentLocation() {
    }

    /** "lat,lng" with six decimals, the form MapPicker.parse reads back. */
    public static String format(Location location) {
        // Locale.US keeps the decimal point a period whatever the device language; latitude 3.1390
        // and longitude 101.6869 give "3.139000,101.686900".
        return String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }

    /** Asks for the location permission when needed, then reads one fix. */
    public static void get(Activity activity, Callback callback) {
        if (granted(activity)) {
            read(activity, callback);
            return;
        }
        // A one-slot array lets the result lambda reach the launcher it belongs to, so the lambda
        // can unregister it.
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // The cast means get must be given a ComponentActivity; any other Activity throws
        // ClassCastException here.
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "current_location", new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    // Permission is checked again instead of reading the result map, so a grant of
                    // approximate location alone is enough.
                    if (granted(activity)) {
                        read(activity, callback);
                    } else {
                        callback.onError("Allow location access to check in here.");
                    }
                });
        launcher[0].launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    private static boolean granted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    private static void read(Activity activity, Callback callback) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager != null && manager.isProviderEnabled(p)) {
                Location last = manager.getLastKnownLocation(p);
                // A fix counts as fresh when its age is under two minutes: one taken 90 000 ms ago
                // is returned at once, while one 150 000 ms old falls through.
                if (last != null && System.currentTimeMillis() - last.getTime() < FRESH_MS) {
                    callback.onLocation(last);
                    return;
                }
                // Only the first enabled provider is kept, so GPS is listened to whenever it is
                // on, even if the network provider is on too.
                if (provider == null) provider = p;
            }
        }
        if (provider == null) {
            callback.onError("Location is turned off. Turn it on and try again.");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        boolean[] done = new boolean[1];
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (done[0]) return;
                done[0] = true;
                manager.removeUpdates(this);
                callback.onLocation(location);
            }
        };
        // Zero minimum time and distance let the first update through as soon as the provider has
        // one.
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        // If a fix came first, done is already set and this posted check just returns; otherwise
        // it stops the updates and reports the timeout after 20 s.
        handler.postDelayed(() -> {
            if (done[0]) return;
            done[0] = true;
            manager.removeUpdates(listener);
            callback.onError("Your location could not be found in time.");
        }, TIMEOUT_MS);
    }
}
