package com.privevex.qruitend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.activity.result.ActivityResult;

import com.adevinta.leku.LocationPickerActivity;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Picks a location on a map (leku) and reads it back. */
public final class MapPicker {

    public static final class Pick {
        /** The chosen point. */
        public final Location location;
        /** A human-readable address, when the map reported one. */
        public final String address;

        Pick(Location location, String address) {
            this.location = location;
            this.address = address;
        }
    }

    // Extra keys of the picker's result intent.
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "location_address";

    private MapPicker() {
    }

    /** Parses a {@code "lat,lng"} string into a point, or null when it holds none. */
    public static Location parse(String field) {
        // " 12.5, 77.25" gives latitude 12.5 and longitude 77.25. "12.5", "1,2,3" or non-numeric
        // parts give null.
        if (field == null) {
            return null;
        }
        String[] parts = field.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            Location location = new Location("map");
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Looks up a point's address off the main thread and hands it over on the UI thread, when
     * one was found and the activity is still alive.
     */
    public static void lookUpAddress(
        Activity owner, Location point, Consumer<String> onAddress
    ) {
        // Without a geocoder backend this returns, and onAddress is never called.
        if (!Geocoder.isPresent()) {
            return;
        }
        // getFromLocation blocks on I/O, so it runs off the main thread.
        new Thread(() -> {
            String address = null;
            try {
                List<Address> found = new Geocoder(owner, Locale.getDefault())
                    .getFromLocation(point.getLatitude(), point.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0).getAddressLine(0);
                }
            } catch (Exception ignored) {
                // No address is still a usable point — leave it to the raw coordinates.
            }
            String result = address;
            owner.runOnUiThread(() -> {
                // onAddress never receives null and is not called once the activity is finishing.
                if (!owner.isFinishing() && result != null) {
                    onAddress.accept(result);
                }
            });
        }).start();
    }

    /** The picker, opened at {@code existing} when it holds a point. */
    public static Intent intent(Context context, Location existing) {
        // Voice search, unnamed roads and the zip code field are hidden in the picker.
        LocationPickerActivity.Builder builder = new LocationPickerActivity.Builder(context)
            .withVoiceSearchHidden()
            .withUnnamedRoadHidden()
            .withZipCodeHidden();
        if (existing != null) {
            builder.withLocation(existing.getLatitude(), existing.getLongitude());
        }
        return builder.build();
    }

    /**
     * The point a returned result describes, or null when the picker was cancelled or returned
     * no coordinates.
     */
    public static Pick result(ActivityResult result) {
        Intent data = result.getData();
        // A cancel, a missing intent or either coordinate absent gives null, so the 0 defaults
        // below never apply.
        if (result.getResultCode() != Activity.RESULT_OK
            || data == null || !data.hasExtra(LATITUDE) || !data.hasExtra(LONGITUDE)) {
            return null;
        }
        Location location = new Location("map");
        location.setLatitude(data.getDoubleExtra(LATITUDE, 0));
        location.setLongitude(data.getDoubleExtra(LONGITUDE, 0));
        String address = data.getStringExtra(ADDRESS);
        // A blank address becomes null, so callers only need a null check.
        return new Pick(location, address == null || address.trim().isEmpty()
            ? null
            : address.trim());
    }
}
