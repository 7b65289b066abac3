/*
 * Stand-in for leku's LocationPickerActivity (a map location picker that no registry here
 * serves, and whose map can't be had). Written from MapPicker's calls: a plain screen where a
 * person enters or keeps a latitude, longitude and address, and gets back the extras MapPicker
 * reads.
 */
package com.adevinta.leku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class LocationPickerActivity extends Activity {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_ADDRESS = "location_address";

    /** Builds the picker's intent; the hide options have nothing to hide on this plain screen. */
    public static class Builder {
        private final Context context;
        private Double latitude, longitude;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withVoiceSearchHidden() {
            return this;
        }

        public Builder withUnnamedRoadHidden() {
            return this;
        }

        public Builder withZipCodeHidden() {
            return this;
        }

        public Builder withLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, LocationPickerActivity.class);
            if (latitude != null) {
                intent.putExtra(LATITUDE, latitude);
                intent.putExtra(LONGITUDE, longitude);
            }
            return intent;
        }
    }

    public EditText latitude, longitude, address;
    public Button select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a location");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad, pad, pad);
        latitude = field(form, "Latitude", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        longitude = field(form, "Longitude", latitude.getInputType());
        address = field(form, "Address (optional)", InputType.TYPE_CLASS_TEXT);
        Intent in = getIntent();
        if (in.hasExtra(LATITUDE) && in.hasExtra(LONGITUDE)) {
            latitude.setText(String.format(Locale.US, "%.6f", in.getDoubleExtra(LATITUDE, 0)));
            longitude.setText(String.format(Locale.US, "%.6f", in.getDoubleExtra(LONGITUDE, 0)));
        }
        select = new Button(this);
        select.setText("Use this location");
        select.setOnClickListener(v -> choose());
        form.addView(select);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        form.addView(cancel);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String label, int inputType) {
        TextView name = new TextView(this);
        name.setText(label);
        form.addView(name);
        EditText edit = new EditText(this);
        edit.setInputType(inputType);
        form.addView(edit);
        return edit;
    }

    /** Returns the entered point; out-of-range or unreadable numbers show an error instead. */
    private void choose() {
        try {
            double lat = Double.parseDouble(latitude.getText().toString().trim());
            double lng = Double.parseDouble(longitude.getText().toString().trim());
            // Typed numbers are range-checked here, while leku's map yields a point directly and
            // shows no such error.
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                latitude.setError("Latitude is -90 to 90 and longitude -180 to 180");
                return;
            }
            // Only these three extras come back, with the address exactly as typed and possibly
            // empty; leku also returns a zip code and a geocoded Address.
            setResult(RESULT_OK, new Intent()
                    .putExtra(LATITUDE, lat)
                    .putExtra(LONGITUDE, lng)
                    .putExtra(LOCATION_ADDRESS, address.getText().toString()));
            finish();
        } catch (NumberFormatException e) {
            latitude.setError("Enter the latitude and longitude");
        }
    }
}
