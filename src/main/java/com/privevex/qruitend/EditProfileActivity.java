/*
 * Lets a logged-in user edit their name, phone, state and country, then sends the changes to the
 * server and stores the returned profile. onCreate fills the form from the stored user, and
 * initComponent wires the two spinners and preselects the saved state and country. The country
 * spinner decides how the state is entered: a fixed state spinner for Malaysia, a free-text field
 * for any other country. submitProfile merges these two sources into `state`, validates the
 * fields, checks connectivity and then calls the update API. On success the activity finishes with
 * RESULT_OK.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private View parent_view;
    private TextInputEditText nameTxt, emailTxt, stateTxt, phoneTxt;
    private TextInputLayout stateTxtLayout;
    private Spinner stateList;
    private Spinner countryList;
    private User user;
    private int uid;
    private Button updateProfile;
    /**
     * These hold the values that submitProfile sends; state and country are also rewritten by the
     * spinner listeners on each selection, so once the screen is shown they reflect the latest
     * pick rather than the stored user.
     */
    private String name, phone, state, country, loggedInWith;
    /**
     * Non-null only while the no-connection bar is showing; submitProfile uses it to avoid
     * stacking bars and to make the first tap after reconnecting only dismiss the bar.
     */
    private Snackbar snackbar = null;

    /**
     * Index 0 is a placeholder that submitProfile rejects as a state; the other entries are
     * matched by substring against the stored state in initComponent.
     */
    String states[] =
            {"SELECT STATE",
             "KUALA LUMPUR",
             "LABUAN",
             "PUTRAJAYA",
             "JOHOR",
             "KEDAH",
             "KELANTAN",
             "MELAKA",
             "NEGERI SEMBILAN",
             "PAHANG",
             "PERAK",
             "PERLIS",
             "PENANG",
             "SABAH",
             "SARAWAK",
             "SELANGOR",
             "TERENGGANU"};

    /**
     * Empty until initComponent loads the countries resource into it.
     */
    String[] arrayCountries = {};
    ProgressDialog progressDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_profile_layout);
        // Without a logged-in user there is no stored profile to edit, so the screen hands off to
        // Login and returns before any field or spinner is set up.
        if (!SharedPrefManager.getInstance(this).isLoggedIn()) {
            Intent i = new Intent(this, Login.class);
            startActivity(i);
            finish();
            return;
        }
        nameTxt = findViewById(R.id.nameTxt);
        emailTxt = findViewById(R.id.emailTxt);
        phoneTxt = findViewById(R.id.phoneTxt);
        stateTxt = findViewById(R.id.stateTxt);

        // State and country start from the saved values so that initComponent can preselect them
        // in the spinners.
        user = SharedPrefManager.getInstance(this).getUser();
        uid = user.getId();
        state = user.getState();
        country = user.getCountry();
        loggedInWith = user.getLoginType();
        stateTxt.setText(user.getState());
        nameTxt.setText(user.getName());
        emailTxt.setText(user.getEmail());

        // A stored phone that is empty or the literal text "null" counts as absent, so the field
        // is enabled for entry instead of being filled.
        if (user.getPhone().isEmpty() || user.getPhone().equals("null")) {
            phoneTxt.setEnabled(true);
        } else {
            phoneTxt.setText(user.getPhone());
        }

        // Root content view, used as the anchor for the connection Snackbar.
        parent_view = findViewById(android.R.id.content);

        initComponent();

    }

    private void initComponent() {

        ScreenHeader.bind(this, "Edit profile", null);

        stateTxtLayout = findViewById(R.id.stateTxtLayout);

        updateProfile = findViewById(R.id.updateProfile);
        updateProfile.setOnClickListener(this);

        // state list
        stateList = findViewById(R.id.stateList);
        countryList = findViewById(R.id.countryList);

        ArrayAdapter ad = new ArrayAdapter<>(this, R.layout.item_spinner, states);
        ad.setDropDownViewResource(R.layout.item_spinner_dropdown);

        stateList.setAdapter(ad);
        // Every selection becomes the current state, including the placeholder at index 0.
        stateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                state = (String) adapterView.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // countriesList adapter
        arrayCountries = getResources().getStringArray(R.array.countries);
        ArrayAdapter countriesAdapt =
                new ArrayAdapter<>(this, R.layout.item_spinner, arrayCountries);
        countriesAdapt.setDropDownViewResource(R.layout.item_spinner_dropdown);

        countryList.setAdapter(countriesAdapt);
        countryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                country = (String) parent.getItemAtPosition(position);
                // Malaysia uses the fixed state list, so any typed state text is cleared and
                // submitProfile takes the spinner value.
                if (country.equals("Malaysia")) {
                    stateTxt.setText("");
                    stateList.setVisibility(View.VISIBLE);
                    stateTxtLayout.setVisibility(View.GONE);
                } else {
                    // For any other country the free-text field is shown. Its text is kept only
                    // while the country is still the one saved on the user, and the spinner goes
                    // back to the placeholder so it cannot carry a Malaysian state.
                    if (!country.equals(user.getCountry())) {
                        stateTxt.setText("");
                    }
                    stateList.setSelection(0);
                    stateList.setVisibility(View.GONE);
                    stateTxtLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Preselects the saved state by substring match. The loop does not stop, so if several
        // entries contain the value the last one wins; for example, a saved "PERAK" selects index
        // 10.
        if (!state.isEmpty() && !state.equals("null")) {
            for (int i = 0; i < states.length; i++) {
                String toCompare = states[i];
                if (toCompare.contains(state)) {
                    stateList.setSelection(i);
                }
            }
        }

        // Country selection works the same way against the resource list. The listeners attached
        // above receive these selections, which is how the Malaysia/other layout is first applied
        // for the saved country.
        if (!country.isEmpty() && !country.equals("null")) {
            for (int i = 0; i < arrayCountries.length; i++) {
                String arrayCountry = arrayCountries[i];
                if (arrayCountry.contains(country)) {
                    countryList.setSelection(i);
                }
            }
        }

        // Created last; submitProfile shows it while the update request runs.
        progressDialog = new ProgressDialog(this);
    }

    @Override public void onClick(View view) {
        if (view.getId() == R.id.updateProfile) {
            submitProfile();
        }
    }

    @Override public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void submitProfile() {

        name = nameTxt.getText().toString();
        phone = phoneTxt.getText().toString();

        // Typed text wins over the spinner: a non-empty state field replaces whatever the state
        // spinner last set.
        if (!stateTxt.getText().toString().isEmpty()) {
            state = stateTxt.getText().toString();
        }

        // Outside Malaysia an empty text field means no state, even if the spinner last reported a
        // value, so the check below reports a missing state.
        if (!country.equals("Malaysia")) {
            if (stateTxt.getText().toString().isEmpty()) {
                state = "";
            }
        }

        // The checks run in order and stop at the first failure, focusing the field at fault.
        if (!Register.isValidFullname(name)) {
            nameTxt.requestFocus();
            Toast.makeText(this, "Enter valid Full Name!", Toast.LENGTH_SHORT).show();
        } else if (!Register.isValidPhone(phone)) {
            phoneTxt.requestFocus();
            Toast.makeText(this, "Enter valid Phone number!", Toast.LENGTH_SHORT).show();
        } else if (state.equals("SELECT STATE") || state.isEmpty()) {
            stateList.requestFocus();
            Toast.makeText(this, "Please select your state!", Toast.LENGTH_SHORT).show();
        } else if (!CheckInternet.isNetworkStatusAvialable(this)) {

            // Only one indefinite bar is kept. Its Activate action opens settings and clears the
            // reference, so a later failed check can show a new bar.
            if (snackbar == null) {
                snackbar = Snackbar.make(
                        parent_view, "No Internet Connection!",
                        Snackbar.LENGTH_INDEFINITE)
                                   .setAction("Activate", new View.OnClickListener() {
                                       @Override public void onClick(View v) {
                                           setMobileDataEnabled();
                                           snackbar.dismiss();
                                           snackbar = null;
                                       }
                                   });
                snackbar.show();
            }

        } else {
            // If the bar is still up but the connection is back, this tap only dismisses it; the
            // request is sent on the next tap.
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                // Execute update profile API here
                progressDialog.setMessage("Please Wait");
                progressDialog.show();

                // All values are sent as strings, uid included.
                Map<String, String> map = new HashMap<>();
                map.put("uid", String.valueOf(this.uid));
                map.put("name", this.name);
                map.put("phone", this.phone);
                map.put("state", this.state);
                map.put("country", this.country);

                Api.call(
                        this, ApiClient.laravel().updateProfile(new JSONObject(map)),
                        response -> {
                            progressDialog.dismiss();
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // Login type is carried over from the stored user rather than read
                                // from the response; a missing role defaults to 0.
                                User updatedUser = new User(
                                        data.getInt("id"), data.getString("name"),
                                        data.getString("email"), data.getString("phone"),
                                        data.getString("photo"), data.getString("gm_id"),
                                        data.getString("state"), data.getString("country"),
                                        loggedInWith, data.optInt("role", 0)
                                );
                                // Replaces the stored user so that later reads of
                                // SharedPrefManager see the new profile.
                                SharedPrefManager.getInstance(this).userLogin(updatedUser);
                            } catch (JSONException e) {
                                // If the response lacks a field, the stored user is left
                                // unchanged, yet the message toast, RESULT_OK and finish below
                                // still run.
                                e.printStackTrace();
                            }
                            Toast.makeText(
                                    getApplicationContext(), response.optString("message"),
                                    Toast.LENGTH_SHORT
                            ).show();
                            setResult(RESULT_OK);
                            finish();
                        }, error -> {
                            // On failure the screen stays open with the entered values for another
                            // try.
                            progressDialog.dismiss();
                            Api.showError(this, error);
                        }
                );
            }
        }
    }

    // open the wireless settings
    private void setMobileDataEnabled() {
        // if unconnected, redirect to settings.
        Intent dialogIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivityForResult(dialogIntent, 9003);
    }
}
