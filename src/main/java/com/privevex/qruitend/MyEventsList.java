/*
 * Lists the logged-in user's lists, headed either as guest lists or as QR codes depending on the
 * launching "type" extra. That extra changes the header text and is also passed to the adapter.
 * The load runs from onResume, so it repeats each time the screen returns, including after the
 * offline snackbar's settings screen. getEvents posts the user's id, copies each returned item
 * into parallel per-row arrays and builds AdapterMyEvents from them. Location and list type are
 * added afterwards through setLocations. deleteItem posts a removal and restarts the screen to
 * show the result.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEventsList extends AppCompatActivity implements View.OnClickListener {

    ListView simpleList;
    private User user;
    /**
     * Launch mode from the "type" extra. "personPage" selects the guest-list header; any other
     * value, or none, selects the QR header.
     */
    private String typeClick;

    private View parent_view;
    private Snackbar snackbar = null;

    /**
     * Parallel per-row arrays: index i in each describes the same list. They stay at their
     * one-element defaults until a load returns rows, and an empty or failed load leaves the
     * earlier arrays in place.
     */
    String[] eventTitle = {""};
    String[] eventQR = {"R.drawable.qr_code"};
    String[] eventID = {""};
    String[] scanON = {""};
    String[] eventName = {""};
    String[] eventAddr = {""};
    String[] eventLocation = {""};
    String[] eventType = {"normal"};
    String[] eventFrTime = {""};
    String[] eventToTime = {""};
    String[] eventDate = {""};
    String[] eventGuests = {""};
    String[] eventSpecial = {""};
    String[] eventContPerson = {""};
    String[] eventNote = {""};
    String[] eventOneTime = {""};
    String[] eventReqName = {""};
    String[] eventReqEmail = {""};
    String[] eventReqContact = {""};
    String[] eventReqRegion = {""};
    String[] totGuests = {""};

    private View emptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_events_list_layout);

        user = SharedPrefManager.getInstance(this).getUser();

        this.typeClick = getIntent().getStringExtra("type");

        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        // Offline, only the snackbar is shown here. onResume follows onCreate and calls getEvents
        // anyway, so the request is still attempted and its failure shows the empty state.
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
            // snackbar starts null, so in onCreate this branch never has a snackbar to dismiss.
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                snackbar.dismiss();
                snackbar = null;
            }
        }

        // Runs after the network check, so the header is set whether or not the device is online.
        initComponent();

    }

    private void initComponent() {
        String title    = "personPage".equals(typeClick) ? "Guest lists"          : "My QR codes";
        String subtitle = "personPage".equals(typeClick) ? "Pick a list to see who checked in" : "Pick a list to show its QR";
        ScreenHeader.bind(this, title, subtitle);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so server-side changes appear on return. Coming back from the
        // settings screen also retries a load that failed offline.
        getEvents();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Raw "data" array of the latest successful response, stored even when it is empty.
     */
    private JSONArray data;

    public void getEvents(){

        // Unlike the join list, the list and empty state are not hidden before the request; the
        // callbacks set both.
        LoadingShimmer.show(this);

        Map<String,String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));

        Api.call(this,
                ApiClient.laravel().myEvents(new JSONObject(params)),
                response -> {
                    Log.d("URL_MY_EVENT>>", response.toString());
                    LoadingShimmer.hide(this);
                    // A load after a failed one shows the list again.
                    findViewById(R.id.simpleListView).setVisibility(View.VISIBLE);
                    // Clears an empty state left by an earlier empty or failed load.
                    emptyState.setVisibility(View.GONE);

                    this.data = response.optJSONArray("data");
                    // Arrays are replaced only when rows arrive. An empty or missing "data" shows
                    // the empty state instead, as a refusal does.
                    if (this.data != null && this.data.length() > 0) {

                        // All 21 arrays get the response length, keeping index i aligned with
                        // response item i.
                        eventTitle = new String[this.data.length()];
                        eventQR = new String[this.data.length()];
                        eventID = new String[this.data.length()];
                        scanON = new String[this.data.length()];
                        eventName = new String[this.data.length()];
                        eventAddr = new String[this.data.length()];
                        eventFrTime = new String[this.data.length()];
                        eventToTime = new String[this.data.length()];
                        eventDate = new String[this.data.length()];
                        eventGuests = new String[this.data.length()];
                        eventSpecial = new String[this.data.length()];
                        eventContPerson = new String[this.data.length()];
                        eventNote = new String[this.data.length()];
                        eventOneTime = new String[this.data.length()];
                        eventReqName = new String[this.data.length()];
                        eventReqEmail = new String[this.data.length()];
                        eventReqContact = new String[this.data.length()];
                        eventReqRegion = new String[this.data.length()];
                        totGuests = new String[this.data.length()];
                        eventLocation = new String[this.data.length()];
                        eventType = new String[this.data.length()];

                        for (int i = 0; i < this.data.length(); i++) {

                            JSONObject o = null;
                            try {
                                o = this.data.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // isNull maps a missing key and a JSON null to an empty string.
                            // eventType below uses has instead, which is also true for a key
                            // holding JSON null: {"ev_contact_person": null} gives an empty
                            // contact person but type "membership".
                            eventTitle[i] = o.isNull("ev_title") ? "" : o.optString("ev_title");
                            eventName[i] = o.isNull("ev_name") ? "" : o.optString("ev_name");
                            eventAddr[i] = o.isNull("ev_address") ? "" : o.optString("ev_address");
                            eventFrTime[i] = o.isNull("ev_from_time") ? "" : o.optString("ev_from_time");
                            eventToTime[i] = o.isNull("ev_to_time") ? "" : o.optString("ev_to_time");
                            eventDate[i] = o.isNull("ev_date") ? "" : o.optString("ev_date");
                            eventGuests[i] = o.isNull("ev_guests") ? "" : o.optString("ev_guests");
                            eventSpecial[i] = o.isNull("ev_special") ? "" : o.optString("ev_special");
                            eventContPerson[i] = o.isNull("ev_contact_person") ? "" : o.optString("ev_contact_person");
                            eventNote[i] = o.isNull("ev_note") ? "" : o.optString("ev_note");
                            eventOneTime[i] = o.isNull("ev_onetime") ? "" : o.optString("ev_onetime");
                            eventReqName[i] = o.isNull("ev_req_name") ? "" : o.optString("ev_req_name");
                            eventReqEmail[i] = o.isNull("ev_req_email") ? "" : o.optString("ev_req_email");
                            eventReqContact[i] = o.isNull("ev_req_contact") ? "" : o.optString("ev_req_contact");
                            eventReqRegion[i] = o.isNull("ev_req_region") ? "" : o.optString("ev_req_region");
                            eventQR[i] = o.isNull("qr_img") ? "" : o.optString("qr_img");
                            eventID[i] = o.isNull("id") ? "" : o.optString("id");
                            // Always blank; no response field feeds it.
                            scanON[i] = "";
                            // Kept as the string the server sent, not parsed as a number.
                            totGuests[i] = o.isNull("total_guests") ? "" : o.optString("total_guests");
                            // Location is optional.
                            eventLocation[i] = o.isNull("location") ? "" : o.optString("location").trim();

                            // Lists that carry a contact person are memberships.
                            eventType[i] = o.has("ev_contact_person") ? "membership" : "normal";
                        }
                    } else {
                        // Empty result: no adapter is built, so any earlier adapter stays on the
                        // now hidden list.
                        findViewById(R.id.simpleListView).setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                        return;
                    }

                    simpleList = findViewById(R.id.simpleListView);
                    // Arguments are positional and must follow the constructor's parameter order.
                    // Location and type are not among them.
                    AdapterMyEvents customAdapter = new AdapterMyEvents(
                            this,
                            this.eventTitle,
                            this.eventQR,
                            this.eventID,
                            this.scanON,
                            this.typeClick,
                            this.eventName,
                            this.eventAddr,
                            this.eventFrTime,
                            this.eventToTime,
                            this.eventDate,
                            this.eventGuests,
                            this.eventSpecial,
                            this.eventContPerson,
                            this.eventNote,
                            this.eventOneTime,
                            this.eventReqName,
                            this.eventReqEmail,
                            this.eventReqContact,
                            this.eventReqRegion,
                            this.totGuests
                    );
                    // Location and type are set after construction but before setAdapter, so the
                    // adapter holds them before the list asks for any row.
                    customAdapter.setLocations(this.eventLocation, this.eventType);
                    simpleList.setAdapter(customAdapter);
                },
                error -> {
                    // On failure the list is hidden and the empty state shown. A rejected call
                    // shows nothing more; any other error is also reported through Api.showError.
                    LoadingShimmer.hide(this);
                    simpleList = findViewById(R.id.simpleListView);
                    simpleList.setVisibility(View.GONE);
                    emptyState.setVisibility(View.VISIBLE);
                    if (!error.isRejected()) Api.showError(this, error);
                }
        );
    }

    /**
     * Sends the logged-in user's id with the item id and type. On success the server's message is
     * toasted and the activity restarts with the same intent, which reloads the list through
     * onResume.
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
                });
    }

    private void setMobileDataEnabled() {
        // No onActivityResult is overridden here. The reload on return comes from onResume.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like back, returning to the previous screen in the stack.
        onBackPressed();
        return true;
    }
}
