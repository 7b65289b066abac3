/*
 * Dashboard screen for a user's QR events and memberships: it shows two guest-count badges and
 * sends each card tap to the matching screen. onCreate loads the stored user and wires every card
 * to this activity's single click handler. onResume refetches the counts each time the screen
 * returns to the foreground. The membership card first asks the server whether a membership event
 * already exists, and only opens the creation screen when none does.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All clickable cards share this one listener, and onClick tells them apart by view id.
 */
public class QRScanner extends AppCompatActivity implements View.OnClickListener {
    private TextView evTotal, evmTotal;
    private User user;
    private MaterialCardView myEvents, myEventsQR, createEvent, createMembership, membershipBtn;
    private LinearLayout adsPromo;
    /**
     * Holds the "data" array from the most recent membership lookup; each lookup overwrites it.
     */
    private JSONArray data;
    /**
     * Created once in initComponent and reused, but only getMembershipEvents shows it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_scan_layout);
        initComponent();
    }

    private void initComponent() {
        // Both network methods read user.getId(), so they depend on this line having run; onCreate
        // always precedes onResume, which makes that hold.
        user = SharedPrefManager.getInstance(this).getUser();
        progressDialog = new ProgressDialog(this);

        ScreenHeader.bind(this, "QR Manager", "Your events, codes and members");

        this.adsPromo = this.findViewById(R.id.adsPromo);
        adsPromo.setOnClickListener(this);

        evTotal = findViewById(R.id.evTotal);
        evmTotal = findViewById(R.id.evmTotal);

        myEvents = findViewById(R.id.myEvents);
        myEvents.setOnClickListener(this);

        myEventsQR = findViewById(R.id.myEventsQR);
        myEventsQR.setOnClickListener(this);

        createEvent = findViewById(R.id.createEvent);
        createEvent.setOnClickListener(this);

        createMembership = findViewById(R.id.createMembership);
        createMembership.setOnClickListener(this);

        membershipBtn = findViewById(R.id.membershipBtn);
        membershipBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running here instead of in onCreate refreshes the badges after the user comes back from
        // the create or list screens.
        getTotalEv();
    }

    @Override
    public void onClick(View v) {
        // A click from a view whose id matches no branch does nothing.
        int id = v.getId();
        if (id == R.id.createEvent) {
            startActivity(new Intent(this, CreateEventActivity.class));
        } else if (id == R.id.createMembership) {
            getMembershipEvents();
        } else if (id == R.id.membershipBtn) {
            startActivity(new Intent(this, MemberShipPage.class));
        } else if (id == R.id.myEvents) {
            Intent intent = new Intent(this, MyEventsList.class);
            // The same list activity serves both cards; only this "type" extra differs
            // ("personPage" here, "detailPage" for myEventsQR).
            intent.putExtra("type", "personPage");
            startActivity(intent);
        } else if (id == R.id.myEventsQR) {
            Intent intent = new Intent(this, MyEventsList.class);
            intent.putExtra("type", "detailPage");
            startActivity(intent);
        } else if (id == R.id.adsPromo) {
            String url = "http://www.promo-site.example/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Sends the uid, then opens CreateMembershipActivity when the array is missing or empty, when
     * em_id is null or "0", or when the error is rejected. Any other em_id shows an alert instead,
     * and other errors go to Api.showError.
     */
    public void getMembershipEvents() {
        progressDialog.setMessage("Please Wait");
        progressDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));

        Api.call(this, ApiClient.laravel().myMemberships(new JSONObject(params)),
                response -> {
                    // Dismissed first so the dialog never outlives the request, and the error path
                    // does the same.
                    progressDialog.dismiss();
                    data = response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        JSONObject jsonObject = null;
                        try {
                            // Only the first membership is inspected, and any later entries are
                            // ignored.
                            jsonObject = data.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A null em_id counts as "0": {"em_id":null} opens the create screen,
                        // while {"em_id":12} gives "12" and shows the alert.
                        String eventID = jsonObject.isNull("em_id") ? "0" : jsonObject.optString("em_id");
                        if (eventID.equals("0")) {
                            startActivity(new Intent(QRScanner.this, CreateMembershipActivity.class));
                        } else {
                            AlertDialog.Builder builder = Dialogs.builder(QRScanner.this);
                            builder.setTitle("Alert");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leads to the same QR list as the myEventsQR card, where the
                                    // old membership event can be found.
                                    Intent intent = new Intent(QRScanner.this, MyEventsList.class);
                                    intent.putExtra("type", "detailPage");
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage("You already have Membership Event. Delete old one first to create new.");
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        startActivity(new Intent(QRScanner.this, CreateMembershipActivity.class));
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    // A rejected response is treated the same as having no membership, so the user
                    // still reaches the create screen.
                    if (error.isRejected()) {
                        startActivity(new Intent(QRScanner.this, CreateMembershipActivity.class));
                    } else {
                        Api.showError(QRScanner.this, error);
                    }
                });
    }

    /**
     * The counts arrive as strings and are parsed to int; a badge is hidden when its total is
     * zero.
     */
    public void getTotalEv() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        Api.call(this, ApiClient.laravel().counts(new JSONObject(params)),
                response -> {
                    try {
                        int totalEvGuests = Integer.parseInt(response.getString("ev_total_guests"));
                        evTotal.setText(Integer.toString(totalEvGuests));
                        evTotal.setVisibility(totalEvGuests > 0 ? View.VISIBLE : View.GONE);

                        // The second badge adds two fields: an evm_total_guests of "3" plus a
                        // notification_total of "2" shows 5, and 0 plus 0 hides it.
                        int totalEvmGuests = Integer.parseInt(response.getString("evm_total_guests")) + Integer.parseInt(response.getString("notification_total"));
                        evmTotal.setText(Integer.toString(totalEvmGuests));
                        evmTotal.setVisibility(totalEvmGuests > 0 ? View.VISIBLE : View.GONE);
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Only rejected errors reach the user, and other failures leave both badges
                    // unchanged.
                    if (error.isRejected()) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back button.
        onBackPressed();
        return true;
    }
}
