/*
 * Registration screen that checks name, email, phone and a password with confirmation, then sends
 * them to the server along with the device's Android ID and brand/model. Field checks come from
 * RegisterRules and per-field error display goes through FormErrors. The password instead has a
 * rule checklist recoloured by updatePasswordRules, and the confirm box gets live feedback from
 * updateConfirmState. Both read the shared passwordSubmitted flag: until it is set, unmet rules
 * look pending rather than failed. submitRegister validates every field and focuses the top-most
 * invalid one; otherwise it checks connectivity and calls the register endpoint, and server
 * rejections are routed back to the named field by showServerError.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Register extends AppCompatActivity implements View.OnClickListener {
    private View parent_view;
    private Button registerBtn;
    private View loginBtn;
    private Snackbar snackbar = null;

    private String name, email, phone, password, conPassword;
    private String deviceId, deviceModel;
    private TextInputEditText fullName, emailTxt, phoneTxt, passwordTxt, loginConfirmPwd;
    private TextInputLayout nameLayout, emailLayout, phoneLayout, passwordLayout, confirmPwdLayout;
    private TextView ruleLength, ruleLetter, ruleNumber, ruleSymbol, ruleSpaces;
    /**
     * Set to true by submitRegister or by the password layout's callback, and never set back to
     * false here; it switches setRule from pending to failed styling and lets updatePasswordRules
     * show the password error text.
     */
    private boolean passwordSubmitted;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.register_layout);

        // finish() does not end onCreate, so the rest of setup below still runs after Dashboard is
        // started.
        if (SharedPrefManager.getInstance(this).isLoggedIn()) {
            finish();
            startActivity(new Intent(this, Dashboard.class));
        }

        // get Android ID
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // get Device Model
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        // Brand and model joined with one space, for example "Brand Model"; sent as deviceModel in
        // the register request.
        deviceModel = manufacturer + " " + model;

        Log.d("DeviceID", "onCreate: " + deviceId);

        parent_view = findViewById(android.R.id.content);

        initComponent();
    }

    private void initComponent() {
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.home_bg));

        findViewById(R.id.back).setOnClickListener(v -> finish());

        fullName = findViewById(R.id.fullName);
        emailTxt = findViewById(R.id.emailTxt);
        phoneTxt = findViewById(R.id.phoneTxt);
        passwordTxt = findViewById(R.id.passwordTxt);
        loginConfirmPwd = findViewById(R.id.loginConfirmPwd);

        nameLayout = findViewById(R.id.nameLayout);
        emailLayout = findViewById(R.id.emailLayout);
        phoneLayout = findViewById(R.id.phoneLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        confirmPwdLayout = findViewById(R.id.confirmPwdLayout);

        // Name, email and phone each get their RegisterRules check as the validator, with no extra
        // view or callback; the two password layouts below pass null as validator and supply a
        // view and a callback instead.
        FormErrors.attach(nameLayout, RegisterRules::nameError, null, null);
        FormErrors.attach(emailLayout, RegisterRules::emailError, null, null);
        FormErrors.attach(phoneLayout, RegisterRules::phoneError, null, null);

        // Password shows a live rule checklist instead of error text.
        ruleLength = findViewById(R.id.ruleLength);
        ruleLetter = findViewById(R.id.ruleLetter);
        ruleNumber = findViewById(R.id.ruleNumber);
        ruleSymbol = findViewById(R.id.ruleSymbol);
        ruleSpaces = findViewById(R.id.ruleSpaces);
        // One watcher serves both password boxes, so typing in either one recolours the checklist
        // and refreshes the confirm feedback; false keeps the mismatch error hidden while the
        // confirmation is still shorter than the password.
        TextWatcher passwordWatcher = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePasswordRules();
                updateConfirmState(false);
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        };
        passwordTxt.addTextChangedListener(passwordWatcher);
        loginConfirmPwd.addTextChangedListener(passwordWatcher);
        // The checklist view is passed where the other fields pass nothing, and the callback marks
        // the form as submitted only when the field has text, so from then on unmet rules turn
        // red.
        FormErrors.attach(passwordLayout, null,
                findViewById(R.id.passwordRules),
                () -> {
                    // An empty field does not turn the checklist red.
                    if (passwordTxt.length() > 0) {
                        passwordSubmitted = true;
                        updatePasswordRules();
                    }
                });
        // The confirm error is forced only when the confirmation has text, so an untouched confirm
        // box stays quiet.
        FormErrors.attach(confirmPwdLayout, null, confirmPwdLayout,
                () -> updateConfirmState(loginConfirmPwd.length() > 0));

        registerBtn = findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(this);
        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);

        // Done on the confirm box submits exactly like the register button; returning true
        // consumes that action, and any other action falls through to default handling.
        loginConfirmPwd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitRegister();
                return true;
            }

            return false;
        });

        // Created once and reused for every request; both the success and the error callback
        // dismiss it.
        progressDialog = new ProgressDialog(Register.this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.registerBtn) {
            submitRegister();
        } else if (id == R.id.loginBtn) {
            finish();
        }
    }

    public void submitRegister() {
        // Names have inner whitespace collapsed, while email and phone are only trimmed; passwords
        // are read untouched, so spaces count against the checklist. Example: "  Ann   Lee "
        // becomes "Ann Lee".
        name = RegisterRules.cleanName(fullName.getText().toString());
        email = RegisterRules.clean(emailTxt.getText().toString());
        phone = RegisterRules.clean(phoneTxt.getText().toString());
        password = passwordTxt.getText().toString();
        conPassword = loginConfirmPwd.getText().toString();

        boolean cancel = false;
        View focusView = null;

        String nameErr = RegisterRules.nameError(name);
        String emailErr = RegisterRules.emailError(email);
        String phoneErr = RegisterRules.phoneError(phone);
        FormErrors.show(nameLayout, nameErr);
        FormErrors.show(emailLayout, emailErr);
        FormErrors.show(phoneLayout, phoneErr);
        if (nameErr != null || emailErr != null || phoneErr != null) {
            cancel = true;
            // Focus goes to the top-most invalid field.
            focusView = nameErr != null ? fullName
                    : emailErr != null ? emailTxt : phoneTxt;
        }
        // Submitting turns the rule checklist into enforcement and shows
        // any confirmation mismatch.
        passwordSubmitted = true;
        updatePasswordRules();
        updateConfirmState(true);
        // The password and confirm checks use the same RegisterRules calls the checklist and
        // confirm box just displayed, so cancel agrees with what the user sees; focus moves here
        // only if no earlier field failed, so a bad email plus a bad password focuses the email.
        String passwordErr = RegisterRules.passwordError(password);
        if (passwordErr != null) {
            cancel = true;
            if (focusView == null) focusView = passwordTxt;
        }
        String confirmErr = RegisterRules.confirmError(password, conPassword);
        if (confirmErr != null) {
            cancel = true;
            if (focusView == null) focusView = loginConfirmPwd;
        }

        // Whenever cancel is true focusView is also set, because each branch that sets cancel also
        // fills focusView if it is still null.
        if (cancel) {
            focusView.requestFocus();
        } else {
            if (!CheckInternet.isNetworkStatusAvialable(this)) {
                // One indefinite snackbar is kept in the field so repeated offline submits do not
                // stack copies; its action opens wireless settings and clears the field so a later
                // offline submit can show it again.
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
            } else {
                // Back online: any leftover offline snackbar is removed before the request starts.
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }

                progressDialog.setMessage("Please Wait");
                progressDialog.show();

                Map<String, Object> jsonParams = new HashMap<String, Object>();
                jsonParams.put("email", email);
                jsonParams.put("password", password);
                jsonParams.put("name", name);
                jsonParams.put("phone", phone);
                jsonParams.put("deviceId", deviceId);
                jsonParams.put("deviceModel", deviceModel);

                // Create JSON Object
                JSONObject registerFormJSON = new JSONObject(jsonParams);

                // On success the screen closes and the server's "message" is toasted. On failure,
                // a rejected error carries a body whose "field" names the input at fault and goes
                // through showServerError; any other error is shown as a long toast.
                Api.call(this,
                        ApiClient.laravel().register(registerFormJSON),
                        json -> {
                            progressDialog.dismiss();
                            finish();
                            Toast.makeText(getApplicationContext(), json.optString("message"),
                                    Toast.LENGTH_SHORT).show();
                        },
                        error -> {
                            progressDialog.dismiss();
                            if (error.isRejected()) {
                                showServerError(error.getBody().optString("field"),
                                        error.getMessage());
                            } else {
                                Toast.makeText(getApplicationContext(), error.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    private void setMobileDataEnabled(){
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Opens the system wireless settings screen so the user can turn a connection on.
        startActivityForResult(intent, 9003);
    }

    // The rules themselves live in RegisterRules.
    public static boolean isValidFullname(String fullname) {
        return RegisterRules.nameError(fullname) == null;
    }

    /**
     * Each returns true only when RegisterRules gives no message, so empty or whitespace-only
     * input fails.
     */
    public static boolean isValidEmail(String email) {
        return RegisterRules.emailError(email) == null;
    }

    public static boolean isValidPhone(String phone) {
        return RegisterRules.phoneError(phone) == null;
    }

    /** Shows the server's message next to the field it names, or as a
     *  toast when no known field is named. An "already registered"
     *  message is always shown on the email field. */
    private void showServerError(String field, String message) {
        // Matching uses Locale.ROOT so it does not depend on the device language; when it matches,
        // the server's field and wording are both replaced.
        if (message != null && message.toLowerCase(Locale.ROOT)
                .contains("already registered")) {
            field = "email";
            message = "This email is already registered. Log in instead.";
        }
        // Any unknown or null field name, for example "deviceId", maps to null and falls back to a
        // toast.
        TextInputLayout target = "name".equals(field) ? nameLayout
                : "email".equals(field) ? emailLayout
                : "phone".equals(field) ? phoneLayout
                : "password".equals(field) ? passwordLayout : null;
        if (target == null) {
            Toast.makeText(getApplicationContext(), message,
                    Toast.LENGTH_LONG).show();
            return;
        }
        FormErrors.show(target, message);
        // getEditText can return null for a layout without an edit text child, so the focus
        // request is guarded.
        if (target.getEditText() != null) target.getEditText().requestFocus();
    }

    /** Recolours the rule lines from the current password and updates the
     *  password field's error. */
    private void updatePasswordRules() {
        // Null text counts as empty, so every rule shows as unmet.
        String p = passwordTxt.getText() == null ? ""
                : passwordTxt.getText().toString();
        setRule(ruleLength, PasswordRules.hasMinLength(p));
        setRule(ruleLetter, PasswordRules.hasLetter(p));
        setRule(ruleNumber, PasswordRules.hasNumber(p));
        setRule(ruleSymbol, PasswordRules.hasSymbol(p));
        boolean noSpaces = PasswordRules.hasNoSpaces(p);
        // The spaces line is shown only when the hasNoSpaces check fails, so it appears only when
        // needed.
        ruleSpaces.setVisibility(noSpaces ? View.GONE : View.VISIBLE);
        setRule(ruleSpaces, noSpaces);
        // Once the password satisfies the checklist, any stale error is
        // cleared immediately.
        if (PasswordRules.allMet(p)) {
            FormErrors.show(passwordLayout, null);
        } else if (passwordSubmitted) {
            FormErrors.show(passwordLayout, RegisterRules.passwordError(p));
        }
    }

    /**
     * Three looks: met uses the met icon in green, unmet after submission uses the failed icon in
     * red, and unmet before submission uses the pending icon in the subtitle colour.
     */
    private void setRule(TextView rule, boolean met) {
        int icon = met ? R.drawable.ic_rule_met
                : (passwordSubmitted ? R.drawable.ic_rule_failed
                : R.drawable.ic_rule_pending);
        int color = met ? R.color.home_icon_green
                : (passwordSubmitted ? R.color.red_700 : R.color.home_subtitle);
        rule.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        rule.setTextColor(ContextCompat.getColor(this, color));
        // Screen readers get the state as text, not only as the icon colour.
        rule.setContentDescription(rule.getText() + (met ? ", done" : ", not yet"));
    }

    /** Live feedback under the confirm box. No error is shown while the
     *  confirmation is empty or shorter than the password, unless
     *  forceError is set. */
    private void updateConfirmState(boolean forceError) {
        String p = passwordTxt.getText() == null ? ""
                : passwordTxt.getText().toString();
        String c = loginConfirmPwd.getText() == null ? ""
                : loginConfirmPwd.getText().toString();
        // A match needs a non-empty confirmation, so two empty boxes are never reported as
        // matching.
        if (!c.isEmpty() && c.equals(p)) {
            // Clearing the error and disabling it also removes the space reserved for error text
            // beneath the box.
            confirmPwdLayout.setError(null);
            confirmPwdLayout.setErrorEnabled(false);
            confirmPwdLayout.setHelperText("Passwords match");
            confirmPwdLayout.setHelperTextColor(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.home_icon_green)));
        } else if (forceError || (!c.isEmpty() && c.length() >= p.length())) {
            confirmPwdLayout.setHelperText(null);
            confirmPwdLayout.setError(RegisterRules.confirmError(p, c));
        } else {
            confirmPwdLayout.setError(null);
            confirmPwdLayout.setErrorEnabled(false);
            confirmPwdLayout.setHelperText(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen, just like the back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
