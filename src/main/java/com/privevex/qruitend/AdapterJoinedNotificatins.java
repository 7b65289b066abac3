/*
 * Lists notifications, one row per index across the parallel arrays notiID, eventTitle and
 * notification, with the count taken from eventTitle. Binding a row reports that notification's id
 * to the hosting JoinedNotificationActivity through updateEventCount. Because the list may bind
 * the same position more than once, that call can repeat for one id. The context must be a
 * JoinedNotificationActivity, or the cast throws. Tapping a row shows the full title and message
 * in a dialog with a single OK button.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AdapterJoinedNotificatins extends BaseAdapter {
    Context context;
    String[] eventTitle, notification, notiID;
    LayoutInflater inflter;

    public AdapterJoinedNotificatins(Context context, String[] notiID, String[] eventTitle, String[] notification) {
        this.context = context;
        this.notiID = notiID;
        this.eventTitle = eventTitle;
        this.notification = notification;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        // notiID and notification are indexed with the same positions, so they must be at least as
        // long as eventTitle.
        return eventTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so the click listener below always uses this call's
        // position.
        final View row = inflter.inflate(R.layout.notifications_list, null);
        TextView tvName = row.findViewById(R.id.textShopName);
        TextView tvMessage = row.findViewById(R.id.textMessage);

        tvName.setText(eventTitle[position]);
        tvMessage.setText(notification[position]);

        ((JoinedNotificationActivity) context).updateEventCount(notiID[position]);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = Dialogs.builder(v.getRootView().getContext());
                // The dialog repeats the row's title and message so that text cut off in the row
                // can be read in full.
                dialogBuilder.setTitle(eventTitle[position]);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setMessage(notification[position]);
                AlertDialog alertDialogObject = dialogBuilder.create();
                alertDialogObject.show();

            }
        });
        return row;
    }


}
