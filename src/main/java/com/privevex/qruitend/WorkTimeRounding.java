/*
 * Binds a two-button toggle to a workplace's half-hour or full-hour rounding. It loads the stored
 * value and saves each new pick right away. For an event id of zero or less, the whole section is
 * hidden instead. Single-element arrays hold the state the lambdas share: loading marks checks
 * made by code, saving marks a request in flight, and current holds the value the server last
 * confirmed. A pick made during a save is not sent then; the success handler runs save again,
 * which sends the latest checked mode if it still differs.
 */
package com.privevex.qruitend;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The workplace's setting for how worked time is rounded when payroll is computed.
 *
 * <p>Saving happens the moment the admin picks.
 */
public final class WorkTimeRounding {
    private WorkTimeRounding() { }

    private static final String HALF = "half";
    private static final String FULL = "full";

    /**
     * onSaved runs after each save the server accepts.
     */
    public static void bind(AppCompatActivity activity, int eventId, Runnable onSaved) {
        View root = activity.findViewById(R.id.timeRounding);
        if (eventId <= 0) {
            root.setVisibility(View.GONE);
            return;
        }

        MaterialButtonToggleGroup group = activity.findViewById(R.id.timeRoundingGroup);
        TextView help = activity.findViewById(R.id.timeRoundingHelp);

        // While loading is set, checked changes come from the code, not the admin, and are
        // not saved.
        final boolean[] loading = {true};
        // Half is assumed until the load answers.
        final String[] current = {HALF};
        showHelp(help, current[0]);
        // The buttons stay disabled until the load succeeds, so no pick can be made before the
        // stored value is known.
        setEnabled(activity, false);

        // A failure leaves every button disabled.
        Api.call(activity, ApiClient.laravel().payrollSettings(body(activity, eventId, null)), response -> {
            JSONObject data = response.optJSONObject("data");
            // Missing data, or any time_rounding other than "full", is read as half.
            current[0] = data != null && FULL.equals(data.optString("time_rounding")) ? FULL : HALF;
            setEnabled(activity, true);
            check(group, current[0]);
            showHelp(help, current[0]);
            loading[0] = false;
        }, error -> {
            help.setText("Couldn't load the rounding setting: " + error.getMessage());
            // Clearing loading here does not enable the buttons, so the admin cannot pick after a
            // failed load.
            loading[0] = false;
        });

        final boolean[] saving = {false};
        // Held in an array so the runnable can call itself from its own success callback.
        final Runnable[] save = new Runnable[1];
        save[0] = () -> {
            String chosen = checkedMode(group);
            // This check also ends the chain of saves. For example, the admin picks full, then
            // half while that save runs. Success sets current to full, the rerun finds half, which
            // differs, and saves it. The next success reruns, finds half equal to half, and stops.
            if (chosen.equals(current[0])) {
                return;
            }
            saving[0] = true;
            showHelp(help, chosen);
            Api.call(activity, ApiClient.laravel().updatePayrollSettings(body(activity, eventId, chosen)), response -> {
                saving[0] = false;
                current[0] = chosen;
                onSaved.run();
                // A pick made mid-save would otherwise be thrown away.
                save[0].run();
            }, error -> {
                saving[0] = false;
                // Snap back to the stored value, or the widget claims something the server never
                // accepted. The flag stops this restoring check from looking like another edit.
                loading[0] = true;
                check(group, current[0]);
                loading[0] = false;
                showHelp(help, current[0]);
                Api.showError(activity, error);
            });
        };

        group.addOnButtonCheckedListener((button, id, isChecked) -> {
            // A toggle group also reports the button losing its check. Such events, and checks
            // made while loading, are ignored.
            if (!isChecked || loading[0]) {
                return;
            }
            // The help text follows the pick at once, even while an earlier save is in flight. The
            // pick itself is sent when that save succeeds.
            showHelp(help, id == R.id.timeRoundingFull ? FULL : HALF);
            if (!saving[0]) {
                save[0].run();
            }
        });
    }

    private static String checkedMode(MaterialButtonToggleGroup group) {
        // When no button is checked, the mode reads as half.
        return group.getCheckedButtonId() == R.id.timeRoundingFull ? FULL : HALF;
    }

    /**
     * With a null rounding, the body only names the user and workplace, which is what the load
     * request sends.
     */
    private static JSONObject body(AppCompatActivity activity, int eventId, String rounding) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", String.valueOf(SharedPrefManager.getInstance(activity).getUser().getId()));
            body.put("ev_id", String.valueOf(eventId));
            if (rounding != null) {
                body.put("time_rounding", rounding);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    private static void check(MaterialButtonToggleGroup group, String rounding) {
        group.check(FULL.equals(rounding) ? R.id.timeRoundingFull : R.id.timeRoundingHalf);
    }

    private static void setEnabled(AppCompatActivity activity, boolean enabled) {
        activity.findViewById(R.id.timeRoundingHalf).setEnabled(enabled);
        activity.findViewById(R.id.timeRoundingFull).setEnabled(enabled);
    }

    private static void showHelp(TextView help, String rounding) {
        help.setText(FULL.equals(rounding)
            ? "Clock-in 8:30 counts from 9:00, clock-out 20:59 at 20:00. Overtime counts in full hours. "
                + "Applies to every payroll for this workplace."
            : "Clock-in 8:31 counts from 9:00, clock-out 21:29 at 21:00. Overtime counts in half hours. "
                + "Applies to every payroll for this workplace.");
    }
}
