/*
 * Lets an admin see staff shift requests for a chosen number of months and settle them one at a
 * time. onCreate finishes at once unless the user is logged in and is an admin. load then fetches
 * the list, keeps each JSON object from the reply's data array, and shows an empty state when
 * nothing is left. Tapping a row opens one of three flows, chosen from the request's kind and
 * scan_type: a missed scan-in handed to MissedShifts.review, closing a forgotten split, or
 * entering the real end of an open shift. A successful approval removes only that row from the
 * adapter.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftRequestsActivity extends AppCompatActivity {
    /** The shift length used to prefill the end time of an open shift. */
    private static final long DEFAULT_SHIFT_MS = 8 * ShiftTimes.HOUR_MS;

    private final Adapter adapter = new Adapter();
    private View emptyState;
    private TextView emptyTitle, emptyBody;
    private ProgressDialog progressDialog;
    /**
     * Set from PeriodFilter.bind; its months() goes into every load, and its texts fill the empty
     * state.
     */
    private PeriodFilter period;
    /** Bumped by every load, so a reply for a period no longer picked is dropped. */
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = SharedPrefManager.getInstance(this).getUser();
        // isAdmin is only reached when isLoggedIn is true, because of short-circuit evaluation.
        // The return is needed because finish() does not stop onCreate, and the code below would
        // look up views in a layout that was never set.
        if (!SharedPrefManager.getInstance(this).isLoggedIn() || !user.isAdmin()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_shift_requests);
        ScreenHeader.bind(this, "Shift requests", "Shifts left open, and staff who forgot to scan in");

        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyBody = findViewById(R.id.emptyBody);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the admin cannot dismiss it while an approval started in approve is
        // still running; approve dismisses it in both callbacks.
        progressDialog.setCancelable(false);

        RecyclerView recycler = findViewById(R.id.list);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        // The listener reloads whenever the admin picks another period; the first fetch is started
        // explicitly on the next line.
        period = PeriodFilter.bind(this, "requests", 6, months -> load());
        load();
    }

    /**
     * Builds a fresh object holding the logged-in user's id as a string, shared by load and
     * approve. A JSONException is rethrown unchecked, so callers need no checked handling.
     */
    private JSONObject params() {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", String.valueOf(SharedPrefManager.getInstance(this).getUser().getId()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    private void load() {
        JSONObject params = params();
        try {
            params.put("months", String.valueOf(period.months()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        // The empty state is hidden and the shimmer shown until a reply arrives.
        emptyState.setVisibility(View.GONE);
        LoadingShimmer.show(this);
        final int gen = ++generation;
        Api.call(this, ApiClient.laravel().listShiftUnlocks(params), response -> {
            // Suppose the admin picks two periods quickly, so generation goes from 2 to 3. The
            // slower first reply still carries gen 2 and is ignored, so it cannot overwrite the
            // newer list. The shimmer is hidden by the reply that counts.
            if (gen != generation) return;
            LoadingShimmer.hide(this);
            adapter.setItems(parse(response));
            emptyTitle.setText(period.emptyTitle());
            // The period hint only helps when a shorter period may be hiding requests.
            emptyBody.setText(period.months() < 6
                    ? period.emptyHint()
                    : "Requests appear here when staff ask to scan again.");
            showEmptyIfNeeded();
        }, error -> {
            if (gen != generation) return;
            LoadingShimmer.hide(this);
            // Clearing the list keeps rows from an earlier period from standing beside the error
            // message.
            adapter.setItems(new ArrayList<>());
            emptyTitle.setText("Couldn't load shift requests");
            emptyBody.setText(error.getMessage());
            emptyState.setVisibility(View.VISIBLE);
        });
    }

    private void showEmptyIfNeeded() {
        emptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing or non-array data value gives an empty list, and entries that are not objects are
     * skipped. For example, [{...}, 5, null] yields one item.
     */
    private static List<JSONObject> parse(JSONObject response) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray data = response.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static String displayName(JSONObject request) {
        String name = request.optString("name").trim();
        // Falls back to the email when the name is blank. The result can still be empty, which
        // onBindViewHolder handles.
        return name.isEmpty() ? request.optString("email").trim() : name;
    }

    /** True when staff forgot to scan in and ask for the shift's start to be added. */
    private static boolean isMissedBegin(JSONObject request) {
        return "missed_begin".equals(request.optString("kind"));
    }

    /** True when this request asks to close a forgotten split rather than to scan again. */
    private static boolean isSplit(JSONObject request) {
        return !isMissedBegin(request) && "out".equals(request.optString("scan_type"));
    }

    /** Shows a server time so a request reads the same everywhere it appears. */
    private static String display(String serverFormatted) {
        return ShiftTimes.display(serverFormatted);
    }

    private void showApproveDialog(JSONObject request) {
        // missed_begin is tested first, and isSplit also excludes it, so each request reaches
        // exactly one of the three flows.
        if (isMissedBegin(request)) {
            MissedShifts.review(this, request, () -> {
                adapter.remove(request);
                showEmptyIfNeeded();
            });
            return;
        }
        if (isSplit(request)) {
            showCloseSplitDialog(request);
            return;
        }

        Date began = ShiftTimes.parseServer(request.optString("began_at"));
        // A missing or unparseable began_at shows a toast, and no dialog opens.
        if (began == null) {
            Toast.makeText(this, "This request has no start time.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The prefilled end is the start plus eight hours, cut to the minute. A start of 07:15:30
        // gives 15:15.
        Calendar endAt = ShiftTimes.at(began.getTime() + DEFAULT_SHIFT_MS);

        View content = LayoutInflater.from(this).inflate(R.layout.dialog_shift_end_time, null);
        TextInputLayout endLayout = content.findViewById(R.id.endTimeLayout);
        endLayout.setHelperText("Within 24 hours of the start");
        TextView endTxt = content.findViewById(R.id.endTimeTxt);
        // bindField changes endAt in place when the admin picks a time, so later reads of endAt
        // see the latest pick. No change callback is needed.
        ShiftTimes.bindField(this, endLayout, endTxt, endAt, null);

        String event = request.optString("ev_title").trim();
        // The positive button gets a null listener here and is replaced after show(). As a result,
        // tapping Approve no longer closes the dialog by itself, and approve decides whether it
        // stays open.
        AlertDialog dialog = Dialogs.builder(this)
            .setTitle("End " + displayName(request) + "'s shift")
            .setMessage("Began " + display(request.optString("began_at"))
                + (event.isEmpty() ? "" : " at " + event)
                + ". Enter when it really ended. It's saved as END SHIFT for payroll, and they can scan again.")
            .setView(content)
            .setPositiveButton("Approve", null)
            .setNegativeButton("Cancel", null)
            .show();
        // forServer(endAt) runs at click time, so it sends whatever the admin last picked, not the
        // prefilled value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            approve(request, ShiftTimes.forServer(endAt), dialog, endLayout));
    }

    private void showCloseSplitDialog(JSONObject request) {
        String event = request.optString("ev_title").trim();
        AlertDialog dialog = Dialogs.builder(this)
            .setTitle("Close " + displayName(request) + "'s day")
            .setMessage("They pressed SPLIT SHIFT at " + display(request.optString("began_at"))
                + (event.isEmpty() ? "" : " at " + event)
                + " and didn't come back. The day closes at the split time and counts in payroll, and they can scan again.")
            .setPositiveButton("Close day", null)
            .setNegativeButton("Cancel", null)
            .show();
        // Passing no end time means approve sends no end_time. Passing no layout means any error
        // closes this dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            approve(request, null, dialog, null));
    }

    /**
     * @param endTime the shift's end for an open shift, null when closing a forgotten split.
     */
    private void approve(JSONObject request, String endTime, AlertDialog dialog, TextInputLayout endLayout) {
        JSONObject params = params();
        try {
            // optInt gives 0 when the request carries no id.
            params.put("id", request.optInt("id"));
            if (endTime != null) {
                params.put("end_time", endTime);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        progressDialog.setMessage("Please Wait");
        progressDialog.show();
        Api.call(this, ApiClient.laravel().approveShiftUnlock(params), response -> {
            progressDialog.dismiss();
            dialog.dismiss();
            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
            adapter.remove(request);
            showEmptyIfNeeded();
        }, error -> {
            progressDialog.dismiss();

            // A rejected end time is shown on the end time field and keeps the dialog open;
            // any other error closes the dialog.
            JSONObject body = error.getBody();
            // Only the open-shift dialog passes an endLayout, so errors from a split closing
            // always go on to the generic branch.
            if (endLayout != null && error.isRejected()
                    && body != null && "end_time".equals(body.optString("field"))) {
                endLayout.setError(error.getMessage());
                return;
            }

            dialog.dismiss();
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            // After a rejection, the list is fetched again so the rows match the server's current
            // state.
            if (error.isRejected()) {
                load();
            }
        });
    }

    /**
     * An inner class, so rows can call the activity's showApproveDialog and the static helpers
     * directly.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final List<JSONObject> items = new ArrayList<>();

        void setItems(List<JSONObject> newItems) {
            items.clear();
            // Copies into the adapter's own list, so later changes to the caller's list do not
            // affect the rows. Then every row is redrawn.
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        /**
         * Removes a row once its request no longer needs deciding, rather than reloading the
         * whole list.
         */
        void remove(JSONObject request) {
            // Returns early when the request is no longer in the list, for example after a reload
            // replaced the items with new objects.
            int position = items.indexOf(request);
            if (position < 0) {
                return;
            }
            items.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.employees_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            JSONObject request = items.get(position);
            String name = displayName(request);
            String event = request.optString("ev_title").trim();

            holder.name.setText(name.isEmpty() ? "No name" : name);
            // Two lines fit the optional event title line plus one detail line.
            holder.detail.setMaxLines(2);
            // There is one detail text for each of the three flows, tested in the same order as in
            // showApproveDialog.
            String detail = isMissedBegin(request)
                ? "Forgot to scan in: "
                    + ShiftTimes.dayAndTime(request.optString("claimed_begin"))
                    + " – " + ShiftTimes.time(request.optString("ended_at"))
                : isSplit(request)
                ? "Split at " + display(request.optString("began_at"))
                    + ", didn't come back"
                : "Began " + display(request.optString("began_at")) + ", no END SHIFT";
            holder.detail.setText((event.isEmpty() ? "" : event + "\n") + detail);
            // offsetByCodePoints keeps a first character outside the basic plane from being cut in
            // half. An empty name shows "?".
            holder.initial.setText(name.isEmpty() ? "?"
                : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase());

            // The listener is set again on every bind because holders are reused for other
            // requests.
            holder.row.setOnClickListener(v -> showApproveDialog(request));
        }

        class Holder extends RecyclerView.ViewHolder {
            final View row;
            final TextView initial, name, detail;

            Holder(@NonNull View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.row);
                initial = itemView.findViewById(R.id.initial);
                name = itemView.findViewById(R.id.name);
                detail = itemView.findViewById(R.id.detail);
            }
        }
    }
}
