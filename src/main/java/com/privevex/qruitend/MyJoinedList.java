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

    int uid;
    private User user;

    private View parent_view;
    private View emptyState;
    private Snackbar snackbar = null;

    private JSONArray data;
    ListView simpleList;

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
        switch (v.getId()) {
        }
    }

    //Fetch data from API
    public void getJoinedEvents () {

        LoadingShimmer.show(this);

        // request parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));

        Api.call(this, ApiClient.laravel().myJoined(new JSONObject(params)),
                response -> {
                    LoadingShimmer.hide(this);
                    data = response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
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
                            String mg_id = jsonObject.isNull("mg_id") ? "" : jsonObject.optString("mg_id");
                            String qr_img = jsonObject.isNull("qr_img") ? "" : jsonObject.optString("qr_img");
                            String ev_title = jsonObject.isNull("ev_title") ? "" : jsonObject.optString("ev_title");
                            String ev_name = jsonObject.isNull("ev_name") ? "" : jsonObject.optString("ev_name");
                            String ev_address = jsonObject.isNull("ev_address") ? "" : jsonObject.optString("ev_address");
                            String ev_from_time = jsonObject.isNull("ev_from_time") ? "" : jsonObject.optString("ev_from_time");
                            String ev_to_time = jsonObject.isNull("ev_to_time") ? "" : jsonObject.optString("ev_to_time");
                            String ev_date = jsonObject.isNull("ev_date") ? "" : jsonObject.optString("ev_date");
                            String ev_guests = jsonObject.isNull("ev_guests") ? "" : jsonObject.optString("ev_guests");
                            String ev_special = jsonObject.isNull("ev_special") ? "" : jsonObject.optString("ev_special");
                            String ev_contact_person = jsonObject.isNull("ev_contact_person") ? "" : jsonObject.optString("ev_contact_person");
                            String ev_note = jsonObject.isNull("ev_note") ? "" : jsonObject.optString("ev_note");
                            String ev_onetime = jsonObject.isNull("ev_onetime") ? "" : jsonObject.optString("ev_onetime");
                            String ev_req_name = jsonObject.isNull("ev_req_name") ? "" : jsonObject.optString("ev_req_name");
                            String ev_req_email = jsonObject.isNull("ev_req_email") ? "" : jsonObject.optString("ev_req_email");
                            String ev_req_contact = jsonObject.isNull("ev_req_contact") ? "" : jsonObject.optString("ev_req_contact");
                            String ev_req_region = jsonObject.isNull("ev_req_region") ? "" : jsonObject.optString("ev_req_region");

                            eventTitle[i] = ev_title;
                            eventName[i] = ev_name;
                            eventAddr[i] = ev_address;
                            eventFrTime[i] = ev_from_time;
                            eventToTime[i] = ev_to_time;
                            eventDate[i] = ev_date;
                            eventGuests[i] = ev_guests;
                            eventSpecial[i] = ev_special;
                            eventContPerson[i] = ev_contact_person;
                            eventNote[i] = ev_note;
                            eventOneTime[i] = ev_onetime;
                            eventReqName[i] = ev_req_name;
                            eventReqEmail[i] = ev_req_email;
                            eventReqContact[i] = ev_req_contact;
                            eventReqRegion[i] = ev_req_region;
                            eventQR[i] = qr_img;
                            eventID[i] = mg_id;
                            scanON[i] = "";
                        }
                    } else {
                        // No rows: the empty state replaces the list, as on a refusal.
                        findViewById(R.id.myJoinListView).setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                        return;
                    }
                    simpleList = findViewById(R.id.myJoinListView);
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
                    if (!exception.isRejected()) Api.showError(this, exception);
                });
    }

    // delete event from list
    public void deleteItem(String delID, String type) {

        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", delID);
        params.put("type", type);

        Api.call(this, ApiClient.laravel().deleteItem(new JSONObject(params)),
                response -> {
                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                });
    }

    // for Internet connection
    private void setMobileDataEnabled() {
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == 9003) getJoinedEvents();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
