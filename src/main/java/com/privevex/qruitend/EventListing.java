/*
 * Lists the user's scan history for a chosen period and lets rows be deleted. On create, it either
 * shows an offline snackbar that opens wireless settings or fetches the history. The period filter
 * and the return from settings both call getEvents again. getEvents turns the server's data array
 * into parallel arrays, one slot per row, for AdapterScanEvents. deleteItem restarts the activity
 * so the list reloads.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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

public class EventListing extends AppCompatActivity {

    /** Request code of the wireless settings that the offline snackbar opens. */
    private static final int MOBILE_DATA_SETTING = 9003;

    private View parent_view;
    private Snackbar snackbar = null;
    private User user;

    /**
     * The data array from the last response.
     */
    private JSONArray data;
    ListView simpleList;
    /**
     * Parallel per-row arrays that start with one placeholder entry; a non-empty response replaces
     * all of them with arrays of its own length.
     */
    String eventTitle[] = {""};
    String eventQR[] = {"R.drawable.qr_code"};
    String qsID[] = {""};
    String deletable[] = {""};

    private View emptyState;
    private PeriodFilter period;


    /**
     * Scan time for each row, in step with the other arrays.
     */
    String scanON[] = {""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventlist_layout);
        user = SharedPrefManager.getInstance(this).getUser();
        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        initComponent();
        boolean isInternet = CheckInternet.isNetworkStatusAvialable(this);
        if (!isInternet) {

            if (snackbar == null) {
                // Indefinite, so it stays until the user acts. The action opens settings and drops
                // the snackbar, and onActivityResult loads the list on return.
                snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE)
                        .setAction("Activate", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setMobileDataEnabled();
                                snackbar.dismiss();
                                snackbar = null;
                            }
                        });
                snackbar.show();
            }
        } else {
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                getEvents();
            }
        }

    }

    private void initComponent() {
        ScreenHeader.bind(this, "History", "Codes you have scanned");

        BottomNav.bind(this, BottomNav.Tab.HISTORY);

        // Every change of period refetches the list using the newly chosen months value.
        period = PeriodFilter.bind(this, "scans", 1, months -> getEvents());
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

    public void getEvents() {

        simpleList = findViewById(R.id.simpleListView);
        // The list and the empty state are both hidden while the shimmer shows, so only one of the
        // three is visible at a time.
        simpleList.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);
        LoadingShimmer.show(this);

        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        // months comes from the current selection in the period filter.
        params.put("months", String.valueOf(period.months()));

        Api.call(this,
                ApiClient.laravel().scanEvents(new JSONObject(params)),
                response -> {
                    LoadingShimmer.hide(this);
                    simpleList.setVisibility(View.VISIBLE);

                    data = response.optJSONArray("data");
                    // With no rows, the empty state for the period replaces the list, as on a
                    // refusal.
                    if (data != null && data.length() > 0) {
                        eventTitle = new String[data.length()];
                        eventQR = new String[data.length()];
                        qsID = new String[data.length()];
                        deletable = new String[data.length()];
                        scanON = new String[data.length()];

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject joEvent = null;
                            try {
                                joEvent = data.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // JSON null is mapped to "", because optString would return the text
                            // "null" for it.
                            String evTitle = joEvent.isNull("ev_title") ? "" : joEvent.optString("ev_title");
                            String others = joEvent.isNull("others") ? "" : joEvent.optString("others");
                            String buss = joEvent.isNull("b_name") ? "" : joEvent.optString("b_name");

                            scanON[i] = joEvent.isNull("scan_on") ? "" : joEvent.optString("scan_on");
                            eventQR[i] = joEvent.isNull("qr_img") ? "" : joEvent.optString("qr_img");
                            qsID[i] = joEvent.isNull("qs_id") ? "" : joEvent.optString("qs_id");
                            // A missing deletable key counts as "1".
                            deletable[i] = joEvent.optString("deletable", "1");

                            // Label precedence is others, then business name, then event title:
                            // others "" with b_name "Bakery" gives "BussCard: Bakery".
                            if (!others.isEmpty()) {
                                eventTitle[i] = "Other: " + others;
                            } else {
                                if (!buss.isEmpty()) {
                                    eventTitle[i] = "BussCard: " + buss;
                                } else {
                                    eventTitle[i] = "Event: " + evTitle;
                                }
                            }
                        }
                    } else {
                        simpleList.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.emptyTitle)).setText(period.emptyTitle());
                        ((TextView) findViewById(R.id.emptySubtitle)).setText(period.emptyHint());
                        emptyState.setVisibility(View.VISIBLE);
                        return;
                    }

                    simpleList = findViewById(R.id.simpleListView);
                    // The adapter receives the five arrays, all filled to the same length above.
                    AdapterScanEvents customAdapter = new AdapterScanEvents(this, eventTitle, eventQR, qsID, scanON, deletable);
                    simpleList.setAdapter(customAdapter);
                },
                error -> {
                    LoadingShimmer.hide(this);
                    simpleList = findViewById(R.id.simpleListView);
                    simpleList.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.emptyTitle)).setText(period.emptyTitle());
                    ((TextView) findViewById(R.id.emptySubtitle)).setText(period.emptyHint());
                    emptyState.setVisibility(View.VISIBLE);
                    // A rejected call shows only the empty state; any other failure also shows the
                    // error.
                    if (!error.isRejected()) Api.showError(this, error);
                });

    }

    /**
     * Asks the server to delete one item of the given type and toasts its message. It then
     * finishes and restarts this activity with the same intent, so the history loads again.
     */
    public void deleteItem(String delID, String type) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", delID);
        params.put("type", type);

        Api.call(this,
                ApiClient.laravel().deleteItem(new JSONObject(params)),
                response -> {
                    Toast.makeText(getApplicationContext(),
                            response.optString("message"),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                });
    }


    private void setMobileDataEnabled() {
        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Opened with a request code so onActivityResult can tell this return apart from others.
        startActivityForResult(i, MOBILE_DATA_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == MOBILE_DATA_SETTING) getEvents();
    }

}
