/*
 * Screen where a user enters an email address to request a password reset from the backend. The
 * send button first validates the address and then checks connectivity. When offline, it shows a
 * single indefinite snackbar whose action opens the wireless settings. When online, it removes
 * that snackbar and posts the email while a progress dialog is shown. On success, the server's
 * message is toasted and the screen closes; a rejection whose message contains "not found" becomes
 * an inline error on the email field, and any other failure is toasted.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity implements View.OnClickListener {
/**
 * Created once in initComponent and shown only while the reset request is in flight.
 */
ProgressDialog progressDialog;
/**
 * Root content view that the offline snackbar is anchored to.
 */
private View parent_view;
    private Button sentBtn;
    private Button cancelBtn;
    private TextInputEditText emailTxt;
    /**
     * The address read from the field at the latest submit.
     */
    private String email;
private TextInputLayout emailLayout;

    /**
     * Non-null only while the offline snackbar is on screen, so repeated taps while offline don't
     * stack several snackbars.
     */
    private Snackbar snackbar = null;

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponent looks up its views.
        setContentView(R.layout.forgot_password_layout);
        parent_view = findViewById(android.R.id.content);
        initComponent();
    }


    /**
     * Both buttons route their clicks to this activity's onClick, which tells them apart by view
     * id.
     */
    private void initComponent() {
        ScreenHeader.bind(this, "Forgot Password", null);


        emailTxt = findViewById(R.id.emailTxt);
        emailLayout = findViewById(R.id.emailLayout);
        sentBtn = findViewById(R.id.sentBtn);
        sentBtn.setOnClickListener(this);
        cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);
        progressDialog = new ProgressDialog(ForgotPassword.this);
    }

    @Override
    public void onClick(View v) {
int id = v.getId();
if (id == R.id.sentBtn) {
        submitForm();
} else if (id == R.id.cancelBtn) {
        finish();
}
    }

    /**
     * Runs on each tap of the send button.
     */
    public void submitForm(){
        email = emailTxt.getText().toString();

        // The previous error is cleared first so that a corrected address doesn't keep a stale
        // message.
        emailLayout.setErrorEnabled(false);

        // An invalid address stops here, before the network check, so no request is sent and no
        // snackbar is shown.
        if (!Register.isValidEmail(email)) {
            emailTxt.requestFocus();
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Enter valid Email Address!");
            return;
        }

        boolean hasNetwork = CheckInternet.isNetworkStatusAvialable(ForgotPassword.this);
        if (!hasNetwork) {
            if (snackbar == null) {
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Activate", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setMobileDataEnabled();
                                // Nulling the field lets a later offline submit build a fresh
                                // snackbar.
                                snackbar.dismiss();
                                snackbar = null;
                            }
                        });
                snackbar.show();
            }
        } else {
            // Back online, a snackbar left from an earlier tap goes, and the request is sent.
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
            progressDialog.setMessage("Please Wait");
            progressDialog.show();

            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            // Both callbacks dismiss the dialog, so it does not stay up after either outcome.
            Api.call(this, ApiClient.laravel().forgotPassword(new JSONObject(params)), response -> {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                finish();
            }, err -> {
                progressDialog.dismiss();
                // The match is case-insensitive under the root locale; for example, "User Not
                // Found" gives the inline error, while "Server error" gives a toast.
                if (err.isRejected()
                        && err.getMessage().toLowerCase(Locale.ROOT).contains("not found")) {
                    FormErrors.show(emailLayout, "No account uses this email.");
                    emailTxt.requestFocus();
                } else {
                    Toast.makeText(getApplicationContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Opens the system wireless settings so the user can turn on a connection.
     */
    private void setMobileDataEnabled() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivityForResult(intent, 9003);
    }

    /**
     * The home/up action in the action bar closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
