/*
 * Lists the notifications posted by memberships the user joined, loaded from the backend for the
 * stored user's id. onCreate checks connectivity first. When offline, it shows a snackbar whose
 * action opens the wireless settings, and coming back from that screen with request code 9003
 * calls getEvents. When online, it loads the list directly. getEvents turns the response's data
 * array into three parallel string arrays for the list adapter, or shows the empty-state text.
 * updateEventCount reports a read at most once per event for the life of this activity, and
 * deleteItem restarts the screen after a successful delete.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinedNotificationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tapping this opens an external web page through an ACTION_VIEW intent.
     */
    private LinearLayout adLyt;
    private View parent_view;
    private Snackbar snackbar = null;
    ListView simpleList;
    /**
     * Parallel arrays: index i of notiID, eventTitle and notification describes the same entry.
     * Each starts with one empty string and is replaced as a whole by getEvents.
     */
    String notiID[] = {""};
    String eventTitle[] = {""};
    String notification[] = {""};

    TextView joinedTxt;
    TextView noFound;
    MaterialCardView joinedLyt;
    /**
     * Read once in onCreate; its id is sent with both the list request and deletes.
     */
    private User user;
    /**
     * The latest fetched data array, or null until a response arrives or when the response has
     * none.
     */
    private JSONArray data;
    /**
     * Event ids already reported; the set lives with this instance, so a restart such as the one
     * after deleteItem starts it empty.
     */
    private final Set<String> markedRead = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joined_notification_layout);
        // The stored user is loaded before getEvents, which reads its id.
        user = SharedPrefManager.getInstance(this).getUser();
        parent_view = findViewById(android.R.id.content);

        boolean hasNetwork = CheckInternet.isNetworkStatusAvialable(JoinedNotificationActivity.this);
        if (!hasNetwork) {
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
        } else if (snackbar != null && CheckInternet.isNetworkStatusAvialable(JoinedNotificationActivity.this)) {
            snackbar.dismiss();
            snackbar = null;
        } else {
            getEvents();
        }

        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "Membership news", "Posts from memberships you joined");


        joinedTxt = findViewById(R.id.joinedTxt);
        noFound = findViewById(R.id.noFound);
        joinedLyt = findViewById(R.id.joinedLyt);
        joinedLyt.setOnClickListener(this);
        adLyt = findViewById(R.id.adLyt);
        adLyt.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        if (id == R.id.joinedLyt) {
                Intent joined = new Intent(this, MyJoinedList.class);
                startActivity(joined);
        } else if (id == R.id.adLyt) {
                Uri site = Uri.parse("http://www.app-site.example/");
                Intent ad = new Intent(Intent.ACTION_VIEW, site);
                startActivity(ad);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a "notification"-type count for one event to the backend.
     */
    public void updateEventCount(String eventID) {
        // Counted once per event while this screen lives; errors are ignored.
        if (!markedRead.add(eventID)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("ev_id", eventID);
        params.put("type", "notification");
        // The response is ignored: the success callback is empty and errors are passed to
        // Api.IGNORE_ERRORS.
        Api.call(null, ApiClient.laravel().updateCounts(new JSONObject(params)), o -> {
        }, Api.IGNORE_ERRORS);
    }

    private void setMobileDataEnabled() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivityForResult(intent, 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == 9003) getEvents();
    }

    /**
     * Shows the loading shimmer and requests the user's notifications, then fills the list or
     * shows the empty state; the shimmer is hidden in both outcomes.
     */
    public void getEvents() {
        LoadingShimmer.show(this);

        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        Api.call(this, ApiClient.laravel().eventNotifications(new JSONObject(params)), response -> {
            LoadingShimmer.hide(this);

            // A missing or empty data array shows the empty-state text, as a refusal does.
            data = response.optJSONArray("data");
            if (data != null && data.length() > 0) {
                // Sized to the array length so that each index keeps the server's order.
                String noTxt[] = new String[data.length()];
                String eventTxt[] = new String[data.length()];
                String notiTxt[] = new String[data.length()];

                for (int i = 0; i < data.length(); i++) {
                    JSONObject events = null;
                    try {
                        events = data.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // isNull covers both an absent key and a JSON null, so either becomes an empty
                    // string rather than the text "null" that optString gives for a JSON null.
                    noTxt[i] = events.isNull("noti_id") ? "" : events.optString("noti_id");
                    eventTxt[i] = events.isNull("ev_title") ? "" : events.optString("ev_title");
                    notiTxt[i] = events.isNull("notification") ? "" : events.optString("notification");
                }
                // Assigned only after the loop completes, so the three fields switch to the new
                // arrays together.
                notiID = noTxt;
                eventTitle = eventTxt;
                notification = notiTxt;
            } else {
                noFound.setVisibility(View.VISIBLE);
                return;
            }

            // Reached only with a non-empty array; the adapter receives the three arrays in
            // matching order.
            simpleList = findViewById(R.id.simpleListView);
            AdapterJoinedNotificatins customAdapter = new AdapterJoinedNotificatins(JoinedNotificationActivity.this, notiID, eventTitle, notification);
            simpleList.setAdapter(customAdapter);
        }, err -> {
            LoadingShimmer.hide(this);
            // The empty-state text is shown on every failure, whether the request was rejected or
            // not.
            noFound.setVisibility(View.VISIBLE);
            // A rejected request just means nothing to show; only other
            // failures are reported.
            if (!err.isRejected()) {
                Api.showError(this, err);
            }
        });
    }
    /**
     * On success the screen restarts with finish() and startActivity(getIntent()), so onCreate
     * fetches the list afresh.
     */
    public void deleteItem(String delID, String type) {
        // uid identifies the owner, while delID and type identify the item to delete.
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", delID);
        params.put("type", type);
        Api.call(this, ApiClient.laravel().deleteItem(new JSONObject(params)), response -> {
            Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
            finish();
            // Relaunching with the same intent runs onCreate again, which fetches the list afresh.
            startActivity(getIntent());
        });
    }
}
