/*
 * Membership hub screen: two cards lead to the joined-notification list and to the posting screen
 * for the user's own membership event. Badge counters are reloaded from the counts endpoint on
 * every resume. Tapping the members card first fetches the user's memberships. The first entry's
 * em_id and totalMembers are then handed to MemberPostPage. A rejected lookup sends the user to
 * CreateMembershipActivity, and other errors go to Api.showError.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberShipPage extends AppCompatActivity implements View.OnClickListener {

    private TextView joinTitle;
    private TextView notiTotal;
    private TextView memTotal;
    private MaterialCardView listJoined;
    private MaterialCardView myMembers;
    ProgressDialog progressDialog;
    private User user;
    private String totalJoined;
    /**
     * Memberships array from the last myMemberships response; only its first entry is read.
     */
    private JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_page_layout);
        initComponent();
    }

    private void initComponent() {
        user = SharedPrefManager.getInstance(this).getUser();

        progressDialog = new ProgressDialog(this);
        ScreenHeader.bind(this, "Membership", "Members, posts and news");

        joinTitle = findViewById(R.id.joinTitle);
        notiTotal = findViewById(R.id.notiTotal);
        memTotal = findViewById(R.id.memTotal);

        listJoined = findViewById(R.id.listJoined);
        listJoined.setOnClickListener(this);
        myMembers = findViewById(R.id.myMembers);
        myMembers.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.listJoined) {
            Intent listInt = new Intent(MemberShipPage.this, JoinedNotificationActivity.class);
            listInt.putExtra("totalJoined", totalJoined);
            startActivity(listInt);
        } else if (id == R.id.myMembers) {
            getMembershipEvents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super, so the counters are reloaded each time the screen comes back to the
        // foreground.
        getTotalEv();
    }

    /**
     * Fills the two badges from notification_total and evm_total_guests. A value of "0" hides a
     * badge and any other string shows it, so "3" is displayed while "0" disappears. A missing key
     * stops the update at that point and is only logged. Errors show a toast only when the request
     * was rejected.
     */
    public void getTotalEv()
    {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));

        Api.call(this, ApiClient.laravel().counts(new JSONObject(params)),
                response -> {
                    try {
                        String notiStr = response.getString("notification_total");
                        notiTotal.setText(notiStr);
                        notiTotal.setVisibility("0".equals(notiStr) ? View.GONE : View.VISIBLE);

                        String memStr = response.getString("evm_total_guests");
                        memTotal.setText(memStr);
                        memTotal.setVisibility("0".equals(memStr) ? View.GONE : View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (error.isRejected()) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void getMembershipEvents() {
        progressDialog.setMessage("Please Wait");
        progressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));

        Api.call(this, ApiClient.laravel().myMemberships(new JSONObject(params)),
                response -> {
                    progressDialog.dismiss();
                    data = response.optJSONArray("data");

                    // An empty or absent data array does nothing beyond closing the progress
                    // dialog.
                    if (data != null && data.length() > 0) {
                        JSONObject json_data = null;
                        try {
                            json_data = data.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A null em_id or totalMembers is read as "0". An evmID of "0" is treated
                        // as no membership event, so a toast is shown instead of opening
                        // MemberPostPage.
                        String evmID = json_data.isNull("em_id") ? "0" : json_data.optString("em_id");
                        String totalMembers = json_data.isNull("totalMembers") ? "0" : json_data.optString("totalMembers");

                        if (evmID.equals("0")) {
                            Toast.makeText(this, "You do not have any Membership event!", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent myPostP = new Intent(MemberShipPage.this, MemberPostPage.class);
                            myPostP.putExtra("evmID", evmID);
                            myPostP.putExtra("totalMembers", totalMembers);
                            startActivity(myPostP);
                        }
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    // A rejected lookup is treated as having no membership yet, so the user is
                    // sent to create one; other failures are shown as errors.
                    if (error.isRejected()) {
                        Intent startIntent = new Intent(MemberShipPage.this, CreateMembershipActivity.class);
                        startActivity(startIntent);
                    } else {
                        Api.showError(this, error);
                    }
                });
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
