/*
 * Shows the people on one event or membership list as an expandable list, with each person's
 * attendance scans as child rows, and opens an export of that list in a browser. onCreate reads
 * the list id and type from the launching intent and binds the header and period filter. It then
 * loads through getEvents, unless the device is offline: in that case a snackbar opens wireless
 * settings and the load runs when that screen returns. getEvents fills parallel per-row arrays
 * from the response and hands them to the adapter. Expanding a row records that person's uid, so
 * the export can be narrowed to them.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEventJoinList extends AppCompatActivity implements View.OnClickListener{

    ExpandableListView simpleList;
    private Button exportData;
    private String evID;
    private String evType;
    /**
     * Uid of the row selected by expanding it, or empty when no row is selected. onClick adds it
     * to the export URL only when it is non-empty. The group-expand listener sets it and every
     * getEvents clears it. Collapsing a row leaves it set.
     */
    private String userId;
    private User user;

    private View parent_view;
    private Snackbar snackbar = null;

    /**
     * Parallel per-row arrays: index i in each one describes the same person. They start as one
     * empty string each and are replaced only by a load that returns rows, so after an empty or
     * failed load they still hold the earlier rows while the list is hidden.
     */
    String[] evGuestID = {""};
    String[] evUid = {""};
    String[] scanTime = {""};
    String[] userName = {""};
    String[] userEmail = {""};
    String[] userPhone = {""};
    String[] userState = {""};
    String[] verify = {""};
    // Per-entry attendence rows: parallel per top-level row, list of sub-row tokens.
    ArrayList<String[]> attCreatedAt = new ArrayList<>();
    /**
     * One String[] is appended to each of these four lists per row, in response order, so
     * attIds.get(i) belongs to row i. For example, a row with three scans adds a length-3 array to
     * each list at position i, so attLabels.get(i)[k] labels the scan whose id is
     * attIds.get(i)[k].
     */
    ArrayList<String[]> attIds = new ArrayList<>();
    ArrayList<String[]> attLabels = new ArrayList<>();
    ArrayList<String[]> attRoles = new ArrayList<>();

    /**
     * Raw "data" array of the latest successful response, stored even when it is empty.
     */
    private JSONArray data;
    private PeriodFilter period;
    private View emptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_event_join_layout);

        // Start with no selection, so an export covers the whole list.
        userId = "";

        user = SharedPrefManager.getInstance(this).getUser();

        final Intent intent = getIntent();
        // These two extras identify the list in every request and export URL. The type also picks
        // the header label in initComponent.
        this.evID = intent.getStringExtra("evID");
        this.evType = intent.getStringExtra("type");

        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        initComponent();
        // initComponent already ran, so the header and period filter are bound even offline.
        // Nothing loads here: the snackbar action opens settings, and onActivityResult calls
        // getEvents on return.
        if(!CheckInternet.isNetworkStatusAvialable(this)){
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
        }else{
            // snackbar is still null at this point in onCreate, so an online start takes the else
            // branch and loads at once.
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                getEvents();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, separately from the list load. Its reply is
        // ignored and so are its errors.
        updateEventCount();
    }



    private void initComponent() {
        // Memberships are labelled "Members", everything else "Checked in".
        String headerTitle = "membership".equals(this.evType) ? "Members" : "Checked in";
        // The subtitle comes from the optional evTitle extra of the launching intent.
        ScreenHeader.bind(this, headerTitle, getIntent().getStringExtra("evTitle"));

        exportData = findViewById(R.id.exportData);
        exportData.setOnClickListener(this);

        // Reload the list whenever the period changes.
        period = PeriodFilter.bind(this, "check-ins", 1, months -> getEvents());
    }

    // Page-specific empty-state copy, reused after every load.
    private void showPeriod(){
        ((TextView) findViewById(R.id.emptyTitle)).setText(period.emptyTitle());
        ((TextView) findViewById(R.id.emptySubtitle)).setText(period.emptyHint());
    }

    @Override
    public void onClick(View view) {
        // No selected row exports the whole list for the chosen period; a selected row adds uid.
        // For example evID 42, type normal, uid 7 and 1 month give
        // ...?ev_id=42&export=do&evType=normal&uid=7&months=1. Values are concatenated as they
        // are. The URL opens in whatever app handles ACTION_VIEW for it.
        if (view.getId() == R.id.exportData) {
            if ("".equals(userId)){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLs.URL_EXPORT_PEOPLE + "?ev_id="+this.evID+"&export=do&evType="+this.evType+"&months="+period.months())));
            }else{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLs.URL_EXPORT_PEOPLE + "?ev_id="+this.evID+"&export=do&evType="+this.evType+"&uid="+this.userId+"&months="+period.months())));
            }
        }
    }

    public void getEvents(){
        // Called from onCreate, from a period change and after returning from settings. Each call
        // puts the screen back into its loading state before the request.
        simpleList = findViewById(R.id.myJoinListView);
        // The list and empty state are hidden while the shimmer shows. The list is made visible
        // again on success when rows came back.
        simpleList.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);
        userId = "";   // a reload clears any previously selected row
        showPeriod();
        LoadingShimmer.show(this);

        Map<String,String> params = new HashMap<>();
        params.put("ev_id",this.evID);
        params.put("type",this.evType);
        // The period filter's current month count goes into both the request and the export URL,
        // so the export matches the displayed period.
        params.put("months",String.valueOf(period.months()));

        Api.call(this,
                ApiClient.laravel().myEventJoins(new JSONObject(params)),
                response -> {
                    LoadingShimmer.hide(this);
                    // The list is made visible before the rows are checked; the else branch hides
                    // it again for an empty result.
                    simpleList.setVisibility(View.VISIBLE);

                    this.data = response.optJSONArray("data");
                    // The arrays are resized only when rows came back. A null or empty "data"
                    // shows the empty state instead, as a refusal does.
                    if (this.data != null && this.data.length() > 0) {
                        // All eight arrays get the response length, so index i stays aligned with
                        // response item i.
                        evGuestID = new String[this.data.length()];
                        evUid = new String[this.data.length()];
                        scanTime = new String[this.data.length()];
                        userName = new String[this.data.length()];
                        userEmail = new String[this.data.length()];
                        userPhone = new String[this.data.length()];
                        userState = new String[this.data.length()];
                        verify = new String[this.data.length()];
                        // New lists instead of clearing the old ones, so each one ends with
                        // exactly one entry per row of this response.
                        attCreatedAt = new ArrayList<>();
                        attIds = new ArrayList<>();
                        attLabels = new ArrayList<>();
                        attRoles = new ArrayList<>();

                        for (int i = 0; i < this.data.length(); i++) {
                            JSONObject o = null;
                            try {
                                o = this.data.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // isNull is true for a missing key and for a JSON null, and both map
                            // to an empty string here.
                            evGuestID[i] = o.isNull("id") ? "" : o.optString("id");
                            evUid[i] = o.isNull("uid") ? "" : o.optString("uid");
                            userName[i] = o.isNull("name") ? "" : o.optString("name");
                            userEmail[i] = o.isNull("email") ? "" : o.optString("email");
                            userPhone[i] = o.isNull("phone") ? "" : o.optString("phone");
                            userState[i] = o.isNull("state") ? "" : o.optString("state");
                            verify[i] = o.isNull("verification") ? "" : o.optString("verification");
                            scanTime[i] = o.isNull("created_at") ? "" : o.optString("created_at");

                            // Collect this entry's attendance rows into parallel sub-arrays.
                            JSONArray att = o.optJSONArray("attendences");
                            // A row with no "attendences" array gets zero-length sub-arrays, so it
                            // still keeps its slot in all four lists.
                            if (att == null) att = new JSONArray();
                            String[] createdAt = new String[att.length()];
                            String[] ids = new String[att.length()];
                            String[] labels = new String[att.length()];
                            String[] roles = new String[att.length()];
                            for (int k = 0; k < att.length(); k++) {
                                JSONObject row = att.optJSONObject(k);
                                // A non-object element keeps its position filled with blanks, so
                                // index k stays aligned across the four sub-arrays.
                                if (row == null) { createdAt[k] = ""; ids[k] = ""; labels[k] = ""; roles[k] = ""; continue; }
                                createdAt[k] = row.isNull("created_at") ? "" : row.optString("created_at");
                                ids[k] = row.isNull("id") ? "" : row.optString("id");
                                // Unlike the fields above, these two are not checked with isNull.
                                // optString's fallback applies only when the key is missing.
                                labels[k] = row.optString("scan_label", "");
                                roles[k] = row.optString("pair_role", "");
                            }
                            attCreatedAt.add(createdAt);
                            attIds.add(ids);
                            attLabels.add(labels);
                            attRoles.add(roles);
                        }
                    } else {
                        // Empty result: no adapter is built, so any adapter from an earlier load
                        // stays on the hidden list. The empty-state copy was already set by
                        // showPeriod.
                        simpleList.setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                        return;
                    }

                    simpleList = findViewById(R.id.myJoinListView);
                    // Arguments are positional. scanTime is passed after verify, not in field
                    // order, so any change must match the adapter constructor's parameter order.
                    AdapterMyJoinEventsExpandable adapter = new AdapterMyJoinEventsExpandable(
                            this,
                            user.isAdmin(),
                            evType,
                            this.evID,
                            this.evGuestID,
                            this.evUid,
                            this.userName,
                            this.userEmail,
                            this.userPhone,
                            this.userState,
                            this.verify,
                            this.scanTime,
                            this.attCreatedAt,
                            this.attIds,
                            this.attLabels,
                            this.attRoles
                    );
                    simpleList.setAdapter(adapter);
                    // Keep at most one (and the final clicked) row expanded.
                    simpleList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                        // Listener-local state. Each load installs a new listener, so tracking
                        // restarts at -1 and nothing is collapsed on the first expand.
                        int lastExpanded = -1;
                        @Override
                        public void onGroupExpand(int pos) {
                            // Capture the selected row's user id (the "uid" field)
                            // so the export can be limited to that person.
                            if (evUid != null && pos >= 0 && pos < evUid.length) {
                                userId = evUid[pos];
                            }
                            // Example: expanding row 2 first collapses nothing and stores 2.
                            // Expanding row 5 next collapses 2 and stores 5. Re-expanding row 5
                            // collapses nothing.
                            if (lastExpanded != -1 && lastExpanded != pos) {
                                simpleList.collapseGroup(lastExpanded);
                            }
                            lastExpanded = pos;
                        }
                    });
                },
                error -> {
                    // On failure the list is hidden and the empty state shown. A rejected call
                    // shows nothing more; any other error is also reported through Api.showError.
                    LoadingShimmer.hide(this);
                    simpleList = findViewById(R.id.myJoinListView);
                    simpleList.setVisibility(View.GONE);
                    emptyState.setVisibility(View.VISIBLE);
                    if (!error.isRejected()) Api.showError(this, error);
                }
        );
    }

    /**
     * Posts the list id and type as a count update. An empty success handler and Api.IGNORE_ERRORS
     * make it silent either way.
     */
    public void updateEventCount() {
        Map<String,String> params = new HashMap<>();
        params.put("ev_id", this.evID);
        params.put("type", this.evType);

        Api.call(this,
                ApiClient.laravel().updateCounts(new JSONObject(params)),
                response -> {},
                Api.IGNORE_ERRORS);
    }

    /**
     * Sends the logged-in user's id with the item id and type. On success the server's message is
     * toasted and the activity restarts with its original intent, so the same list reloads. On
     * failure the screen stays as it is and the error is shown.
     */
    public void deleteItem(String id, String type){
        Map<String,String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", id);
        params.put("type", type);

        Api.call(this,
                ApiClient.laravel().deleteItem(new JSONObject(params)),
                resp -> {
                    Toast.makeText(getApplicationContext(), resp.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                },
                error -> Api.showError(this, error));
    }

    /**
     * Same flow as deleteItem, but the item id goes under verID to the verify endpoint.
     */
    public void verifyItem(String id, String type){
        Map<String,String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("verID", id);
        params.put("type", type);

        Api.call(this,
                ApiClient.laravel().verifyPerson(new JSONObject(params)),
                resp -> {
                    Toast.makeText(getApplicationContext(), resp.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                },
                error -> Api.showError(this, error));
    }

    private void setMobileDataEnabled() {
        // Request code 9003 is matched in onActivityResult. The settings screen's result code and
        // data are not read.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == 9003) getEvents();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like back, returning to the previous screen in the stack.
        onBackPressed();
        return true;
    }

}
