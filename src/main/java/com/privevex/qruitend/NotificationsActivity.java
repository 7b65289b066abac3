/*
 * Shows the signed-in user's notifications as a list that reloads from the server on opening, on
 * pull-to-refresh, and whenever a push broadcast arrives while the screen is started. load()
 * fetches the first page, replaces the adapter's items, and updates the unread summary and empty
 * state. If anything was unread, it also asks the server to mark everything read. loadMore()
 * appends older pages as the user scrolls near the end, gated by hasMore and loadingMore so only
 * one extra page is in flight. The shared generation counter lets loadMore() drop a page that a
 * newer load() has made stale.
 */
package com.privevex.qruitend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox of in-app notifications, with pull-to-refresh and infinite scroll.
 */
public class NotificationsActivity extends AppCompatActivity {

    private final NotificationsAdapter adapter = new NotificationsAdapter();

    private SwipeRefreshLayout swipeRefresh;
    private TextView unreadSummary;
    private View emptyState;
    private TextView emptyTitle;
    private TextView emptyBody;

    /**
     * Taken from the server's has_more flag on the latest page; while false, scrolling requests
     * nothing.
     */
    private boolean hasMore;
    /**
     * True from loadMore() until its response or error arrives, so the scroll listener never fires
     * overlapping page requests.
     */
    private boolean loadingMore;
    /** Bumped by every first-page load, so an older page still in flight is dropped. */
    private int generation;

    /** A push arrived while this screen is open — refresh so it shows without a pull. */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in user, go to login and stop before the layout is set, because load()
        // builds its request params from the stored user.
        if (!SharedPrefManager.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_notifications);
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.home_bg));

        findViewById(R.id.back).setOnClickListener(v -> finish());

        unreadSummary = findViewById(R.id.unreadSummary);
        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyBody = findViewById(R.id.emptyBody);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
        swipeRefresh.setOnRefreshListener(this::load);

        RecyclerView list = findViewById(R.id.list);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        list.setLayoutManager(layout);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!hasMore || loadingMore) return;
                int lastVisible = layout.findLastVisibleItemPosition();
                // Prefetch when within five rows of the end: with 20 items, reaching position 15
                // (20 - 5) calls loadMore().
                if (lastVisible >= adapter.getItemCount() - 5) loadMore();
            }
        });

        // The spinner is switched on only here for the first load; a pull turns it on itself, and
        // load() only ever turns it off.
        swipeRefresh.setRefreshing(true);
        load();
    }

    @Override protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so pushes refresh the list only while the
        // screen is visible; RECEIVER_NOT_EXPORTED keeps other apps from delivering this
        // broadcast.
        ContextCompat.registerReceiver(this, pushReceiver,
                new IntentFilter(MyFirebaseMessagingService.ACTION_NOTIFICATION_RECEIVED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override protected void onStop() {
        super.onStop();
        unregisterReceiver(pushReceiver);
    }

    /** Loads the first page and marks the inbox as seen. */
    private void load() {
        generation++;
        Api.call(this, ApiClient.laravel().notifications(NotificationsApi.params(NotificationsActivity.this)),
                response -> {
                    swipeRefresh.setRefreshing(false);
                    // A first page replaces the whole list rather than appending to it.
                    adapter.setItems(parse(response));
                    hasMore = response.optBoolean("has_more");
                    showUnreadSummary(response.optInt("unread_total"));

                    // The texts are reset on every success because showError may have replaced
                    // them with an error message.
                    emptyTitle.setText("No notifications yet");
                    emptyBody.setText("Messages sent to you will appear here.");
                    emptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                    // Opening the inbox marks everything as read.
                    if (response.optInt("unread_total") > 0) NotificationsApi.markAllRead(this);
                },
                error -> {
                    swipeRefresh.setRefreshing(false);
                    // A rejected error shows only the server's message; other failures add a hint
                    // to pull down and retry.
                    showError(error.isRejected()
                            ? error.getMessage()
                            : error.getMessage() + "\nPull down to refresh.");
                });
    }

    private void loadMore() {
        loadingMore = true;
        final int gen = generation;
        JSONObject params = NotificationsApi.params(NotificationsActivity.this);
        try {
            // The cursor for the next page is the adapter's oldest id, sent as a string under
            // before_id.
            params.put("before_id", String.valueOf(adapter.oldestId()));
        } catch (JSONException e) {
            // put with a non-null key and a String value does not throw, so this path is not
            // expected to run.
            throw new IllegalStateException(e);
        }

        Api.call(this, ApiClient.laravel().notifications(params),
                response -> {
                    // Cleared before the generation check, so a dropped stale page still lets the
                    // next scroll request again.
                    loadingMore = false;
                    // Example: a refresh between request and response moves generation from 2 to
                    // 3, so this gen-2 page is not appended onto the new list.
                    if (gen != generation) return;
                    adapter.addItems(parse(response));
                    hasMore = response.optBoolean("has_more");
                },
                error -> loadingMore = false);
    }

    private void showUnreadSummary(int unread) {
        // 0 gives "You're all caught up", 1 gives "1 new notification", 7 gives "7 new
        // notifications".
        unreadSummary.setText(unread == 0 ? "You're all caught up"
                : unread == 1 ? "1 new notification"
                : unread + " new notifications");
    }

    private void showError(String message) {
        if (adapter.getItemCount() > 0) {
            // We already had data (e.g. pull-to-refresh failed): keep the list as-is.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        // With no rows to keep, the error takes over the empty-state panel; the next successful
        // load() restores its normal texts.
        emptyTitle.setText("Something went wrong");
        emptyBody.setText(message);
        emptyState.setVisibility(View.VISIBLE);
    }

    /**
     * A missing notifications array yields an empty list, and non-object entries are skipped
     * rather than failing the page.
     */
    private static List<AppNotification> parse(JSONObject response) {
        List<AppNotification> out = new ArrayList<>();
        JSONArray rows = response.optJSONArray("notifications");
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) out.add(new AppNotification(row));
            }
        }
        return out;
    }
}
