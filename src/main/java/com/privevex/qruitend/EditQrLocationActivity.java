/*
 * Loads a QR code's saved check-in location and radius from the server, lets the user move the
 * point with the map picker and resize it with the slider, and posts the result back. The QR is
 * identified by the id, type and title extras set by intent(), and body() adds the user id to both
 * requests. Save and the change button stay disabled until load() succeeds. After that, Save is
 * enabled only while the point or the radius differs from what was loaded. On success the caller
 * receives the saved location string under EXTRA_LOCATION.
 */
package com.privevex.qruitend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.Slider;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Edits the check-in location and range of a QR code.
public class EditQrLocationActivity extends AppCompatActivity {

    private static final String EXTRA_ID = "evID";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_TITLE = "evTitle";
    /**
     * Result extra key; the same name is read from the save response.
     */
    public static final String EXTRA_LOCATION = "location";

    public static Intent intent(Context context, String evId, String type, String title) {
        return new Intent(context, EditQrLocationActivity.class).putExtra(EXTRA_ID, evId)
                                                                .putExtra(EXTRA_TYPE, type)
                                                                .putExtra(EXTRA_TITLE, title);
    }

    private ProgressDialog progressDialog;
    private Button saveBtn;
    private TextView locationText;
    private TextView rangeLabel;
    private Slider range;

    private String evId;
    private String type;
    /**
     * The point currently shown, replaced by each map pick. savedLocation and savedRadius keep
     * what the server returned so that updateSave can detect changes.
     */
    private Location location;
    private Location savedLocation;
    private int savedRadius;
    private ActivityResultLauncher<Intent> mapPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_qr_location);

        evId = getIntent().getStringExtra(EXTRA_ID);
        type = getIntent().getStringExtra(EXTRA_TYPE);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        ScreenHeader.bind(
                this, getString(R.string.qr_location_edit), title == null ? "" : title
        );
        saveBtn = ScreenHeader.action(this, "Save", view -> save());
        saveBtn.setEnabled(false);
        locationText = findViewById(R.id.qrLocationText);
        rangeLabel = findViewById(R.id.qrLocationRangeLabel);
        range = findViewById(R.id.qrLocationRange);
        progressDialog = new ProgressDialog(this);

        range.setLabelFormatter(value -> Math.round(value) + " m");
        // Every slider move refreshes the label and the Save state.
        range.addOnChangeListener((slider, value, fromUser) -> {
            showRange();
            updateSave();
        });
        mapPicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A null pick leaves the current point unchanged.
                    MapPicker.Pick pick = MapPicker.result(result);
                    if (pick == null) {
                        return;
                    }
                    location = pick.location;
                    showLocation(pick.address);
                    // When the pick carries no address, the label shows only coordinates until the
                    // lookup answers.
                    if (pick.address == null) {
                        lookUpAddress(location);
                    }
                    updateSave();
                }
        );
        findViewById(R.id.qrLocationChange).setOnClickListener(view -> {
            // This guards against a tap before load() has set a point; the button is also disabled
            // until then.
            if (location != null) {
                mapPicker.launch(MapPicker.intent(this, location));
            }
        });
        findViewById(R.id.qrLocationChange).setEnabled(false);
        // Shows the slider's starting value until load() replaces it.
        showRange();
        load();
    }

    private JSONObject body() {
        JSONObject payload = new JSONObject();
        try {
            payload.put(
                    "uid",
                    String.valueOf(SharedPrefManager.getInstance(this).getUser().getId())
            );
            payload.put("type", type);
            payload.put("ev_id", evId);
            return payload;
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private void load() {
        locationText.setText("Loading…");
        progressDialog.setMessage("Loading…");
        progressDialog.show();

        Api.call(this, ApiClient.laravel().qrLocation(body()), response -> {
            progressDialog.dismiss();
            JSONObject data = response.optJSONObject("data");
            // Missing data, or a location that does not parse, ends the screen because there is
            // nothing to edit.
            savedLocation = data == null ? null : MapPicker.parse(data.optString("location"));
            if (savedLocation == null) {
                Toast.makeText(this, "This QR has no location.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // A missing radius falls back to 50 m, the snap minimum.
            savedRadius = data.optInt("radius", 50);
            location = savedLocation;
            // The raw radius is snapped before it reaches the slider; for example, 137 becomes
            // 140.
            range.setValue(snap(savedRadius));
            showLocation(null);
            lookUpAddress(location);
            findViewById(R.id.qrLocationChange).setEnabled(true);
            updateSave();
        }, error -> {
            progressDialog.dismiss();
            Api.showError(this, error);
            finish();
        });
    }

    private void save() {
        JSONObject payload = body();
        try {
            payload.put("location", CurrentLocation.format(location));
            payload.put("radius", String.valueOf(radius()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        progressDialog.setMessage("Saving…");
        progressDialog.show();

        Api.call(this, ApiClient.laravel().updateQrLocation(payload), response -> {
            progressDialog.dismiss();
            JSONObject data = response.optJSONObject("data");
            Toast.makeText(getApplicationContext(), "Location saved", Toast.LENGTH_SHORT).show();
            // Prefers the location the server echoes back; without data it returns the locally
            // formatted point.
            setResult(
                    Activity.RESULT_OK, new Intent().putExtra(
                            EXTRA_LOCATION,
                            data == null ? CurrentLocation.format(location) : data.optString(
                                    EXTRA_LOCATION)
                    )
            );
            finish();
        }, error -> {
            progressDialog.dismiss();
            Api.showError(this, error);
        });
    }

    private int radius() {
        return Math.round(range.getValue());
    }

    // round to 10s & min-max 50-500
    private static float snap(int meters) {
        // Examples: 137 gives round(13.7)=14, so 140; 20 stays 20, then is raised to 50; 900 is
        // lowered to 500.
        return Math.max(50, Math.min(
                500,
                Math.round(meters / 10.0F) * 10
        ));
    }

    private void showRange() {
        rangeLabel.setText("Check-in range: " + radius() + " m");
    }

    private void showLocation(String address) {
        // Locale.US keeps '.' as the decimal mark on any device; for example, 3.139, 101.6869
        // shows as "3.13900, 101.68690".
        String latLng = String.format(
                Locale.US, "%.5f, %.5f", location.getLatitude(),
                location.getLongitude()
        );
        locationText.setText(address != null ? address + "\n" + latLng : latLng);
    }

    private void lookUpAddress(Location at) {
        MapPicker.lookUpAddress(this, at, address -> {
            // The identity check drops a late answer for a point that has since been replaced by a
            // newer pick.
            if (at == location) {
                showLocation(address);
            }
        });
    }

    private void updateSave() {
        boolean loaded = savedLocation != null;
        // Points are compared by their formatted strings, so changes below that format's precision
        // count as unchanged.
        boolean moved = loaded && !CurrentLocation.format(location)
                                                  .equals(CurrentLocation.format(savedLocation));
        // This compares against the snapped saved radius, which is the value the slider showed
        // after load. A saved 137 shows as 140, so leaving the slider at 140 is not a resize.
        boolean resized = radius() != Math.round(snap(savedRadius));
        saveBtn.setEnabled(loaded && (moved || resized));
    }
}
