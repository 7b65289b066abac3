package com.privevex.qruitend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Locale;
import java.util.Map;

/**
 * Location-bound toggle of a form: a switch that reveals a map picker and a check-in range
 * slider. Only an enabled toggle contributes location/radius to the request.
 */
public final class LocationBoundForm {

    private final Activity activity;
    private final SwitchMaterial toggle;
    private final View details;
    private final TextView locationText;
    private final TextView rangeLabel;
    private final Slider range;

    private final ActivityResultLauncher<Intent> mapPicker;
    private final MaterialButton pickButton;

    private Location location;

    /**
     * Must be built before the activity reaches STARTED, because registerForActivityResult is
     * refused after that.
     */
    public LocationBoundForm(AppCompatActivity activity) {
        this.activity = activity;
        toggle = activity.findViewById(R.id.locationBoundSwitch);
        details = activity.findViewById(R.id.locationBoundDetails);
        locationText = activity.findViewById(R.id.locationBoundText);
        rangeLabel = activity.findViewById(R.id.locationBoundRangeLabel);
        range = activity.findViewById(R.id.locationBoundRange);
        mapPicker = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onMapPicked
        );

        toggle.setOnCheckedChangeListener((button, checked) -> {
            details.setVisibility(checked ? View.VISIBLE : View.GONE);
            // Turning it on without a location goes straight to the picker.
            if (checked && location == null) {
                pickOnMap();
            }
        });
        // The label, the range text and radius() all round the same way, so 149.6 shows as "150 m"
        // and is sent as 150.
        range.setLabelFormatter(value -> Math.round(value) + " m");
        range.addOnChangeListener((slider, value, fromUser) -> showRange());
        showRange();

        pickButton = activity.findViewById(R.id.locationBoundPickMap);
        pickButton.setOnClickListener(view -> pickOnMap());
    }

    /**
     * Whether the form may be submitted. A switched-on toggle with no location is rejected and
     * the message is scrolled into view.
     */
    public boolean isReady() {
        // A switched-off toggle never blocks submission, even without a location.
        if (!toggle.isChecked() || location != null) {
            return true;
        }
        locationText.setText("Pick the location on the map first.");
        locationText.setTextColor(activity.getColor(R.color.red_500));
        // The rectangle is in the text view's own coordinates, so a scrolling parent brings the
        // whole message into view.
        locationText.requestRectangleOnScreen(
            new Rect(0, 0, locationText.getWidth(), locationText.getHeight())
        );
        return false;
    }

    /** Adds the location fields to a request, only when the toggle is on. */
    public void addTo(Map<String, String> form) {
        if (toggle.isChecked() && location != null) {
            form.put("location", CurrentLocation.format(location));
            form.put("radius", String.valueOf(radius()));
        }
    }

    private int radius() {
        return Math.round(range.getValue());
    }

    private void showRange() {
        rangeLabel.setText("Check-in range: " + radius() + " m");
    }

    private void pickOnMap() {
        mapPicker.launch(MapPicker.intent(activity, location));
    }

    private void onMapPicked(ActivityResult result) {
        MapPicker.Pick pick = MapPicker.result(result);
        if (pick == null) {
            // Cancelled: keep what was set before, so an empty toggle doesn't stay on.
            if (location == null) {
                toggle.setChecked(false);
            }
            return;
        }

        setLocation(pick.location, pick.address);

        // Where the map gave no address, look it up.
        if (pick.address == null) {
            Location picked = pick.location;
            MapPicker.lookUpAddress(activity, picked, address -> {
                // Compared by identity, so a late address is dropped if another point was picked
                // while the lookup ran.
                if (picked == location) {
                    showLocation(address);
                }
            });
        }
    }

    private void setLocation(Location picked, String address) {
        // Set before checking the toggle: its listener sees a location and doesn't reopen the
        // picker.
        location = picked;
        if (!toggle.isChecked()) {
            toggle.setChecked(true);
        }
        locationText.setTextColor(activity.getColor(R.color.home_subtitle));
        pickButton.setText(R.string.location_bound_change);
        showLocation(address);
    }

    /**
     * Requires a non-null location.
     */
    private void showLocation(String address) {
        // Locale.US keeps a decimal point on every device, e.g. 12.3456789 shows as "12.34568".
        String coordinates = String.format(
            Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()
        );
        locationText.setText(address != null ? address + "\n" + coordinates : coordinates);
    }
}
