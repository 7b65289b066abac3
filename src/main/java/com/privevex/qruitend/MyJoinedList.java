/*
 * Shows the signed-in user's joined memberships as a list loaded from the server. onCreate reads
 * the stored user and then takes one of two paths. When online it loads the list at once. When
 * offline it shows a persistent snackbar whose action opens the wireless settings, and returning
 * from there triggers the load through onActivityResult. getJoinedEvents copies each response row
 * into a set of parallel string arrays and hands them to AdapterMyJoinedList, and an empty or
 * failed response swaps the list for the empty state. deleteItem sends one removal and then
 * restarts the screen so the list is fetched again.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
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

public class MyJoinedList extends AppCompatActivity implements View.OnClickListener {

    /**
     * Copy of the stored user's id, taken once in onCreate and sent as the uid parameter when the
     * list is fetched.
     */
    int uid;
    private User user;

    private View parent_view;
    private View emptyState;
    /**
     * Non-null only while the offline snackbar is on screen; its action clears the field again
     * after opening the settings.
     */
    private Snackbar snackbar = null;

    private JSONArray data;
    ListView simpleList;

    /**
     * Parallel arrays: index i in every one of them describes the same row of the last response.
     * getJoinedEvents replaces all of them together, each sized to the row count, so their lengths
     * match before they reach the adapter; until then each holds a single placeholder element.
     */
    String eventTitle [] = {""};
    String eventQR [] = {"R.drawable.qr_code"};
    String eventID [] = {""};
    String scanON [] = {""};
    String eventName [] = {""};
    String eventAddr [] = {""};
    String eventFrTime [] = {""};
    String eventToTime [] = {""};
    String eventDate [] = {""};
    String eventGuests [] = {""};
    String eventSpecial [] = {""};
    String eventContPerson [] = {""};
    String eventNote [] = {""};
    String eventOneTime [] = {""};
    String eventReqName [] = {""};
    String eventReqEmail [] = {""};
    String eventReqContact [] = {""};
    String eventReqRegion [] = {""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_joined_list_layout);

        user = SharedPrefManager.getInstance(this).getUser();
        uid = user.getId();

        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        // check for internet
        if (!CheckInternet.isNetworkStatusAvialable(MyJoinedList.this)) {
            if (snackbar == null) {
                // Indefinite, so the snackbar stays until its action is used; the action opens the
                // settings with request 9003 and drops the reference so a later check can build a
                // new one.
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE).setAction("Activate", new View.OnClickListener() {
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
            // if snackbar is active then hide snackbar, otherwise load the list
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(MyJoinedList.this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                getJoinedEvents();
            }
        }

        //initialize UI elements and action event
        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "Joined memberships", null);
    }

    @Override
    public void onClick(View v) {
    }

    //Fetch data from API
    public void getJoinedEvents () {

        // The shimmer is hidden again in both the success and the failure callback, so every way
        // out of the request ends it.
        LoadingShimmer.show(this);

        // request parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));

        // Api.call takes the request plus a success callback and a failure callback; both update
        // views of this activity, which is passed as the first argument.
        Api.call(this, ApiClient.laravel().myJoined(new JSONObject(params)),
                response -> {
                    LoadingShimmer.hide(this);
                    // optJSONArray yields null for a missing or non-array "data", and that case
                    // takes the empty-state branch just like an empty array.
                    data = response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        // Every array is reallocated to the row count before the loop so that
                        // index i is valid in each of them.
                        eventTitle = new String[data.length()];
                        eventQR = new String[data.length()];
                        eventID = new String[data.length()];
                        scanON = new String[data.length()];
                        eventName = new String[data.length()];
                        eventAddr = new String[data.length()];
                        eventFrTime = new String[data.length()];
                        eventToTime = new String[data.length()];
                        eventDate = new String[data.length()];
                        eventGuests = new String[data.length()];
                        eventSpecial = new String[data.length()];
                        eventContPerson = new String[data.length()];
                        eventNote = new String[data.length()];
                        eventOneTime = new String[data.length()];
                        eventReqName = new String[data.length()];
                        eventReqEmail = new String[data.length()];
                        eventReqContact = new String[data.length()];
                        eventReqRegion = new String[data.length()];

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = data.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // isNull is checked first because it is true for both a missing key
                            // and JSON null, and optString would turn JSON null into the text
                            // "null"; with the check both cases become empty text.
                            eventTitle[i] = jsonObject.isNull("ev_title") ? "" : jsonObject.optString("ev_title");
                            eventName[i] = jsonObject.isNull("ev_name") ? "" : jsonObject.optString("ev_name");
                            eventAddr[i] = jsonObject.isNull("ev_address") ? "" : jsonObject.optString("ev_address");
                            eventFrTime[i] = jsonObject.isNull("ev_from_time") ? "" : jsonObject.optString("ev_from_time");
                            eventToTime[i] = jsonObject.isNull("ev_to_time") ? "" : jsonObject.optString("ev_to_time");
                            eventDate[i] = jsonObject.isNull("ev_date") ? "" : jsonObject.optString("ev_date");
                            eventGuests[i] = jsonObject.isNull("ev_guests") ? "" : jsonObject.optString("ev_guests");
                            eventSpecial[i] = jsonObject.isNull("ev_special") ? "" : jsonObject.optString("ev_special");
                            eventContPerson[i] = jsonObject.isNull("ev_contact_person") ? "" : jsonObject.optString("ev_contact_person");
                            eventNote[i] = jsonObject.isNull("ev_note") ? "" : jsonObject.optString("ev_note");
                            eventOneTime[i] = jsonObject.isNull("ev_onetime") ? "" : jsonObject.optString("ev_onetime");
                            eventReqName[i] = jsonObject.isNull("ev_req_name") ? "" : jsonObject.optString("ev_req_name");
                            eventReqEmail[i] = jsonObject.isNull("ev_req_email") ? "" : jsonObject.optString("ev_req_email");
                            eventReqContact[i] = jsonObject.isNull("ev_req_contact") ? "" : jsonObject.optString("ev_req_contact");
                            eventReqRegion[i] = jsonObject.isNull("ev_req_region") ? "" : jsonObject.optString("ev_req_region");
                            // qr_img replaces the placeholder eventQR held at declaration, and
                            // mg_id becomes the row id carried in eventID.
                            eventQR[i] = jsonObject.isNull("qr_img") ? "" : jsonObject.optString("qr_img");
                            eventID[i] = jsonObject.isNull("mg_id") ? "" : jsonObject.optString("mg_id");
                            // No server field feeds scanON, so every row carries an empty value in
                            // it.
                            scanON[i] = "";
                        }
                    } else {
                        // No rows: the empty state replaces the list, as on a refusal.
                        findViewById(R.id.myJoinListView).setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                        // Returning here skips building an adapter, so the list keeps whatever
                        // adapter it had before.
                        return;
                    }
                    simpleList = findViewById(R.id.myJoinListView);
                    // The admin flag travels with the arrays. The arrays are passed by position
                    // and are all String arrays, so a swapped argument would still compile and
                    // show fields in the wrong place.
                    AdapterMyJoinedList customAdapter = new AdapterMyJoinedList(
                            MyJoinedList.this, user.isAdmin(),
                            eventTitle, eventQR, eventID, scanON,
                            eventName, eventAddr, eventFrTime, eventToTime, eventDate, eventGuests, eventSpecial, eventContPerson,
                            eventNote, eventOneTime,
                            eventReqName, eventReqEmail, eventReqContact, eventReqRegion);
                    simpleList.setAdapter(customAdapter);
                },
                exception -> {
                    LoadingShimmer.hide(this);
                    simpleList = findViewById(R.id.myJoinListView);
                    simpleList.setVisibility(View.GONE);
                    emptyState.setVisibility(View.VISIBLE);
                    // The error dialog is skipped when the exception reports isRejected; such a
                    // call still ends with the empty state shown.
                    if (!exception.isRejected()) Api.showError(this, exception);
                });
    }

    // delete event from list
    public void deleteItem(String delID, String type) {

        // uid, delID and type are sent as one JSON object; type is passed through from the caller
        // unchanged.
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", delID);
        params.put("type", type);

        Api.call(this, ApiClient.laravel().deleteItem(new JSONObject(params)),
                response -> {
                    // Shows whatever message text the server returned; an absent field gives an
                    // empty toast.
                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    // finish followed by startActivity with the same intent replaces this screen
                    // with a fresh instance. Its onCreate fetches the list again, so the deleted
                    // row disappears without any local editing of the arrays.
                    finish();
                    startActivity(getIntent());
                });
    }

    // for Internet connection
    private void setMobileDataEnabled() {
        // 9003 is the request code that onActivityResult matches to recognise the return from
        // these settings.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked, so the list is fetched on return whatever resultCode
        // is, and connectivity is not tested again first.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == 9003) getJoinedEvents();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like back, and returning true reports the
        // navigation as handled.
        onBackPressed();
        return true;
    }

}
