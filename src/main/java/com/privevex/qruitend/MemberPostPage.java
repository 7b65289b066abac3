/*
 * Lets the owner of a membership event write a message to its members and move on to the member
 * and post lists. The event id and member count arrive as intent extras, and each resume refreshes
 * the member count from the counts endpoint. Submitting checks the text field and the network,
 * then sends uid, evmID and the message to addPost behind a progress dialog. Success opens
 * MyPostList and toasts the server's message; failure goes to Api.showError.
 */
package com.privevex.qruitend;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberPostPage extends AppCompatActivity implements View.OnClickListener {

    private Button listMembers;
    private Button myPostList;
    private Button submitPost;
    private TextInputLayout postLayout;
    private TextInputEditText textNotification;
    ProgressDialog progressDialog;
    private User user;
    /**
     * Membership event id taken from the launching intent and sent unchanged as evmID with each
     * post.
     */
    private String evmID;
    /**
     * Kept so that repeated taps while offline show a single indefinite snackbar instead of
     * stacking new ones; it is set back to null once dismissed.
     */
    private Snackbar snackbar = null;
    private View parent_view;
    /**
     * Text read from the message field at the last submit tap; the request is built from this
     * copy.
     */
    private String notificationMsg = "";
    private String totalMembers;
    private JSONArray data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_post_layout);
        initComponent();
    }

    private void initComponent() {
        user = SharedPrefManager.getInstance(this).getUser();
        Intent intent = getIntent();
        evmID = intent.getStringExtra("evmID");
        // totalMembers must be present, since it is compared with equals just below;
        // MemberShipPage passes both extras.
        totalMembers = intent.getStringExtra("totalMembers");

        progressDialog = new ProgressDialog(this);
        parent_view = findViewById(android.R.id.content);
        ScreenHeader.bind(this, "Post to members", null);


        postLayout = findViewById(R.id.postLayout);
        textNotification = findViewById(R.id.textNotification);
        FormErrors.clearOnEdit(postLayout);

        listMembers = findViewById(R.id.listMembers);
        // A count of "0" shows a bare label, and any other value is shown in brackets, so "12"
        // gives "Members (12)".
        if (totalMembers.equals("0")) {
            listMembers.setText("Members");
        } else {
            listMembers.setText("Members (" + totalMembers + ")");
        }
        listMembers.setOnClickListener(this);

        myPostList = findViewById(R.id.myPostList);
        myPostList.setOnClickListener(this);

        submitPost = findViewById(R.id.submitPost);
        submitPost.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so the label ends up showing the server's count
        // rather than the value from the extra.
        getTotalEv();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.listMembers) {
            Intent listMem = new Intent(MemberPostPage.this, MyMemberList.class);
            startActivity(listMem);
        } else if (id == R.id.myPostList) {
            Intent myPost = new Intent(MemberPostPage.this, MyPostList.class);
            startActivity(myPost);
        } else if (id == R.id.submitPost) {
            // No trim is applied: only a truly empty field is rejected, and a message of spaces is
            // sent as typed.
            notificationMsg = textNotification.getText().toString();
            if (notificationMsg.isEmpty()) {
                textNotification.requestFocus();
                postLayout.setErrorEnabled(true);
                postLayout.setError("Enter Message!");
            } else {
                // Offline case: the snackbar's action opens the wireless settings and drops the
                // reference, so the next offline tap can show a fresh one.
                if (!CheckInternet.isNetworkStatusAvialable(MemberPostPage.this)) {
                    if (snackbar == null) {
                        snackbar = Snackbar.make(parent_view, "No Internet Connection!", Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Activate", new View.OnClickListener() {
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
                    if (snackbar != null && CheckInternet.isNetworkStatusAvialable(MemberPostPage.this)) {
                        snackbar.dismiss();
                        snackbar = null;
                    } else {

                        // The dialog is dismissed in both the success and the error callback, so
                        // each finished request closes it.
                        progressDialog.setMessage("Please Wait");
                        progressDialog.show();

                        Map<String, String> params = new HashMap<>();
                        params.put("uid", String.valueOf(user.getId()));
                        params.put("evmID", evmID);
                        params.put("notificationMsg", notificationMsg);

                        Api.call(this, ApiClient.laravel().addPost(new JSONObject(params)),
                                response -> {
                                    progressDialog.dismiss();
                                    startActivity(new Intent(MemberPostPage.this, MyPostList.class));
                                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                                },
                                error -> {
                                    progressDialog.dismiss();
                                    Api.showError(this, error);
                                });

                    }
                }
            }
        }
    }

    /**
     * Opens the system wireless settings screen; no mobile data setting is changed by this method
     * itself.
     */
    private void setMobileDataEnabled() {
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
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

                    if (data != null && data.length() > 0) {
                        AlertDialog.Builder builder = Dialogs.builder(this);
                        builder.setTitle("Alert");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(MemberPostPage.this, MyEventsList.class);
                                intent.putExtra("type", "detailPage");
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        builder.setMessage("You already have Membership Event. Delete old one first to create new.");
                        builder.create().show();
                    } else {
                        Intent startIntent = new Intent(MemberPostPage.this, CreateMembershipActivity.class);
                        startActivity(startIntent);
                    }
                },
                error -> {
                    progressDialog.dismiss();
                    if (error.isRejected()) {
                        Intent startIntent = new Intent(MemberPostPage.this, CreateMembershipActivity.class);
                        startActivity(startIntent);
                    } else {
                        Api.showError(this, error);
                    }
                });
    }

    /**
     * Asks the counts endpoint for this user's totals and writes joined_total into the members
     * label. Unlike initComponent, it keeps the brackets even for "0", which gives "Members (0)".
     * A missing key is only logged, and an error shows a toast only when the server rejected the
     * request; other errors are ignored.
     */
    public void getTotalEv() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));

        Api.call(this, ApiClient.laravel().counts(new JSONObject(params)),
                response -> {
                    try {
                        String memTotal = response.getString("joined_total");
                        listMembers.setText("Members ("+memTotal+")");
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

    /**
     * Up navigation behaves like Back, and returning true marks the event as handled.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
