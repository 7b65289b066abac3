/*
 * Shows the signed-in user's saved business cards in a list. onCreate reads the user id from
 * SharedPrefManager, then either shows an offline snackbar or calls getEvents. getEvents posts
 * that id to the businessCards endpoint and copies each returned record into twelve parallel
 * string arrays, which it hands to AdapterBussCard. An empty or failed result hides the list and
 * shows the empty-state view instead. deleteItem posts a removal and, on success, restarts this
 * activity so the list is fetched again.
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

public class BussCardList extends AppCompatActivity implements View.OnClickListener {

    private View parent_view;
    private View emptyState;
    ListView simpleList;
    private User user;

    /**
     * Taken from the stored user once in onCreate and sent as the uid parameter on every load.
     */
    private int uid;
    /**
     * Holds the last fetched card list, or null when the response carried no data array.
     */
    private JSONArray data;

    /**
     * Non-null only while the offline notice is on screen; the null check before make keeps a
     * second notice from being created.
     */
    private Snackbar snackbar = null;

    /**
     * These are parallel arrays: index i of each one describes the same card. They start as
     * one-element arrays holding an empty string and are replaced only when a load returns rows.
     */
    String[] uID = {""};
    String[] bID = {""};
    String[] bcID = {""};
    String[] bName = {""};
    String[] bType = {""};
    String[] boName = {""};
    String[] boEmail = {""};
    String[] boPhone = {""};
    String[] boWeb = {""};
    String[] boAddress = {""};
    String[] boState = {""};
    String[] boCountry = {""};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buss_card_layout);

        user = SharedPrefManager.getInstance(this).getUser();
        uid = user.getId();

        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        // When offline, no request is made here; the snackbar's action opens wireless settings,
        // and coming back from there triggers the load in onActivityResult.
        if (!CheckInternet.isNetworkStatusAvialable(this)) {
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
        } else {
            // On a fresh create snackbar is still null, so when online this always falls through
            // to getEvents.
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                getEvents();
            }
        }
        // Runs on both paths, so the header is set even while offline.
        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "Business cards", "Cards you have saved");
    }

    @Override
    public void onClick(View view) {
    }

    // load the saved business cards
    public void getEvents() {
        // The loading shimmer stays up until one of the two callbacks hides it.
        LoadingShimmer.show(this);
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        // Sends a JSON object such as {"uid":"7"}; the success callback reads the card records
        // from the response's data array.
        Api.call(this, ApiClient.laravel().businessCards(new JSONObject(params)), response -> {
            LoadingShimmer.hide(this);
            data = response.optJSONArray("data");

            // The arrays are only reallocated for a non-empty list. An empty one shows the empty
            // state, as a refusal does.
            if (data != null && data.length() > 0) {
                uID = new String[data.length()];
                bID = new String[data.length()];
                bcID = new String[data.length()];
                bName = new String[data.length()];
                bType = new String[data.length()];
                boName = new String[data.length()];
                boEmail = new String[data.length()];
                boPhone = new String[data.length()];
                boWeb = new String[data.length()];
                boAddress = new String[data.length()];
                boState = new String[data.length()];
                boCountry = new String[data.length()];

                // For data holding three records, i runs from 0 to 2 and fills slot i of every
                // array, so each card's fields line up across all twelve.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject c;
                    try {
                        c = data.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        c = null;
                    }

                    // isNull is true for both a missing key and JSON null. Both become "" instead
                    // of the literal "null" that optString returns for JSON null.
                    // bID takes the record's "id" and uID its "uid". The adapter receives them in
                    // the order uID, bID.
                    uID[i] = c.isNull("uid") ? "" : c.optString("uid");
                    bID[i] = c.isNull("id") ? "" : c.optString("id"); // get database id
                    bcID[i] = c.isNull("bc_id") ? "" : c.optString("bc_id");
                    bName[i] = c.isNull("b_name") ? "" : c.optString("b_name");
                    bType[i] = c.isNull("b_type") ? "" : c.optString("b_type");
                    boName[i] = c.isNull("name") ? "" : c.optString("name");
                    boEmail[i] = c.isNull("email") ? "" : c.optString("email");
                    boPhone[i] = c.isNull("phone") ? "" : c.optString("phone");
                    boWeb[i] = c.isNull("web") ? "" : c.optString("web");
                    boAddress[i] = c.isNull("address") ? "" : c.optString("address");
                    boState[i] = c.isNull("state") ? "" : c.optString("state");
                    boCountry[i] = c.isNull("country") ? "" : c.optString("country");
                }
            } else {
                // Empty or missing data hides the list and shows the empty state, leaving any
                // earlier arrays and adapter untouched.
                findViewById(R.id.bussCardListView).setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
                return;
            }

            // The adapter is rebuilt on every successful load that brought rows.
            simpleList = findViewById(R.id.bussCardListView);
            AdapterBussCard adapterBussCard = new AdapterBussCard(BussCardList.this, uID, bID, bcID, bName, bType, boName, boEmail, boPhone, boWeb, boAddress, boState, boCountry);
            simpleList.setAdapter(adapterBussCard);
        }, error -> {
            // Any error leaves the empty state showing. Api.showError runs only for errors that
            // are not rejections, so a refusal shows no message.
            LoadingShimmer.hide(this);
            simpleList = findViewById(R.id.bussCardListView);
            simpleList.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            if (!error.isRejected()) Api.showError(this, error);
        });
    }


    //delete the selected item
    public void deleteItem(final String delId, final String type) {
        // delId and type are passed through unchanged as the delID and type parameters, next to
        // the stored user's id.
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", delId);
        params.put("type", type);
        Api.call(this, ApiClient.laravel().deleteItem(new JSONObject(params)), response -> {
            Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
            // Finishing and then starting the same intent reruns onCreate, which reloads the list
            // without the deleted card.
            finish();
            startActivity(getIntent());
        });
    }


    /**
     * The request code 9003 is the value onActivityResult checks before reloading when the user
     * comes back.
     */
    private void setMobileDataEnabled() {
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
        // Up behaves exactly like the back button.
        onBackPressed();
        return true;
    }

}
