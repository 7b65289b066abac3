/*
 * Shows a searchable, paged list of employees to admins and opens an editor for a tapped row.
 * Typing schedules load on a main-thread handler after a pause. load fetches the first page and
 * replaces the adapter's rows. Scrolling near the end calls loadMore, which appends the next page
 * using the current row count as the offset. Both calls share the generation counter, hasMore and
 * loadingMore, so a response is applied only if no newer load started after it was sent, and a
 * successful edit result starts a fresh load.
 */
package com.privevex.qruitend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privevex.qruitend.network.Api;
import com.privevex.qruitend.network.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeesActivity extends AppCompatActivity {

    /**
     * Debounce window in milliseconds; every keystroke restarts it.
     */
    private static final long SEARCH_DELAY_MS = 350;

    private final Adapter adapter = new Adapter();
    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where load touches
     * views.
     */
    private final Handler handler = new Handler(
            Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel the search that was
     * posted earlier.
     */
    private final Runnable searchNow = this::load;

    private View emptyState;
    private TextView emptyTitle;
    private TextView emptyBody;
    private EditText searchTxt;

    /**
     * Incremented by each load. Callbacks capture the value and return early once it has changed.
     * loadMore reuses the current value, so an append is dropped as soon as a new search or reload
     * begins.
     */
    private int generation;
    /**
     * Copied from the server's has_more flag for the last page; the scroll listener pages only
     * while it is true.
     */
    private boolean hasMore;
    /**
     * Keeps a second loadMore from starting while one is in flight; its response or error clears
     * it.
     */
    private boolean loadingMore;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. Only RESULT_OK reloads; a cancelled edit keeps the current
     * rows.
     */
    private final ActivityResultLauncher<Intent> editLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) load();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = SharedPrefManager.getInstance(this).getUser();
        // Logged-out users and non-admins leave before the layout is set, so no views are bound
        // and no load runs.
        if (!SharedPrefManager.getInstance(this).isLoggedIn() || !user.isAdmin()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_employees);
        ScreenHeader.bind(this, "Manage employees", "Tap someone to edit their details");

        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitle);
        emptyBody = findViewById(R.id.emptyBody);

        RecyclerView list = findViewById(R.id.list);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (!hasMore || loadingMore) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                // Prefetches when the last visible row is within five of the end: with 20 rows
                // loaded, showing row 15 or later requests the next page.
                if (lastVisible >= adapter.getItemCount() - 5) loadMore();
            }
        });

        searchTxt = findViewById(R.id.searchTxt);
        searchTxt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            /*
             * Filters 350 ms after the user stops typing rather than on every
             * keystroke. A generation counter drops late responses that would
             * otherwise repaint the list for a query the user already moved on
             * from.
             */
            @Override
            public void afterTextChanged(Editable s) {
                handler.removeCallbacks(searchNow);
                handler.postDelayed(searchNow, SEARCH_DELAY_MS);
            }
        });

        // The first load runs with an empty search box, so it lists everyone.
        load();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending search so load does not run after the views are destroyed.
        handler.removeCallbacks(searchNow);
        super.onDestroy();
    }

    private String search() {
        // Trimmed, so an all-space box counts as no search and surrounding spaces never reach the
        // query.
        return searchTxt.getText().toString().trim();
    }

    /**
     * Builds the request body with every value as a string; offset is the number of rows already
     * shown, 0 for a first page.
     */
    private JSONObject params(int offset) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", String.valueOf(SharedPrefManager.getInstance(this).getUser().getId()));
            obj.put("search", search());
            obj.put("offset", String.valueOf(offset));
        } catch (JSONException e) {
            // put fails only for a null name or a non-finite number, and these calls pass neither,
            // so this path is not expected at run time.
            throw new IllegalStateException(e);
        }
        return obj;
    }

    private void load() {
        // Claiming a new generation makes any response still in flight from an earlier load or
        // loadMore return without effect.
        final int gen = ++generation;
        // A page from the previous generation is discarded on arrival anyway, so this flag is
        // reset to let scrolling page again after the new first page lands. Until then the old
        // rows' hasMore no longer holds, so scrolling them doesn't page.
        loadingMore = false;
        hasMore = false;
        emptyState.setVisibility(View.GONE);
        // The shimmer appears only when no rows are on screen; a re-search keeps the old rows
        // visible until the new page replaces them.
        if (adapter.getItemCount() == 0) LoadingShimmer.show(this);

        Api.call(this,
                ApiClient.laravel().employees(params(0)),
                response -> {
                    if (gen != generation) return;
                    LoadingShimmer.hide(this);
                    adapter.setItems(parse(response));
                    // optBoolean gives false when the key is missing, which stops paging.
                    hasMore = response.optBoolean("has_more");

                    // The empty-state text depends on whether a query is active: a search for
                    // "ann" with no hits puts "ann" in the body.
                    boolean searching = !search().isEmpty();
                    emptyTitle.setText(searching ? "No employees found" : "No employees yet");
                    emptyBody.setText(searching
                            ? "Nobody matches \"" + search() + "\". Try a different name or email."
                            : "People appear here once they sign up.");
                    emptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                },
                error -> {
                    if (gen != generation) return;
                    LoadingShimmer.hide(this);
                    // Clears the rows so the error message does not sit on top of stale results.
                    adapter.setItems(new ArrayList<>());
                    emptyTitle.setText("Couldn't load employees");
                    emptyBody.setText(error.getMessage());
                    emptyState.setVisibility(View.VISIBLE);
                });
    }

    private void loadMore() {
        // Not incremented, because the append belongs to the current list; any load started
        // meanwhile makes this response stale.
        final int gen = generation;
        loadingMore = true;
        Api.call(this,
                ApiClient.laravel().employees(params(adapter.getItemCount())),
                response -> {
                    if (gen != generation) return;
                    loadingMore = false;
                    adapter.addItems(parse(response));
                    hasMore = response.optBoolean("has_more");
                },
                error -> loadingMore = false);
    }

    /**
     * Keeps only the entries that are JSON objects. A missing or non-array data field gives an
     * empty list instead of failing.
     */
    private static List<JSONObject> parse(JSONObject response) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray data = response.optJSONArray("data");
        if (data == null) return items;
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj != null) items.add(obj);
        }
        return items;
    }

    private void open(JSONObject worker) {
        Intent intent = new Intent(this, EditEmployeeActivity.class);
        // The row travels as a JSON string extra; an OK result from the editor comes back through
        // editLauncher and reloads the list.
        intent.putExtra("employee", worker.toString());
        editLauncher.launch(intent);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final List<JSONObject> items = new ArrayList<>();

        /**
         * Replaces every row and redraws the whole list; used for first pages and for errors.
         */
        void setItems(List<JSONObject> next) {
            items.clear();
            items.addAll(next);
            notifyDataSetChanged();
        }

        /**
         * Appends and notifies only the inserted range, so existing rows keep their positions and
         * the scroll offset is kept.
         */
        void addItems(List<JSONObject> next) {
            int start = items.size();
            items.addAll(next);
            notifyItemRangeInserted(start, next.size());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.employees_list, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            JSONObject worker = items.get(position);
            String name = worker.optString("name").trim();
            String email = worker.optString("email").trim();
            String jobTitle = worker.optString("position").trim();

            // The title falls back from name to email, then to "No name".
            holder.name.setText(!name.isEmpty() ? name : (!email.isEmpty() ? email : "No name"));

            // Email repeats when there is no name to lead with, so it is left out.
            String detail = name.isEmpty() ? "" : email;
            if (!jobTitle.isEmpty()) {
                detail = detail.isEmpty() ? jobTitle : jobTitle + " · " + detail;
            }
            holder.detail.setText(detail);
            holder.detail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);

            String seed = !name.isEmpty() ? name : email;
            if (seed.isEmpty()) {
                holder.initial.setText("?");
            } else {
                // First codepoint, so a leading emoji or accented letter is not
                // split into a broken glyph.
                int end = seed.offsetByCodePoints(0, 1);
                // A single-letter avatar is built from the name, or from the email when there is
                // no name.
                holder.initial.setText(seed.substring(0, end).toUpperCase());
            }

            // The admin badge shows only when role is exactly the string "1"; optString returns ""
            // for a missing role, which hides it.
            holder.adminBadge.setVisibility("1".equals(worker.optString("role"))
                    ? View.VISIBLE : View.GONE);

            // The listener is rebound on every bind so a recycled holder opens the row it now
            // shows.
            holder.row.setOnClickListener(v -> open(worker));
        }

        /**
         * Looks up each row's views once, when the row is inflated.
         */
        class Holder extends RecyclerView.ViewHolder {
            final View row;
            final TextView initial;
            final TextView name;
            final TextView detail;
            final TextView adminBadge;

            Holder(View view) {
                super(view);
                row = view.findViewById(R.id.row);
                initial = view.findViewById(R.id.initial);
                name = view.findViewById(R.id.name);
                detail = view.findViewById(R.id.detail);
                adminBadge = view.findViewById(R.id.adminBadge);
            }
        }
    }
}
