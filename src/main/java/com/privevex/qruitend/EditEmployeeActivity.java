/*
 * Lets a signed-in admin edit one employee, passed in as a JSON string extra, and posts the
 * changed record to the server. onCreate fills the form from that JSON and setUpLocation picks the
 * country and state inputs. trackChanges then keeps a snapshot of form() as loadedForm, so
 * updateSaveButton enables Save only while the current form differs from it. save checks the name
 * when it changed and the phone when it is non-empty and changed, adds uid and id, and sends the
 * request; server field errors map back to inputs through fieldLayout. A separate dialog sets a
 * new password, and a successful edit of the signed-in user rewrites the stored session user.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class EditEmployeeActivity extends AppCompatActivity {

    /**
     * Intent extra key; its value must be the employee record as a JSON string, or the screen
     * closes in onCreate.
     */
    public static final String EXTRA_EMPLOYEE = "employee";

    private TextInputLayout nameLayout, phoneLayout, addressLayout, positionLayout, stateTxtLayout;
    private TextInputEditText nameTxt, emailTxt, phoneTxt, addressTxt, positionTxt, stateTxt;
    private Spinner countryList, stateList;
    private MaterialButtonToggleGroup roleGroup;
    private ProgressDialog progressDialog;
    private JSONObject employee;
    private Button saveBtn;

    /**
     * Stays null until trackChanges runs, which makes updateSaveButton do nothing while the form
     * is still being filled.
     */
    private String loadedForm;

    /**
     * Selecting this country swaps the free-text state field for the fixed STATES spinner; it is
     * also the default when the stored country is blank or unknown.
     */
    private static final String MALAYSIA = "Malaysia";
    private static final String SELECT_STATE = "SELECT STATE";

    private String[] countries;
    /**
     * Index 0 is a placeholder, and form() records it as an empty state.
     */
    private static final String[] STATES = {
            SELECT_STATE, "KUALA LUMPUR", "LABUAN", "PUTRAJAYA", "JOHOR", "KEDAH",
            "KELANTAN", "MELAKA", "NEGERI SEMBILAN", "PAHANG", "PERAK", "PERLIS",
            "PENANG", "SABAH", "SARAWAK", "SELANGOR", "TERENGGANU"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User admin = SharedPrefManager.getInstance(this).getUser();
        // A missing extra or malformed JSON leaves employee null, which closes the screen below.
        try {
            employee = new JSONObject(getIntent().getStringExtra(EXTRA_EMPLOYEE));
        } catch (JSONException | NullPointerException e) {
            employee = null;
        }

        // Because of short-circuiting, admin.isAdmin() is only reached once the session is logged
        // in; a non-admin or unusable record ends the activity before any layout is set.
        if (!SharedPrefManager.getInstance(this).isLoggedIn() || !admin.isAdmin() || employee == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_employee);

        String name = employee.optString("name").trim();
        String email = employee.optString("email").trim();
        // The header subtitle falls back to the email when the stored name is blank.
        ScreenHeader.bind(this, "Edit employee", name.isEmpty() ? email : name);

        nameLayout = findViewById(R.id.nameLayout);
        phoneLayout = findViewById(R.id.phoneLayout);
        addressLayout = findViewById(R.id.addressLayout);
        positionLayout = findViewById(R.id.positionLayout);
        stateTxtLayout = findViewById(R.id.stateTxtLayout);

        nameTxt = findViewById(R.id.nameTxt);
        emailTxt = findViewById(R.id.emailTxt);
        phoneTxt = findViewById(R.id.phoneTxt);
        addressTxt = findViewById(R.id.addressTxt);
        positionTxt = findViewById(R.id.positionTxt);
        stateTxt = findViewById(R.id.stateTxt);
        countryList = findViewById(R.id.countryList);
        stateList = findViewById(R.id.stateList);
        roleGroup = findViewById(R.id.roleGroup);

        nameTxt.setText(name);
        emailTxt.setText(email);
        phoneTxt.setText(employee.optString("phone"));
        addressTxt.setText(employee.optString("address"));
        positionTxt.setText(employee.optString("position"));

        // Only the string "1" counts as admin, so a missing or other role shows as employee.
        boolean isAdmin = "1".equals(employee.optString("role"));
        roleGroup.check(isAdmin ? R.id.roleAdmin : R.id.roleEmployee);

        // An admin can't demote themselves.
        if (employee.optInt("id") == admin.getId()) {
            findViewById(R.id.roleEmployee).setEnabled(false);
            ((TextView) findViewById(R.id.roleHelp))
                    .setText("You can't remove your own admin access.");
        }

        // Ask before granting admin access to someone who doesn't have it yet.
        roleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Registered after the initial check above, so filling the form never prompts. It
            // compares against the loaded role, so re-selecting admin for someone who already is
            // one asks nothing.
            if (isChecked && checkedId == R.id.roleAdmin && !"1".equals(employee.optString("role"))) {
                confirmMakeAdmin(name);
            }
        });

        FormErrors.clearOnEdit(nameLayout);
        FormErrors.clearOnEdit(phoneLayout);
        FormErrors.clearOnEdit(addressLayout);
        FormErrors.clearOnEdit(positionLayout);

        setUpLocation(employee.optString("country").trim(), employee.optString("state").trim());

        progressDialog = new ProgressDialog(this);
        // The Save button must exist before trackChanges, which disables it.
        saveBtn = ScreenHeader.action(this, "Save", view -> save());
        // Must run after every field and the location inputs are filled, so the snapshot matches
        // the loaded record and Save starts disabled.
        trackChanges();

        findViewById(R.id.setPasswordBtn).setOnClickListener(
                v -> showSetPassword(name.isEmpty() ? email : name));
    }

    private void showSetPassword(String who) {
        MaterialAlertDialogBuilder builder = Dialogs.builder(this);
        View view = LayoutInflater.from(builder.getContext()).inflate(
                R.layout.dialog_set_password, null, false);

        ((TextView) view.findViewById(R.id.setPasswordMessage)).setText(
                who + " will sign in with this password from now on. Use 8+ characters with a letter, a number and a symbol, and no spaces.");

        TextInputLayout newLayout = view.findViewById(R.id.newPasswordLayout);
        TextInputLayout confirmLayout = view.findViewById(R.id.confirmPasswordLayout);
        TextInputEditText newTxt = view.findViewById(R.id.newPasswordTxt);
        TextInputEditText confirmTxt = view.findViewById(R.id.confirmPasswordTxt);

        FormErrors.clearOnEdit(newLayout);
        FormErrors.clearOnEdit(confirmLayout);

        AlertDialog dialog = builder.setTitle("Set new password")
                .setView(view)
                .setPositiveButton("Set password", null)
                .setNegativeButton("Cancel", null)
                .create();

        // Replace the default click so the dialog stays open while input is invalid.
        dialog.setOnShowListener(shown -> {
            // Set inside the show listener because getButton only returns the button once the
            // dialog is shown; this click handler returns without dismissing on bad input.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                String newPassword = newTxt.getText() == null ? "" : newTxt.getText().toString();
                String confirm = confirmTxt.getText() == null ? "" : confirmTxt.getText().toString();

                // An empty password gives "Enter a new password", one that fails
                // PasswordRules.allMet gives the rules message, and one that passes gives null,
                // after which the confirmation is checked.
                String error = newPassword.isEmpty() ? "Enter a new password"
                        : PasswordRules.allMet(newPassword) ? null
                        : "Use 8+ characters with a letter, a number and a symbol, and no spaces";
                if (error != null) {
                    FormErrors.show(newLayout, error);
                    newTxt.requestFocus();
                    return;
                }

                error = RegisterRules.confirmError(newPassword, confirm);
                if (error != null) {
                    FormErrors.show(confirmLayout, error);
                    confirmTxt.requestFocus();
                    return;
                }

                // The dialog stays open here; only a successful request dismisses it.
                setPassword(dialog, newLayout, newPassword);
            });
        });

        // The keyboard action on the confirm field runs the same validation as tapping the button.
        confirmTxt.setOnEditorActionListener((v, action, event) ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());

        dialog.show();
    }

    /**
     * Sends the signed-in user's id as uid and the edited employee's id as id, both as strings,
     * alongside the new password.
     */
    private void setPassword(AlertDialog dialog, TextInputLayout newLayout, String newPassword) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", String.valueOf(SharedPrefManager.getInstance(this).getUser().getId()));
            body.put("id", employee.optString("id"));
            body.put("password", newPassword);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }

        progressDialog.setMessage("Setting password…");
        progressDialog.show();

        Api.call(this, ApiClient.laravel().setEmployeePassword(body),
                response -> {
                    progressDialog.dismiss();
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(),
                            "Password updated", Toast.LENGTH_SHORT).show();
                },
                error -> {
                    progressDialog.dismiss();
                    // A server error naming the password field is shown inline under the new
                    // password, and the dialog stays open for another try; any other error goes to
                    // the generic handler.
                    if (error.getBody() != null
                            && "password".equals(error.getBody().optString("field"))) {
                        FormErrors.show(newLayout, error.getMessage());
                        return;
                    }
                    Api.showError(this, error);
                });
    }

    private void trackChanges() {
        // Snapshot of the loaded form that updateSaveButton compares against.
        loadedForm = form().toString();
        saveBtn.setEnabled(false);

        TextWatcher changed = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        };

        nameTxt.addTextChangedListener(changed);
        phoneTxt.addTextChangedListener(changed);
        addressTxt.addTextChangedListener(changed);
        positionTxt.addTextChangedListener(changed);
        stateTxt.addTextChangedListener(changed);

        // A second checked listener next to the admin confirmation; both fire on each toggle, so a
        // reverted toggle also refreshes Save.
        roleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> updateSaveButton());

        // Email is not watched because form() does not include it, so it cannot enable Save.
        stateList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                updateSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateSaveButton() {
        if (loadedForm == null) {
            return;
        }
        // form() puts its keys in the same order every time, so equal values give equal strings.
        // Typing a letter and deleting it returns to the loaded string and disables Save again,
        // and trailing spaces alone never enable it because fields are trimmed.
        saveBtn.setEnabled(!form().toString().equals(loadedForm));
    }

    private void confirmMakeAdmin(String name) {
        // A one-element array so the button lambda can set a flag the dismiss listener reads.
        final boolean[] confirmed = {false};

        Dialogs.builder(this)
                .setTitle("Give admin access?")
                .setMessage((name.isEmpty() ? "This person" : name) + " will be able to manage "
                        + "employees, change other people's access and use the salary calculator. "
                        + "It takes effect on their next login after you save.")
                .setPositiveButton("Make admin", (dialog, which) -> confirmed[0] = true)
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(dialog -> {
                    // Revert the toggle unless the change was confirmed.
                    if (!confirmed[0]) {
                        // The dismiss listener also runs after "Make admin", which is why the flag
                        // is checked; Cancel or a tap outside switches the toggle back to
                        // employee.
                        roleGroup.check(R.id.roleEmployee);
                    }
                })
                .show();
    }

    private void setUpLocation(String country, String state) {
        countries = getResources().getStringArray(R.array.countries);

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(
                this, R.layout.item_spinner, countries);
        countryAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        countryList.setAdapter(countryAdapter);

        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(
                this, R.layout.item_spinner, STATES);
        stateAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        stateList.setAdapter(stateAdapter);

        // A blank stored country becomes Malaysia; a stored country not in the array, compared
        // case-insensitively, also falls back to Malaysia, and if even that is absent the first
        // entry is used.
        int countryAt = indexOf(countries, country.isEmpty() ? MALAYSIA : country);
        if (countryAt < 0) {
            countryAt = indexOf(countries, MALAYSIA);
        }
        countryList.setSelection(Math.max(countryAt, 0), false);

        // For Malaysia the stored state is matched case-insensitively, and an unmatched state
        // selects the placeholder; other countries put the stored state in the free-text field.
        boolean isMalaysia = MALAYSIA.equals(countries[Math.max(countryAt, 0)]);
        if (isMalaysia) {
            stateList.setSelection(Math.max(indexOf(STATES, state), 0), false);
        } else {
            stateTxt.setText(state);
        }
        showStateField(isMalaysia);

        // Set after the initial selections, so only later country changes swap the state inputs
        // and refresh Save.
        countryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Switching country keeps both state inputs' contents; form() reads only the one
                // that matches the selected country.
                showStateField(MALAYSIA.equals(countries[pos]));
                updateSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showStateField(boolean isMalaysia) {
        stateList.setVisibility(isMalaysia ? View.VISIBLE : View.GONE);
        stateTxtLayout.setVisibility(isMalaysia ? View.GONE : View.VISIBLE);
    }

    /**
     * Case-insensitive linear search; returns -1 when no entry matches.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Trimmed field text, with "" when the field has no Editable.
     */
    private static String text(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private JSONObject form() {
        // Relies on the country spinner always having a selected position.
        String country = countries[countryList.getSelectedItemPosition()];
        String state;
        if (MALAYSIA.equals(country)) {
            int at = stateList.getSelectedItemPosition();
            // Positions 0 (placeholder) and -1 (nothing selected) both become an empty state.
            state = (at <= 0) ? "" : STATES[at];
        } else {
            state = text(stateTxt);
        }

        JSONObject body = new JSONObject();
        try {
            // The cleaned name is used both for change detection and for validation in save.
            body.put("name", RegisterRules.cleanName(text(nameTxt)));
            body.put("phone", text(phoneTxt));
            body.put("address", text(addressTxt));
            body.put("country", country);
            body.put("state", state);
            body.put("position", text(positionTxt));
            // Encodes the role the same way as the loaded record, "1" or "0", so an untouched
            // toggle matches the snapshot.
            body.put("role", roleGroup.getCheckedButtonId() == R.id.roleAdmin ? "1" : "0");
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        return body;
    }

    private void save() {
        JSONObject body = form();

        // Only validate fields that changed.
        String name = body.optString("name");
        String phone = body.optString("phone");

        // An unchanged name skips validation even if it would fail the current rules; the phone is
        // checked only when it is non-empty and differs from the trimmed stored value.
        String nameError = name.equals(employee.optString("name").trim()) ? null : RegisterRules.nameError(name);
        String phoneError = null;

        if (!phone.isEmpty() && !phone.equals(employee.optString("phone").trim())) {
            phoneError = RegisterRules.phoneError(phone);
        }

        // Only the first failing field is shown: name before phone.
        if (nameError != null) {
            FormErrors.show(nameLayout, nameError);
            nameTxt.requestFocus();
            return;
        }
        if (phoneError != null) {
            FormErrors.show(phoneLayout, phoneError);
            phoneTxt.requestFocus();
            return;
        }

        try {
            // uid and id are added after validation, on this request body only, and never reach
            // the snapshot comparison.
            body.put("uid", String.valueOf(SharedPrefManager.getInstance(this).getUser().getId()));
            body.put("id", employee.optString("id"));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }

        progressDialog.setMessage("Saving…");
        progressDialog.show();

        Api.call(this, ApiClient.laravel().updateEmployee(body),
                response -> {
                    progressDialog.dismiss();

                    // Refresh the stored session when the edited employee is the signed-in user.
                    updateMeIfEdited(response.optJSONObject("data"));

                    Toast.makeText(getApplicationContext(), "Changes saved", Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the calling screen that the record changed.
                    setResult(RESULT_OK);
                    finish();
                },
                error -> {
                    progressDialog.dismiss();
                    // A missing error body becomes "", which fieldLayout maps to null, so the
                    // generic error handler is used.
                    TextInputLayout field = fieldLayout(error.getBody() == null ? "" : error.getBody().optString("field"));
                    if (field != null) {
                        FormErrors.show(field, error.getMessage());
                    } else {
                        Api.showError(this, error);
                    }
                });
    }

    private TextInputLayout fieldLayout(String name) {
        switch (name) {
            case "name": return nameLayout;
            case "phone": return phoneLayout;
            case "address": return addressLayout;
            case "position": return positionLayout;
            // State errors are shown inline only when the free-text state field is visible; with
            // the Malaysia spinner they fall through to the generic error.
            case "state": return stateTxtLayout.getVisibility() == View.VISIBLE ? stateTxtLayout : null;
            default: return null;
        }
    }

    /**
     * Builds a new session User that keeps the stored id, email, photo, gmId and login type but
     * takes name, phone, state, country and role from the server response, then stores it through
     * userLogin.
     */
    private void updateMeIfEdited(JSONObject me) {
        User user = SharedPrefManager.getInstance(this).getUser();

        // Missing response data or a different employee id leaves the stored session untouched.
        if (me == null || me.optInt("id") != user.getId()) {
            return;
        }

        user = new User(
                user.getId(),
                me.optString("name"),
                user.getEmail(),
                me.optString("phone"),
                user.getPhoto(),
                user.getGmId(),
                me.optString("state"),
                me.optString("country"),
                user.getLoginType(),
                me.optInt("role")
        );

        SharedPrefManager.getInstance(this).userLogin(user);
    }
}
