/*
 * Lists the posts the signed-in user has sent, loaded from the server into four parallel arrays
 * for AdapterMyPostList. An offline start shows a snackbar that leads to the wireless settings,
 * and the return from there loads the list; an online start begins loading at once. deleteItem and
 * editItem each send one change and then restart the activity, which fetches the list again
 * instead of editing the arrays in place.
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

public class MyPostList extends AppCompatActivity implements View.OnClickListener {

    int uid;
    private User user;

    private View parent_view;
    private View emptyState;
    private Snackbar snackbar = null;

    private JSONArray data;
    ListView simpleList;

    /**
     * notiID, evmTitle, notiMsg and createdON line up by index with the rows of the last response,
     * and getEvents resizes all four together.
     */
    String notiID [] = {""};
    String evmTitle [] = {""};
    String notiMsg [] = {""};
    String createdON [] = {""};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_post_list_layout);

        user = SharedPrefManager.getInstance(this).getUser();
        uid = user.getId();

        parent_view = findViewById(android.R.id.content);
        emptyState = findViewById(R.id.emptyState);

        // check for internet
        if (!CheckInternet.isNetworkStatusAvialable(MyPostList.this)) {
            if (snackbar == null) {
                // The snackbar stays until its action opens the settings with request 9003 and
                // clears the field.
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
            if (snackbar != null && CheckInternet.isNetworkStatusAvialable(MyPostList.this)) {
                snackbar.dismiss();
                snackbar = null;
            } else {
                getEvents();
            }
        }

        //initialize UI elements and action event
        initComponent();
    }

    private void initComponent() {
        ScreenHeader.bind(this, "My posts", "Messages sent to your members");
    }

    @Override
    public void onClick(View v) {
    }

    //Fetch data from API
    public void getEvents () {

        // Both callbacks hide the shimmer again, whether the request succeeds or fails.
        LoadingShimmer.show(this);

        // request parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(uid));

        Api.call(this, ApiClient.laravel().myPosts(new JSONObject(params)),
                response -> {
                    LoadingShimmer.hide(this);
                    // A missing or non-array "data" gives null, and that case and an empty array
                    // both take the empty-state branch.
                    data = response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        notiID = new String[data.length()];
                        evmTitle = new String[data.length()];
                        notiMsg = new String[data.length()];
                        createdON = new String[data.length()];

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = data.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // isNull covers both missing keys and JSON null, so neither shows up
                            // as the text "null".
                            notiID[i] = jsonObject.isNull("id") ? "" : jsonObject.optString("id");
                            evmTitle[i] = jsonObject.isNull("evm_title") ? "" : jsonObject.optString("evm_title");
                            notiMsg[i] = jsonObject.isNull("notification") ? "" : jsonObject.optString("notification");
                            // created_on is passed on as text unchanged; no date parsing happens
                            // here.
                            createdON[i] = jsonObject.isNull("created_on") ? "" : jsonObject.optString("created_on");
                        }
                    } else {
                        // No posts: the empty state replaces the list, as on a refusal.
                        findViewById(R.id.myPostListView).setVisibility(View.GONE);
                        emptyState.setVisibility(View.VISIBLE);
                        // Returning skips the adapter, leaving the hidden list with whatever
                        // adapter it had.
                        return;
                    }
                    simpleList = findViewById(R.id.myPostListView);
                    // The four arrays are passed by position in the same order they were filled.
                    AdapterMyPostList customAdapter = new AdapterMyPostList(
                            MyPostList.this, notiID, evmTitle, notiMsg, createdON);
                    simpleList.setAdapter(customAdapter);
                },
                exception -> {
                    LoadingShimmer.hide(this);
                    simpleList = findViewById(R.id.myPostListView);
                    simpleList.setVisibility(View.GONE);
                    emptyState.setVisibility(View.VISIBLE);
                    // A rejected call leaves the empty state without an error dialog.
                    if (!exception.isRejected()) Api.showError(this, exception);
                });
    }

    // delete event from list
    public void deleteItem(String delID, String type) {

        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        params.put("delID", delID);
        params.put("type", type);

        // On success the server's message is shown, and the restart below refetches the list
        // without the removed post.
        Api.call(this, ApiClient.laravel().deleteItem(new JSONObject(params)),
                response -> {
                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                    startActivity(getIntent());
                });
    }

    // edit Post Item
    public void editItem(String postID, String post) {

        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(user.getId()));
        // post carries the full new text and is sent along with the post's id and the user's id.
        params.put("postID", postID);
        params.put("post", post);

        Api.call(this, ApiClient.laravel().editPost(new JSONObject(params)),
                response -> {
                    Toast.makeText(getApplicationContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    // finish then startActivity with the same intent replaces this screen, so the
                    // edited text appears through a fresh fetch.
                    finish();
                    startActivity(getIntent());
                });
    }

    // for Internet connection
    private void setMobileDataEnabled() {
        // The request code 9003 is what onActivityResult waits for before reloading.
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 9003);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is fetched on every return with this request code, whatever the result.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings that the offline snackbar opened: the list is loaded now.
        if (requestCode == 9003) getEvents();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as back, and true tells the framework it was handled.
        onBackPressed();
        return true;
    }

}
