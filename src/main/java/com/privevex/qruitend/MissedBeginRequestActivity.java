/*
 * Collects a begin time and a reason for a missed BEGIN SHIFT scan and submits them through the
 * scanQr endpoint with shift_action set to missed_begin. The begin time is held in one Calendar
 * that ShiftTimes.bindField shows and send() formats for the server. The checkbox records whether
 * the shift has already ended and is sent as shift_ended. Success shows a non-cancelable dialog
 * whose OK returns to EventListing with RESULT_OK. onFailed maps server field errors back onto the
 * matching input.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;
import com.privevex.qruitend.network.ApiError;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/** Lets a guest who forgot to scan in ask an admin to add the missing
 *  BEGIN SHIFT, with a begin time and a reason. */
public class MissedBeginRequestActivity extends AppCompatActivity {

    /**
     * Extra keys shared by intent() and send(); the event id is sent as ev_id, and the location
     * only when one was given.
     */
    private static final String EXTRA_EVENT_ID = "ev_id";
    private static final String EXTRA_LOCATION = "location";
    /** The begin time is pre-filled this many hours before now. */
    private static final int DEFAULT_SHIFT_HOURS = 8;

    /**
     * Set to the moment the activity is created. onCreate then moves it back by
     * DEFAULT_SHIFT_HOURS, so opening the screen at 17:30 pre-fills 09:30 the same day.
     */
    private final Calendar begin = ShiftTimes.now();
    private TextInputLayout beginLayout;
    private TextInputLayout reasonLayout;
    private EditText reasonTxt;
    private CheckBox shiftEndedCheck;
    private ProgressDialog progressDialog;

    /**
     * Builds the launch intent; eventId and location are read back from it only when the request
     * is sent.
     */
    static Intent intent(Context context, String eventId, String location) {
        return new Intent(context, MissedBeginRequestActivity.class)
                .putExtra(EXTRA_EVENT_ID, eventId)
                .putExtra(EXTRA_LOCATION, location);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_begin_request);
        ScreenHeader.bind(this, "Forgot to scan in", "Ask an admin to add your BEGIN SHIFT");

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user can't dismiss it while the request is in flight; both result
        // paths dismiss it.
        progressDialog.setCancelable(false);

        beginLayout = findViewById(R.id.beginTimeLayout);
        reasonLayout = findViewById(R.id.reasonLayout);
        reasonTxt = findViewById(R.id.reasonTxt);
        shiftEndedCheck = findViewById(R.id.shiftEndedCheck);
        TextView shiftEndedHint = findViewById(R.id.shiftEndedHint);
        // The hint only changes when the checkbox is toggled, so the text shown before the first
        // toggle is whatever the layout provides.
        shiftEndedCheck.setOnCheckedChangeListener((button, ended) -> shiftEndedHint.setText(ended
                ? "This scan is your END SHIFT."
                : "Still working: once an admin approves your begin time, scan END SHIFT when you finish."));

        // Default begin time: one shift length before now; the end time shown is now.
        begin.add(Calendar.HOUR_OF_DAY, -DEFAULT_SHIFT_HOURS);
        // The end time shown beside this field is the current moment at creation and is for
        // display only; send() does not include it.
        ShiftTimes.bindField(this, beginLayout, findViewById(R.id.beginTimeTxt), begin, null);
        ((TextView) findViewById(R.id.endTimeTxt)).setText(
                ShiftTimes.format("d MMM yyyy, HH:mm").format(ShiftTimes.now().getTime()));

        // Clears the reason error as soon as the text changes, so the message from an empty check
        // or a failed send doesn't linger.
        reasonTxt.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) { reasonLayout.setError(null); }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        findViewById(R.id.sendBtn).setOnClickListener(v -> send());
        findViewById(R.id.cancelBtn).setOnClickListener(v -> finish());
    }

    private void send() {
        // A null Editable counts as empty, and trimming means a reason made only of spaces is
        // rejected before any request.
        String reason = reasonTxt.getText() == null ? ""
                : reasonTxt.getText().toString().trim();
        if (reason.isEmpty()) {
            reasonLayout.setError("Explain why you forgot to scan in");
            reasonTxt.requestFocus();
            return;
        }
        // Both errors are cleared first so that only errors from this attempt are shown.
        reasonLayout.setError(null);
        beginLayout.setError(null);

        JSONObject params = new JSONObject();
        try {
            params.put("uid", String.valueOf(SharedPrefManager.getInstance(this).getUser().getId()));
            params.put("ev_id", getIntent().getStringExtra(EXTRA_EVENT_ID));
            params.put("type", "normal");
            params.put("shift_action", "missed_begin");
            params.put("begin_time", ShiftTimes.forServer(begin));
            params.put("reason", reason);
            // Sent as "1" when the user says the shift is over, otherwise as "0".
            params.put("shift_ended", shiftEndedCheck.isChecked() ? "1" : "0");
            String location = getIntent().getStringExtra(EXTRA_LOCATION);
            if (location != null) params.put("location", location);
        } catch (JSONException e) {
            // Every value put here is a string, so a JSONException is rethrown unchecked rather
            // than handled.
            throw new IllegalStateException(e);
        }

        progressDialog.setMessage("Sending request…");
        progressDialog.show();

        // The success dialog can't be cancelled, so OK is the only way out and always runs done().
        Api.call(this, ApiClient.laravel().scanQr(params),
                response -> {
                    progressDialog.dismiss();
                    Dialogs.builder(this)
                            .setTitle("Request sent")
                            .setMessage(response.optString("message"))
                            .setPositiveButton("OK", (dialog, which) -> done())
                            .setCancelable(false)
                            .show();
                },
                this::onFailed);
    }

    /** Shows a validation error on the field the server names; any other
     *  failure goes to a dialog. */
    private void onFailed(ApiError error) {
        progressDialog.dismiss();
        JSONObject body = error.getBody();
        // The field name is read only for a rejected error that has a body; otherwise it stays
        // empty and the error falls through to the dialog.
        String field = error.isRejected() && body != null ? body.optString("field") : "";
        if ("begin_time".equals(field)) {
            beginLayout.setError(error.getMessage());
        } else if ("reason".equals(field)) {
            reasonLayout.setError(error.getMessage());
        } else {
            Dialogs.builder(this)
                    .setTitle(error.isRejected() ? "Couldn't send the request" : "Something went wrong")
                    .setMessage(error.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Reports RESULT_OK to a caller that started this screen for a result, opens the event list
     * and closes this screen.
     */
    private void done() {
        setResult(RESULT_OK);
        startActivity(new Intent(this, EventListing.class));
        finish();
    }
}
