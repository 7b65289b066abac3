/*
 * Lists the members of the signed-in user's memberships for a chosen period and sends single-row
 * changes back to the server. initComponent runs before the connectivity check so that the period
 * filter exists before getEvents reads its month count. Changing the period, or returning from the
 * wireless settings, fetches the list again. Each response row is copied into parallel arrays for
 * AdapterMyMemberList. updateEventCount sends a silent one-time update per member, while editNote,
 * deleteItem and verifyItem show the server's message and restart the screen to show the result.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMemberList extends AppCompatActivity implements View.OnClickListener {

    int uid;
    private User user;

    private View parent_view;
    private View emptyState;
    private Snackbar snackbar = null;
    private Button exportData;
    /**
     * Holds the chosen period. Its month count is sent with every fetch and appended to the export
     * link, and its empty texts fill the empty state.
     */
    private PeriodFilter period;

    private JSONArray data;
    ListView simpleList;

    /**
     * Parallel arrays indexed by response row; getEvents replaces all eight at once with arrays of
     * the row count, so index i refers to the same member in each.
     */
    String evGuestID [] = {""};
    String scanTime [] = {""};
    String userName [] = {""};
    String userEmail [] = {""};
    String userPhone [] = {""};
    String userState [] = {""};
    String verify [] = {""};
    String noteTxt [] = {""};

    // IDs already marked read during this screen session
    private final Set<String> markedRead = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_member_list_layout);

        user = SharedPrefManager.getInstance(this).getUser();
        uid = user.getId();

        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        //initialize UI elements and action event
        initComponent();

        // check for internet
        if (!CheckInternet.isNetworkStatusAvialable(MyMemberList.this)) {
            if (snackbar == null) {
                // Indefinite, so the snackbar waits for the user. Its action opens the settings
                // and clears the field, and the return from there reloads through
                // onActivityResult.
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
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(MyMemberList.this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                // getEvents reads period.months(), which is why initComponent has already run
                // above this check.
                getEvents();
            }
        }
    }

    private void initComponent() {
        ScreenHeader.bind(this, "Members", "People in your membership list");

        exportData = findViewById(R.id.exportData);
        // The activity itself is the listener, and onClick tells the export button apart by its
        // view id.
        exportData.setOnClickListener(this);

        // changing the period reloads the list
        period = PeriodFilter.bind(this, "members", 1, months -> getEvents());
    }

    @Override
    public void onClick(View v) {
        // The export opens in the browser rather than in the app. The link carries the uid,
        // export=do and the current period's month count, so it covers the same period as the list
        // on screen.
        if (v.getId() == R.id.exportData) {
            // open the member export in the browser
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(URLs.URL_EXPORT_MEMBERS + "?uid=" + uid
                            + "&export=do&months=" + period.months())));
        }
    }

    //Fetch data from API
    public void getEvents () {
        // The list and the empty state are both hidden first, so a reload after a period change
        // shows only the shimmer rather than the previous period's rows or empty message.
        simpleList = findViewById(R.id.myJoinListView);
        simpleList.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        LoadingShimmer.show(this);

        // request parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));
        // The month count is read from the filter at call time, so each reload follows the current
        // selection.
        params.put("months", String.valueOf(period.months()));

        Api.call(this, ApiClient.laravel().myMembers(new JSONObject(params)),
                response -> {
                    LoadingShimmer.hide(this);
                    // The list is made visible before the row check, and the empty branch below
                    // hides it again.
                    simpleList.setVisibility(View.VISIBLE);
                    data = response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        evGuestID = new String[data.length()];
                        scanTime = new String[data.length()];
                        userName = new String[data.length()];
                        userEmail = new String[data.length()];
                        userPhone = new String[data.length()];
                        userState = new String[data.length()];
                        verify = new String[data.length()];
                        noteTxt = new String[data.length()];

                        for (int i = 0; i < data.length(); i++) {
                            // optJSONObject returns null for an entry that is not an object.
                            // Replacing it with an empty object turns such an entry into a row of
                            // empty strings instead of a failure.
                            JSONObject jsonObject = data.optJSONObject(i);
                            if (jsonObject == null) jsonObject = new JSONObject();

                            // Missing keys and JSON null both give empty text here, rather than
                            // optString's text form of null.
                            evGuestID[i] = jsonObject.isNull("id") ? "" : jsonObject.optString("id");
                            userName[i] = jsonObject.isNull("name") ? "" : jsonObject.optString("name");
                            userEmail[i] = jsonObject.isNull("email") ? "" : jsonObject.optString("email");
                            userPhone[i] = jsonObject.isNull("phone") ? "" : jsonObject.optString("phone");
                            userState[i] = jsonObject.isNull("state") ? "" : jsonObject.optString("state");
                            verify[i] = jsonObject.isNull("verification") ? "" : jsonObject.optString("verification");
                            // created_at fills scanTime, the per-member time handed to the
                            // adapter.
                            scanTime[i] = jsonObject.isNull("created_at") ? "" : jsonObject.optString("created_at");
                            noteTxt[i] = jsonObject.isNull("note") ? "" : jsonObject.optString("note");
                        }
                    } else {
                        // No members in this period: the empty state replaces the list.
                        simpleList.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.emptyTitle)).setText(period.emptyTitle());
                        ((TextView) findViewById(R.id.emptySubtitle)).setText(period.emptyHint());
                        emptyState.setVisibility(View.VISIBLE);
                        // Returning skips the adapter, so the previous adapter stays set on the
                        // now hidden list.
                        return;
                    }
                    simpleList = findViewById(R.id.myJoinListView);
                    // The adapter takes the arrays by position, and all are String arrays, so a
                    // swap would compile and show fields in the wrong place.
                    AdapterMyMemberList customAdapter = new AdapterMyMemberList(
                            MyMemberList.this, evGuestID, userName, userEmail, userPhone, userState,
                            verify, scanTime, noteTxt);
                    simpleList.setAdapter(customAdapter);
                },
                exception -> {
                    // On error, hide the list and show the empty state
                    LoadingShimmer.hide(this);
                    simpleList = findViewById(R.id.myJoinListView);
                    simpleList.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.emptyTitle)).setText(period.emptyTitle());
                    ((TextView) findViewById(R.id.emptySubtitle)).setText(period.emptyHint());
                    emptyState.setVisibility(View.VISIBLE);
                    // As with an empty result, the period texts explain the empty state. The error
                    // dialog appears only when the exception is not marked rejected.
                    if (!exception.isRejected()) Api.showError(this, exception);
                });
    }

    public void updateEventCount(String guestID) {
        // mark each ID only once per screen session
        if (!markedRead.add(guestID)) {
            // add returns false when the ID is already in the set, so repeated calls for one
            // member send a single request per activity instance. A restart after an edit, delete
            // or verify begins with an empty set.
            return;
        }

        // The ID is recorded before the request is sent, so a request that fails is not retried
        // during this session.
        Map<String, String> params = new HashMap<>();
        // The guest ID goes in the ev_id field, and type is fixed to membership.
        params.put("ev_id", guestID);
        params.put("type", "membership");

        // No activity is passed, errors are ignored and the success callback is empty, so the
        // outcome of this update never changes the screen.
        Api.call(null, ApiClient.laravel().updateCounts(new JSONObject(params)),
                response -> { },
                Api.IGNORE_ERRORS);
    }

    // edit member note from list
    public void editNote(String guestID, String note) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("evGuestID", guestID);
        params.put("note", note);

        // As in deleteItem and verifyItem, success shows the server's message and restarts the
        // screen, so the changed note comes back through a fresh fetch.
        Api.call(this, ApiClient.laravel().editNote(new JSONObject(params)),
                response -> {
                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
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

    // verify member from list
    public void verifyItem(String verID, String type) {

        // verID and type are sent exactly as the caller gives them; the list reflects the change
        // only after the restart below.
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("verID", verID);
        params.put("type", type);

        Api.call(this, ApiClient.laravel().verifyPerson(new JSONObject(params)),
                response -> {
                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                });
    }

    // for Internet connection
    private void setMobileDataEnabled() {
        // 9003 ties this settings screen to the reload in onActivityResult.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any resultCode leads to a fetch, and no connectivity check comes first.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == 9003) getEvents();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is handled as back, and true marks it as consumed.
        onBackPressed();
        return true;
    }

}
