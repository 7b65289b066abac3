/*
 * Lets the signed-in user change their password. submitForm checks that both fields hold at least
 * six characters and stops with an offline snackbar when there is no connection. Otherwise it
 * posts the uid with the old and new passwords to the changePassword endpoint while a progress
 * dialog is shown. Success shows the server's message and closes the screen; a rejection marks the
 * current-password field, and other errors appear as a toast.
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
import java.util.Map;

import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity implements View.OnClickListener {
    private TextInputEditText oldPasswordTxt, newPasswordTxt;
    private TextInputLayout oldPasswordLayout, newPasswordLayout;
    private String oldPassword, newPassword;
    private User user;
    private Button sentBtn, cancelBtn;
    /**
     * Created once in initComponent and reused for every submit.
     */
    ProgressDialog progressDialog;

    private View parent_view;
    /**
     * Non-null only while the offline notice is shown, which keeps a second notice from stacking
     * on top.
     */
    private Snackbar snackbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_layout);

        parent_view = findViewById(android.R.id.content);
        initComponent();
        // Loaded after the views; only its id is read, and only when a submit builds its request.
        user = SharedPrefManager.getInstance(this).getUser();

    }

    private void initComponent() {
        ScreenHeader.bind(this, "Change Password", null);

        oldPasswordTxt = findViewById(R.id.oldPasswordTxt);
        newPasswordTxt = findViewById(R.id.newPasswordTxt);
        oldPasswordLayout = findViewById(R.id.oldPasswordLayout);
        newPasswordLayout = findViewById(R.id.newPasswordLayout);
        sentBtn = findViewById(R.id.sentBtn);
        sentBtn.setOnClickListener(this);
        cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.sentBtn) {
            submitForm();
        } else if (id == R.id.cancelBtn) {
            finish();
        }
    }

    public void submitForm() {
        // Both values are read at submit time, so edits made after a failed attempt are picked up
        // on the next tap.
        oldPassword = oldPasswordTxt.getText().toString();
        newPassword = newPasswordTxt.getText().toString();

        // Clears earlier errors first, so only the field that fails this attempt is flagged.
        oldPasswordLayout.setErrorEnabled(false);
        newPasswordLayout.setErrorEnabled(false);

        // Length is the only local rule: "abc12" (5 characters) is refused here, while "abc123"
        // goes on to the server.
        if (oldPassword.length() < 6) {
            oldPasswordTxt.requestFocus();
            oldPasswordLayout.setErrorEnabled(true);
            oldPasswordLayout.setError("Enter old password!");
            return;
        }
        if (newPassword.length() < 6) {
            newPasswordTxt.requestFocus();
            newPasswordLayout.setErrorEnabled(true);
            newPasswordLayout.setError("Enter new password!");
            return;
        }


        //check internet connection
        if (!CheckInternet.isNetworkStatusAvialable(this)) {
            // When offline, nothing is sent and the method returns; the user taps Send again once
            // connected.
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
            // If a snackbar is still up and the network is back, this tap dismisses it and sends.
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                snackbar.dismiss();
                snackbar = null;
            }
        }

        // Both callbacks dismiss the dialog as their first step, so it does not outlive the
        // request.
        progressDialog.setMessage("Please Wait");
        progressDialog.show();

        // All values are strings, and uid is the stored user's id converted to text.
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);

        Api.call(this, ApiClient.laravel().changePassword(new JSONObject(params)), response -> {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
            // Beyond the toast, closing the screen is the only sign of success.
            finish();
        }, error -> {
            progressDialog.dismiss();
            if (error.isRejected()) {
                // Rejected by the server — flag the current password field.
                FormErrors.show(oldPasswordLayout, "That isn't your current password.");
                oldPasswordTxt.requestFocus();
            } else {
                // Failures that are not rejections show their message as a toast instead of
                // marking a field.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setMobileDataEnabled() {
        // Opens the system wireless settings so the user can connect before tapping Send again.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
