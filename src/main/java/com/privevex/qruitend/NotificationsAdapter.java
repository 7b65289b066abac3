/*
 * Backs the notifications list with one in-memory list kept in server order, newest first.
 * setItems replaces it with a first page, addItems appends older pages below, and oldestId gives
 * the caller the cursor for the next older page. Binding shows the title, the body with a relative
 * time, and the read state.
 */
package com.privevex.qruitend;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The inbox rows of NotificationsActivity, newest first as the server sends them. */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.Row> {

    private final List<AppNotification> items = new ArrayList<>();

    /** Replaces the list with a first page. */
    public void setItems(List<AppNotification> page) {
        items.clear();
        items.addAll(page);
        notifyDataSetChanged();
    }

    /** Appends an older page. */
    public void addItems(List<AppNotification> page) {
        int start = items.size();
        items.addAll(page);
        // Only the appended range is announced: with 20 rows and a page of 10, positions 20 to 29
        // are inserted.
        notifyItemRangeInserted(start, page.size());
    }

    /** The id of the oldest item shown, where the next page starts; 0 when the list is empty. */
    public int oldestId() {
        // The last row is the oldest because pages arrive newest first and older pages are
        // appended.
        return items.isEmpty() ? 0 : items.get(items.size() - 1).id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        // createdAt is passed to DateUtils as epoch milliseconds; a value of 0 or less shows the
        // body alone.
        AppNotification n = items.get(position);
        row.title.setText(n.title);
        // The time follows the text when the server gave one.
        row.body.setText(n.createdAt > 0
                ? n.body + "\n" + DateUtils.getRelativeTimeSpanString(n.createdAt)
                : n.body);
        // Read rows hide the dot and use the plain card; unread rows get both markers.
        row.unreadDot.setVisibility(n.isRead ? View.GONE : View.VISIBLE);
        row.itemView.setBackgroundResource(n.isRead
                ? R.drawable.bg_notification_card : R.drawable.bg_notification_card_unread);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title, body;
        final View unreadDot;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            body = view.findViewById(R.id.body);
            unreadDot = view.findViewById(R.id.unreadDot);
        }
    }
}
