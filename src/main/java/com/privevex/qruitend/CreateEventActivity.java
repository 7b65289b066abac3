/*
 * Collects the details of a new guest list and creates it on the server. Checkbox listeners keep
 * YES/NO strings for which guest details are required, and LocationBoundForm holds location values
 * that must be ready before a submit. Tapping the add button validates the name and address,
 * checks the connection and asks once for privacy-policy agreement. It then posts everything to
 * the addEvent endpoint. On success the returned id, title and QR URL go to EventAddSuccess and
 * this screen closes.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreateEventActivity extends AppCompatActivity implements View.OnClickListener {

    private User user;
    private TextInputEditText eventNameTxt, addressTxt, guestsTxt, specialTxt, notesTxt, authTxt;
    private TextInputLayout eventNameLayout, addressLayout;
    private Button addEvent, btnTimePicker, btnDatePicker;

    /**
     * Filled from the form on each tap of the add button; several of these get fixed values
     * instead of user input.
     */
    private String eventName, address, title, fromTime, toTime, date, guests, special, notes, authUsers, passOneTime;
    /**
     * YES/NO strings sent as they are. Name starts as required and the others do not until their
     * boxes are checked.
     */
    private String reqName = "YES", reqEmail = "NO", reqContact = "NO", reqRegion = "NO";

    private MaterialCheckBox checkName, checkEmail, checkContact, checkRegion;
    /**
     * Stays NO until the user taps AGREE in the privacy dialog. It lives only in this instance, so
     * a newly created screen asks again.
     */
    private String agreePP = "NO";
    ProgressDialog progressDialog;

    //value from server
    private String evID, evTitle, evQR;

    //location bound form values
    private LocationBoundForm locationBound;

    private View parent_view;

    private Snackbar snackbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_layout);
        parent_view = findViewById(android.R.id.content);

        // initComponent runs before the user is loaded; the user is needed only once a request is
        // built.
        initComponent();
        user = SharedPrefManager.getInstance(this).getUser();

        // Created after initComponent, before any click can reach onClick.
        progressDialog = new ProgressDialog(this);
    }

    private void initComponent() {
        ScreenHeader.bind(this, "New guest list", "Guests check in by scanning its QR");

        eventNameLayout = findViewById(R.id.eventNameLayout);
        addressLayout = findViewById(R.id.addressLayout);
        eventNameTxt = findViewById(R.id.eventNameTxt);
        addressTxt = findViewById(R.id.addressTxt);
        guestsTxt = findViewById(R.id.guestsTxt);
        specialTxt = findViewById(R.id.specialTxt);
        notesTxt = findViewById(R.id.notesTxt);
        authTxt = findViewById(R.id.authTxt);
        addEvent = findViewById(R.id.addEvent);

        //initialize location bound values
        locationBound = new LocationBoundForm(this);

        //add action listeners
        addEvent.setOnClickListener(this);

        // Checkbox listener for Full Name
        checkName = findViewById(R.id.checkName);
        // Each listener writes only its own flag, and the value last set by toggling is the one
        // that gets sent.
        checkName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    reqName = "YES";
                } else {
                    reqName = "NO";
                }
            }
        });

        // Checkbox listener for Email Address
        checkEmail = findViewById(R.id.checkEmail);
        checkEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    reqEmail = "YES";
                } else {
                    reqEmail = "NO";
                }
            }
        });
        // Checkbox listener for Contact Number
        checkContact = findViewById(R.id.checkContact);
        checkContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    reqContact = "YES";
                } else {
                    reqContact = "NO";
                }
            }
        });

        // Checkbox listener for Region
        checkRegion = findViewById(R.id.checkRegion);
        checkRegion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    reqRegion = "YES";
                } else {
                    reqRegion = "NO";
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // This handler runs again when the dialog's AGREE calls performClick, so every step below
        // repeats on that second pass.
        if (view.getId() == R.id.addEvent) {

                eventName = eventNameTxt.getText().toString();
                // The title is always the event name; the form has no separate title input.
                title = eventName;
                address = addressTxt.getText().toString();
                // Times and date are sent as empty strings, and passOneTime is always NO.
                fromTime = "";
                toTime = "";
                date = "";
                guests = guestsTxt.getText().toString();
                special = specialTxt.getText().toString();
                notes = notesTxt.getText().toString();
                authUsers = authTxt.getText().toString();
                passOneTime = "NO";

                eventNameLayout.setErrorEnabled(false);
                addressLayout.setErrorEnabled(false);

                // Only the name and address are checked here. For example, a filled name with a
                // blank address focuses and flags the address field.
                if (eventName.isEmpty()) {
                    eventNameTxt.requestFocus();
                    eventNameLayout.setErrorEnabled(true);
                    eventNameLayout.setError("Enter Event Name!");
                    return;
                }
                if (address.isEmpty()) {
                    addressTxt.requestFocus();
                    addressLayout.setErrorEnabled(true);
                    addressLayout.setError("Enter Event Address!");
                    return;
                }

                // LocationBoundForm decides whether its inputs are complete; when they are not,
                // the submit stops here without a request.
                if (!locationBound.isReady()) return;

                // When offline, the method returns after showing the notice, and nothing is sent.
                if (!CheckInternet.isNetworkStatusAvialable(this)) {
                    if (snackbar == null) {
                        snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                                .setAction("Activate", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        setMobileDataEnabled();
                                        snackbar.dismiss();
                                        snackbar = null;
                                    }
                                });
                        snackbar.show();
                    }
                    return;
                } else {
                    // If the offline notice is still up and the network has returned, this tap
                    // only dismisses it and returns, so a second tap is needed to submit.
                    if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                        snackbar.dismiss();
                        snackbar = null;
                        return;
                    }else{
                        // The first valid, online submit shows the policy. DISAGREE leaves agreePP
                        // at NO, so the next tap shows the dialog again.
                        if (agreePP.equals("NO")) {
                            AlertDialog.Builder builder = Dialogs.builder(this);
                            builder.setTitle("Privacy Policy");
                            builder.setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //if user pressed "DISAGREE", dismiss dialog
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("AGREE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //agreed the privacy policy
                                    agreePP = "YES";
                                    dialogInterface.dismiss();
                                    // Replays the add tap now that agreePP is YES; validation runs
                                    // again and this time reaches the request.
                                    addEvent.performClick();
                                }
                            });
                            // The policy text is an HTML string resource, rendered with its
                            // formatting.
                            builder.setMessage(Html.fromHtml(getString(R.string.privacy_ev)));
                            AlertDialog alert = builder.create();
                            alert.show();
                            return;
                        }
                    }
                }

                // The dialog is dismissed first in both callbacks.
                progressDialog.setMessage("Please Wait");
                progressDialog.show();

                // Create event
                Map<String, String> params = new HashMap<>();
                // Every value is a string, and the checkbox flags and agreePP are sent as YES or
                // NO.
                params.put("uid", String.valueOf(user.getId()));
                params.put("eventName", eventName);
                params.put("title", title);
                params.put("address", address);
                params.put("fromTime", fromTime);
                params.put("toTime", toTime);
                params.put("date", date);
                params.put("guests", guests);
                params.put("special", special);
                params.put("notes", notes);
                params.put("authUsers", authUsers);
                params.put("passOneTime", passOneTime);
                params.put("reqName", reqName);
                params.put("reqEmail", reqEmail);
                params.put("reqContact", reqContact);
                params.put("reqRegion", reqRegion);
                params.put("agreePP", agreePP);
                // The location form adds its own keys to the same map before it is turned into
                // JSON.
                locationBound.addTo(params);

                Api.call(CreateEventActivity.this, ApiClient.laravel().addEvent(new JSONObject(params)), response -> {
                    progressDialog.dismiss();
                    //get event info
                    evID = response.optString("id");
                    evTitle = response.optString("title");
                    evQR = response.optString("qrURL");
                    //success
                    Intent intent = new Intent(CreateEventActivity.this, EventAddSuccess.class);
                    intent.putExtra("evID", evID);
                    intent.putExtra("evTitle", evTitle);
                    intent.putExtra("evQR", evQR);
                    startActivity(intent);
                    // Finishing after starting the success screen means Back from there does not
                    // return to this form.
                    finish();
                }, apiError -> {
                    progressDialog.dismiss();
                    // Every failure, rejections included, goes to Api.showError, and the form
                    // keeps the values already entered.
                    Api.showError(this, apiError);
                });
        }
    }

    private void setMobileDataEnabled() {
        // Opens the system wireless settings so the user can connect before tapping add again.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like the back button.
        onBackPressed();
        return true;
    }

}
