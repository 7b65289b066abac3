/*
 * Turns the membership form into one addMembership request through a fixed chain of checks in
 * onClick. The three required fields are checked in order, then connectivity, then any leftover
 * offline snackbar is dismissed, then the privacy agreement is asked for, and only then is the
 * request sent. The agreement dialog re-enters onClick by clicking the button again, so every
 * check runs again after agreeing. onCreate must bind the fields, the four requirement check boxes
 * and the button before any click.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the user's membership list from the form, the membership counterpart of
 * CreateEventActivity: one privacy-policy agreement per screen instance, then EventAddSuccess
 * with the server's id, title and QR URL.
 */
public class CreateMembershipActivity extends AppCompatActivity implements View.OnClickListener {

    private TextInputEditText eventNameTxt, addressTxt, conPersonTxt, guestsTxt, specialTxt, notesTxt;
    private TextInputLayout eventNameLayout, addressLayout, conPersonLayout;
    private Button addEvent;
    /**
     * Index-aligned with the keys array in onClick: slot 0 becomes reqName, 1 reqEmail, 2
     * reqContact and 3 reqRegion.
     */
    private final MaterialCheckBox[] checks = new MaterialCheckBox[4];
    /**
     * Only ever set to true, so the policy dialog stops appearing once agreed; DISAGREE leaves it
     * false and the next tap asks again.
     */
    private boolean agreed = false;
    private ProgressDialog progressDialog;
    /**
     * Set when the offline snackbar is shown and cleared when this code dismisses it, so at most
     * one is built at a time.
     */
    private Snackbar snackbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_membership_layout);
        ScreenHeader.bind(this, "New membership", "Members join by scanning its QR");

        eventNameLayout = findViewById(R.id.eventNameLayout);
        addressLayout = findViewById(R.id.addressLayout);
        conPersonLayout = findViewById(R.id.conPersonLayout);
        eventNameTxt = findViewById(R.id.eventNameTxt);
        addressTxt = findViewById(R.id.addressTxt);
        conPersonTxt = findViewById(R.id.conPersonTxt);
        guestsTxt = findViewById(R.id.guestsTxt);
        specialTxt = findViewById(R.id.specialTxt);
        notesTxt = findViewById(R.id.notesTxt);
        checks[0] = findViewById(R.id.checkName);
        checks[1] = findViewById(R.id.checkEmail);
        checks[2] = findViewById(R.id.checkContact);
        checks[3] = findViewById(R.id.checkRegion);
        FormErrors.clearOnEdit(eventNameLayout);
        FormErrors.clearOnEdit(addressLayout);
        FormErrors.clearOnEdit(conPersonLayout);
        addEvent = findViewById(R.id.addEvent);
        addEvent.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public void onClick(View view) {
        String name = eventNameTxt.getText().toString().trim();
        String address = addressTxt.getText().toString().trim();
        String conPerson = conPersonTxt.getText().toString().trim();
        // Name, address and contact person are required, checked in that order.
        if (name.isEmpty()) {
            required(eventNameTxt, eventNameLayout, "Enter Membership Name!");
            return;
        }
        if (address.isEmpty()) {
            required(addressTxt, addressLayout, "Enter Address!");
            return;
        }
        if (conPerson.isEmpty()) {
            required(conPersonTxt, conPersonLayout, "Enter Contact Person!");
            return;
        }
        // While offline, only the first tap builds the snackbar; later offline taps find it
        // non-null and just return, leaving the form untouched.
        if (!CheckInternet.isNetworkStatusAvialable(this)) {
            if (snackbar == null) {
                snackbar = Snackbar.make(findViewById(android.R.id.content), "No Internet Connection!",
                        Snackbar.LENGTH_INDEFINITE).setAction("Activate", v -> {
                            // Opens the system wireless settings, as CreateEventActivity does.
                            startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
                            snackbar.dismiss();
                            snackbar = null;
                        });
                snackbar.show();
            }
            return;
        }
        // If the snackbar is still showing and the network is back, this tap only dismisses it.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
            return;
        }
        if (!agreed) {
            Dialogs.builder(this)
                    .setTitle("Privacy Policy")
                    .setMessage(Html.fromHtml(getString(R.string.privacy_ev)))
                    .setNegativeButton("DISAGREE", (d, w) -> d.dismiss())
                    .setPositiveButton("AGREE", (d, w) -> {
                        agreed = true;
                        // Re-running onClick instead of sending here checks the fields and the
                        // network again, since either may have changed while the dialog was open.
                        addEvent.performClick();
                    })
                    .create().show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The uid comes from the stored signed-in user, so this screen expects SharedPrefManager
        // to hold one.
        params.put("uid", String.valueOf(SharedPrefManager.getInstance(this).getUser().getId()));
        params.put("eventName", name);
        params.put("title", name);
        params.put("address", address);
        params.put("conPerson", conPerson);
        // The optional fields are sent untrimmed and may be empty strings; only the three required
        // ones were trimmed and checked.
        params.put("guests", guestsTxt.getText().toString());
        params.put("special", specialTxt.getText().toString());
        params.put("notes", notesTxt.getText().toString());
        String[] keys = {"reqName", "reqEmail", "reqContact", "reqRegion"};
        for (int i = 0; i < checks.length; i++) {
            params.put(keys[i], checks[i].isChecked() ? "YES" : "NO");
        }
        // Always YES, because this line is reached only after agreed became true.
        params.put("agreePP", "YES");

        progressDialog.setMessage("Please Wait");
        progressDialog.show();
        // The progress dialog is dismissed on both the success and the error path, so it never
        // outlives the request.
        Api.call(this, ApiClient.laravel().addMembership(new JSONObject(params)), response -> {
            progressDialog.dismiss();
            Intent intent = new Intent(this, EventAddSuccess.class);
            // optString yields an empty string for a missing key, so a reply without id, title or
            // qrURL still opens the success screen, with blank extras.
            intent.putExtra("evID", response.optString("id"));
            intent.putExtra("evTitle", response.optString("title"));
            intent.putExtra("evQR", response.optString("qrURL"));
            startActivity(intent);
            // Finishing means Back from the success screen does not return to the submitted form.
            finish();
        }, error -> {
            progressDialog.dismiss();
            // On failure the screen stays open with its fields filled, so another tap retries.
            Api.showError(this, error);
        });
    }

    /**
     * Focus moves to the empty field and its layout shows the message; the clearOnEdit hooks set
     * in onCreate remove the message once the user types.
     */
    private static void required(TextInputEditText field, TextInputLayout layout, String message) {
        field.requestFocus();
        FormErrors.show(layout, message);
    }
}
