package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;
import com.privevex.qruitend.network.ApiError;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/** forgotten scans and the shared shift-times prompt used to correct them */
final class MissedShifts {
    /**
     * prefilled gap between the scan and the suggested begin, used only by fixUnended()
     */
    private static final int DEFAULT_SHIFT_HOURS = 8;

    private MissedShifts() {}

    /** begin/end pair prompt. begin/end are prefilled wall clocks, end may be null
     * (the end field is hidden). `neutral` is optional. the button listeners are set
     * after show() so a click doesn't dismiss the dialog by itself. shared by every flow below */
    static Form show(Context c, String title, String message,
            Calendar begin, Calendar end,
            String posLabel, OnSubmit onPos,
            String neutral, OnSubmit onNeutral) {
        View form = LayoutInflater.from(c).inflate(R.layout.dialog_shift_times, null);
        ((TextView) form.findViewById(R.id.shiftTimesMessage)).setText(message);
        TextInputLayout beginLayout = form.findViewById(R.id.beginTimeLayout);
        TextInputLayout endLayout = form.findViewById(R.id.endTimeLayout);
        ShiftTimes.bindField(c, beginLayout, form.findViewById(R.id.beginTimeTxt), begin, null);
        // a null end leaves the end field hidden and Form.end null, so hasEnd() is false and
        // showFieldError() never routes end_time here
        if (end != null) ShiftTimes.bindField(c, endLayout, form.findViewById(R.id.endTimeTxt), end, null);
        else endLayout.setVisibility(View.GONE);

        AlertDialog.Builder b = Dialogs.builder(c).setTitle(title).setView(form)
                .setPositiveButton(posLabel, null).setNegativeButton("Cancel", null);
        if (neutral != null) b.setNeutralButton(neutral, null);
        AlertDialog d = b.show();

        Form f = new Form(d, begin, end, beginLayout, endLayout);
        // the Form is built before the listeners, so a click reads review()'s endedCheck, which is
        // set after show() returns
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onPos.submit(f));
        if (neutral != null)
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> onNeutral.submit(f));
        return f;
    }

    /** a shift that was never scanned: pick when they started and when they ended,
     * saved as a BEGIN + END pair */
    static void addShift(Context c, int userId, int evId, String yyyyMmDd, Runnable onDone) {
        // the prompt opens at 9:00 to 17:00 on the chosen day, to be edited
        Calendar begin = ShiftTimes.onDay(yyyyMmDd, 9);
        Calendar end = ShiftTimes.onDay(yyyyMmDd, 17);
        show(c, "Shift times: " + ShiftTimes.format("d MMM yyyy").format(begin.getTime()),
                "Enter the shift they forgot to scan. It's saved as BEGIN SHIFT and END SHIFT, and paid by its hours.",
                begin, end, "Save",
                f -> {
                    JSONObject body = adminBody(c, userId, evId, f.begin);
                    put(body, "end_time", ShiftTimes.forServer(f.end));
                    send(c, ApiClient.laravel().addMissedShift(body), f, onDone);
                }, null, null);
    }

    /** forgot-to-begin case: their scan (at the given wall-clock time) becomes the END,
     * and the begin is prefilled 8 hours earlier */
    static void fixUnended(Context c, int userId, int evId, String yyyyMmDd, String clockTime,
            Runnable onDone) {
        // a clockTime without ':' or with non-numbers throws and is swallowed, so ended keeps the
        // day's 0 hour or only the parsed hour
        Calendar ended = ShiftTimes.onDay(yyyyMmDd, 0);
        String[] hm = clockTime.split(":");
        try {
            ended.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            ended.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        } catch (RuntimeException ignored) {}
        // subtracting millis crosses midnight, e.g. a 06:30 scan gives a 22:30 begin on the day
        // before
        Calendar begin = ShiftTimes.at(ended.getTimeInMillis() - DEFAULT_SHIFT_HOURS * ShiftTimes.HOUR_MS);

        show(c, "They forgot to scan in?",
                "Their scan at " + clockTime + " becomes END SHIFT. "
                        + "Enter when the shift really began.",
                begin, null, "Save",
                f -> send(c, ApiClient.laravel().addMissedShift(adminBody(c, userId, evId, f.begin)), f, onDone),
                null, null);
    }

    /** review a worker's forgot-to-scan-in request. the end is prefilled from their scan;
     * unticking "shift ended" saves only the begin, and they scan END SHIFT later */
    static void review(Context c, JSONObject req, Runnable onDone) {
        Calendar begin = wallClock(req.optString("claimed_begin"));
        Calendar end = wallClock(req.optString("ended_at"));
        String who = req.optString("name").trim();
        String event = req.optString("ev_title").trim();
        String reason = req.optString("reason").trim();
        // an absent flag counts as ended, so the box starts ticked
        boolean claimEnded = req.optBoolean("shift_ended", true);
        Form form = show(c,
                (who.isEmpty() ? "They" : who) + " forgot to scan in",
                "They scanned at " + ShiftTimes.display(req.optString("ended_at"))
                        + (event.isEmpty() ? "" : " at " + event)
                        + " and say their shift began at " + ShiftTimes.display(req.optString("claimed_begin"))
                        + "."
                        + (reason.isEmpty() ? "" : "\n\nTheir explanation: \u201c" + reason + "\u201d")
                        + (claimEnded ? "" : "\n\nThey say they're still working.")
                        + "\n\nLeft already? Keep \u201cTheir shift has ended\u201d ticked: the scan is their END SHIFT."
                        + " Still working? Untick it: only the begin is saved, and they scan END SHIFT later.",
                begin, end, "Approve",
                f -> {
                    JSONObject body = adminBody(c, req.optInt("id"));
                    put(body, "begin_time", ShiftTimes.forServer(f.begin));
                    // JSONObject.NULL keeps the key as an explicit null, where a Java null would
                    // drop it from the body
                    put(body, "end_time", f.hasEnd() ? ShiftTimes.forServer(f.end) : JSONObject.NULL);
                    send(c, ApiClient.laravel().approveShiftUnlock(body), f, onDone);
                },
                "Reject", f -> send(c, ApiClient.laravel().rejectShiftRequest(adminBody(c, req.optInt("id"))), f, onDone));

        CheckBox ended = form.dialog.findViewById(R.id.shiftEndedCheck);
        ended.setVisibility(View.VISIBLE);
        // the listener is registered before setChecked() so the initial state can show or hide the
        // end field
        ended.setOnCheckedChangeListener((b, checked) -> {
            form.endLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            // a stale error on a hidden field would reappear when it is shown again
            form.endLayout.setError(null);
        });
        ended.setChecked(claimEnded);
        form.endedCheck = ended;
    }

    /** parse a stored server time into a picker-field calendar, falling back to now */
    private static Calendar wallClock(String stored) {
        Date d = ShiftTimes.parseServer(stored);
        // a missing or unparsable time prefills now
        return ShiftTimes.at(d != null ? d.getTime() : ShiftTimes.now().getTimeInMillis());
    }

    private static void send(Context c, Call<JSONObject> call, Form f, Runnable onDone) {
        ProgressDialog loading = new ProgressDialog(c);
        // back and outside taps can't close it; only the response callbacks do
        loading.setCancelable(false);
        loading.setMessage("Please Wait");
        loading.show();
        Api.call(Api.ownerOf(c), call,
                res -> {
                    loading.dismiss();
                    f.dialog.dismiss();
                    Toast.makeText(c, res.optString("message"), Toast.LENGTH_SHORT).show();
                    if (onDone != null) onDone.run();
                },
                err -> {
                    loading.dismiss();
                    // on true the prompt stays open and onDone is not run
                    if (f.showFieldError(err)) return; // invalid times stay editable, inline
                    f.dialog.dismiss(); // any other error closes the prompt
                    Toast.makeText(c, err.getMessage(), Toast.LENGTH_LONG).show();
                    if (err.isRejected() && onDone != null) onDone.run(); // refresh the list
                });
    }

    private static JSONObject adminBody(Context c, int shiftRequestId) {
        JSONObject b = new JSONObject();
        // uid is the signed-in admin's id, apart from the worker's user_id; ids go as strings
        put(b, "uid", String.valueOf(SharedPrefManager.getInstance(c).getUser().getId()));
        put(b, "id", shiftRequestId);
        return b;
    }

    private static JSONObject adminBody(Context c, int userId, int evId, Calendar begin) {
        JSONObject b = new JSONObject();
        put(b, "uid", String.valueOf(SharedPrefManager.getInstance(c).getUser().getId()));
        put(b, "user_id", String.valueOf(userId));
        put(b, "ev_id", String.valueOf(evId));
        put(b, "begin_time", ShiftTimes.forServer(begin));
        return b;
    }

    private static void put(JSONObject body, String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            // put() only throws for a null key or a non-finite number, so this is rethrown
            // unchecked and callers skip the checked exception
            throw new IllegalStateException(e);
        }
    }

    /** the open {@link #show} dialog, handed to its button callbacks */
    static final class Form {
        final AlertDialog dialog;
        final Calendar begin;
        final Calendar end;
        final TextInputLayout beginLayout;
        final TextInputLayout endLayout;
        CheckBox endedCheck; // set by review() only
        Form(AlertDialog dialog, Calendar begin, Calendar end,
                TextInputLayout beginLayout, TextInputLayout endLayout) {
            this.dialog = dialog;
            this.begin = begin;
            this.end = end;
            this.beginLayout = beginLayout;
            this.endLayout = endLayout;
        }

        /** the end is saved only when the prompt collects one AND review()
         * didn't untick it (flows without the checkbox always save the end they showed) */
        boolean hasEnd() {
            return end != null && (endedCheck == null || endedCheck.isChecked());
        }

        /** route server field errors onto the prompt's own inputs; false if no field matched */
        boolean showFieldError(ApiError err) {
            JSONObject body = err.getBody();
            // only rejected errors with a body carry a field; anything else gives "" and falls
            // through to false
            String field = err.isRejected() && body != null ? body.optString("field") : "";
            if ("begin_time".equals(field)) {
                beginLayout.setError(err.getMessage());
                return true;
            }
            // the end != null check keeps begin-only prompts from flagging a field they never
            // showed
            if ("end_time".equals(field) && end != null) {
                // tick the box so the disputed end field is visible again
                if (endedCheck != null) endedCheck.setChecked(true);
                endLayout.setError(err.getMessage());
                return true;
            }
            return false;
        }
    }

    /** prompt button callback, receiving the open form */
    interface OnSubmit {
        void submit(Form form);
    }
}
