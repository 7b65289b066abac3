/*
 * Gates the QR scanner behind a biometric check, a scan passcode, or both, as set by two stored
 * preferences. With biometrics off it goes straight to the passcode dialog or the scanner. With
 * biometrics on, a ViewModel checks availability and publishes states, which render turns into a
 * prompt, a dialog or a finish. An enabled passcode replaces the enrollment and unsupported
 * dialogs and is offered through the prompt's negative button. Success starts
 * QrCodeScannerActivity and finishes; each other exit sets RESULT_CANCELED and finishes.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.privevex.qruitend.biometric.BiometricAuthState;
import com.privevex.qruitend.biometric.BiometricAuthViewModel;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.Map;

import org.json.JSONObject;

public class BiometricGateActivity extends AppCompatActivity {

  private BiometricAuthViewModel viewModel;
  private TextView statusText;
  private boolean hasReturnedFromSettings = false;
  /**
   * Read once in onCreate, so a change to the setting while this screen is open has no effect
   * until it is created again.
   */
  private boolean passcodeOn;

  /**
   * Registered as a field initializer because result launchers must be registered before the
   * activity starts; whatever settings return, availability is checked again.
   */
  private final ActivityResultLauncher<Intent> enrollmentLauncher =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        hasReturnedFromSettings = true;
        viewModel.checkAvailability(getApplicationContext(), true);
      });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_biometric_gate);

    statusText = findViewById(R.id.biometricGateStatusText);
    SharedPrefManager prefs = SharedPrefManager.getInstance(this);
    passcodeOn = prefs.isScanPasscodeEnabled();

    // biometric lock off -> passcode if enabled, otherwise straight to the scanner
    if (prefs.getBiometricEnabled() != 1) {
      if (passcodeOn) askPasscode();
      else openScannerAndFinish();
      // Returning here leaves viewModel null, which is only safe because render, the prompt and
      // the enrollment launcher are never reached on this path.
      return;
    }

    viewModel = new ViewModelProvider(this).get(BiometricAuthViewModel.class);
    // render receives each published state; registering it before the initial check means the
    // result of that check is rendered.
    viewModel.getState().observe(this, this::render);
    viewModel.ensureInitialCheck(getApplicationContext());
  }

  private void render(BiometricAuthState state) {
    BiometricAuthState.Status status = state.getStatusIfNotHandled();
    // A null status means there is nothing new to act on, so render does nothing.
    if (status == null) return;

    switch (status) {
      case READY_FOR_PROMPT:
        statusText.setText(R.string.biometric_checking);
        showBiometricPrompt();
        break;
      case NOT_ENROLLED:
        // An enabled passcode takes the place of the enrollment dialog, and likewise of the
        // unsupported dialog below, so no biometric hardware is needed in that case.
        if (passcodeOn) { askPasscode(); break; }
        showEnrollmentDialog(state.getMessage());
        break;
      case NOT_SUPPORTED:
        if (passcodeOn) { askPasscode(); break; }
        showBlockingDialog(state.getMessage());
        break;
      case SUCCESS:
        openScannerAndFinish();
        break;
      case FAILED:
        // FAILED always shows the fixed failure text, while ERROR shows the message carried in the
        // state.
        showErrorAndFinish(getString(R.string.biometric_auth_failed));
        break;
      case ERROR:
        showErrorAndFinish(state.getMessage());
        break;
      case CANCELLED:
        setResult(RESULT_CANCELED);
        finish();
        break;
      default:
        break;
    }
  }

  private void showBlockingDialog(String message) {
    Dialogs.builder(this)
        .setTitle(R.string.biometric_gate_title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.biometric_ok, (dialog, which) -> {
          setResult(RESULT_CANCELED);
          finish();
        })
        .show();
  }

  private void showEnrollmentDialog(String message) {
    Dialogs.builder(this)
        .setTitle(R.string.biometric_gate_title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.biometric_open_settings, (dialog, which) ->
            enrollmentLauncher.launch(viewModel.getEnrollmentIntent(getApplicationContext())))
        .setNegativeButton(R.string.biometric_cancel, (dialog, which) -> {
          setResult(RESULT_CANCELED);
          finish();
        })
        .show();
  }

  private void showBiometricPrompt() {
    BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            viewModel.onPromptResult(BiometricAuthState.Status.SUCCESS, null);
          }

          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            // the negative button opens the passcode fallback when it is enabled
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON && passcodeOn) {
              askPasscode();
              return;
            }
            // The remaining cancel reasons become CANCELLED, which finishes with RESULT_CANCELED;
            // any other code becomes ERROR with the system's text.
            if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                || errorCode == BiometricPrompt.ERROR_CANCELED) {
              viewModel.onPromptResult(BiometricAuthState.Status.CANCELLED, null);
            } else {
              viewModel.onPromptResult(BiometricAuthState.Status.ERROR, String.valueOf(errString));
            }
          }

          @Override
          public void onAuthenticationFailed() {
            // One unmatched biometric only shows a toast; the prompt stays open for another try
            // and no state is published.
            Toast.makeText(BiometricGateActivity.this,
                R.string.biometric_auth_failed, Toast.LENGTH_SHORT).show();
          }
        });

    // Device credential is not allowed here, so BiometricPrompt requires negative button text,
    // which doubles as the passcode entry when that option is on.
    int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(getString(R.string.biometric_gate_title))
        .setSubtitle(getString(R.string.biometric_prompt_subtitle))
        .setAllowedAuthenticators(authenticators)
        .setNegativeButtonText(getString(passcodeOn
            ? R.string.passcode_use : R.string.biometric_cancel))
        .build();

    prompt.authenticate(promptInfo);
  }

  private void askPasscode() {
    statusText.setText(R.string.passcode_gate_status);
    // On submit, the passcode is verified on the server with the fields from ScanPasscode.body; on
    // failure the dialog stays open and shows the error, and it closes only on success.
    PasscodeDialog.show(this,
        getString(R.string.passcode_gate_title),
        getString(R.string.passcode_gate_message),
        getString(R.string.passcode_open_scanner),
        (passcode, dialog) -> {
          Map<String, Object> params = ScanPasscode.body(this);
          params.put("passcode", passcode);
          Api.call(this, ApiClient.laravel().verifyScanPasscode(new JSONObject(params)),
              response -> {
                dialog.dismiss();
                openScannerAndFinish();
              },
              error -> dialog.showError(error.getMessage()));
        },
        () -> {
          setResult(RESULT_CANCELED);
          finish();
        },
        getString(R.string.passcode_forgot),
        () -> ScanPasscode.forgot(this, done -> {
          // A finished forgot flow ends the gate as cancelled; otherwise the passcode dialog is
          // shown again.
          if (done) {
            setResult(RESULT_CANCELED);
            finish();
          } else {
            askPasscode();
          }
        }));
  }

  private void openScannerAndFinish() {
    // finish after starting the scanner removes the gate from the back stack, so back from the
    // scanner does not return here.
    startActivity(new Intent(this, QrCodeScannerActivity.class));
    finish();
  }

  private void showErrorAndFinish(String message) {
    // A null message falls back to the generic failure text.
    Toast.makeText(this, message == null ? getString(R.string.biometric_auth_failed) : message,
        Toast.LENGTH_LONG).show();
    setResult(RESULT_CANCELED);
    finish();
  }
}
