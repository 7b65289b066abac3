/*
 * Lists the current user's joined events or membership lists as flat rows built from parallel
 * arrays indexed by position, with eventTitle setting the row count. Each row shows the title,
 * marks membership entries, offers admins a shortcut to the salary calculator for that event, and
 * asks for confirmation before deleting. Deletion is handed to the hosting MyJoinedList activity,
 * so the context has to be that activity.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class AdapterMyJoinedList extends BaseAdapter {
    boolean isAdmin;
    String[] eventTitle;
    String[] eventQR;
    String[] eventID;
    String[] scanON;
    String[] eventName;
    String[] eventAddr;
    String[] eventFrTime;
    String[] eventToTime;
    String[] eventDate;
    String[] eventGuests;
    String[] eventSpecial;
    String[] eventContPerson;
    String[] eventNote;
    String[] eventOneTime;
    String[] eventReqName;
    String[] eventReqEmail;
    String[] eventReqContact;
    String[] eventReqRegion;
    Context context;
    LayoutInflater inflter;

    public AdapterMyJoinedList(Context context, boolean isAdmin, String[] eventTitle, String[] eventQR, String[] eventID, String[] scanON, String[] eventName, String[] eventAddr,
                               String[] eventFrTime, String[] eventToTime, String[] eventDate, String[] eventGuests, String[] eventSpecial, String[] eventContPerson, String[] eventNote,
                               String[] eventOneTime, String[] eventReqName, String[] eventReqEmail, String[] eventReqContact, String[] eventReqRegion) {
        this.context = context;
        this.isAdmin = isAdmin;
        this.eventTitle = eventTitle;
        this.eventQR = eventQR;
        this.eventID = eventID;
        this.scanON = scanON;
        this.eventName = eventName;
        this.eventAddr = eventAddr;
        this.eventFrTime = eventFrTime;
        this.eventToTime = eventToTime;
        this.eventDate = eventDate;
        this.eventGuests = eventGuests;
        this.eventSpecial = eventSpecial;
        this.eventContPerson = eventContPerson;
        this.eventNote = eventNote;
        this.eventOneTime = eventOneTime;
        this.eventReqName = eventReqName;
        this.eventReqEmail = eventReqEmail;
        this.eventReqContact = eventReqContact;
        this.eventReqRegion = eventReqRegion;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        // Every other array is indexed with the same position, so each has to be at least as long
        // as eventTitle.
        return eventTitle.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows are read straight from the arrays in getView, and getItem and getItemId are not
        // used to find row data.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call, so listeners and styling never carry over from a
        // recycled view, and non-membership rows keep the layout's default typeface and icon.
        view = inflter.inflate(R.layout.events_list, null);
        TextView titleTV = view.findViewById(R.id.textView);
        ImageView iconIV = view.findViewById(R.id.icon);

        String title = eventTitle[position];
        String qr = eventQR[position];
        titleTV.setText(title);
        // Any QR value containing "membership" marks the row as a membership list, with a bold
        // title and a star icon.
        if (qr.contains("membership")) {
            titleTV.setTypeface(Typeface.DEFAULT_BOLD);
            iconIV.setImageResource(R.drawable.ic_star);
        }

        ImageView edit = view.findViewById(R.id.edit);
        if (isAdmin) {
            edit.setVisibility(View.VISIBLE);
            edit.setImageResource(R.drawable.ic_assignment);
            edit.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            edit.setClickable(true);
            // Keeping the button unfocusable leaves the row itself able to take clicks.
            edit.setFocusable(false);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The calculator gets this row's event details, all read from the arrays at
                    // the position captured when the row was built.
                    Intent intent = new Intent(context, SalaryCalculatorActivity.class);
                    intent.putExtra("ev_name", eventName[position]);
                    intent.putExtra("ev_title", eventTitle[position]);
                    intent.putExtra("ev_addr", eventAddr[position]);
                    intent.putExtra("ev_date", eventDate[position]);
                    intent.putExtra("ev_fr_time", eventFrTime[position]);
                    intent.putExtra("ev_to_time", eventToTime[position]);
                    intent.putExtra("ev_contact", eventContPerson[position]);
                    intent.putExtra("ev_note", eventNote[position]);
                    context.startActivity(intent);
                }
            });
        } else edit.setVisibility(View.GONE);

        ImageView delete = view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = Dialogs.builder(view.getRootView().getContext());
                builder.setTitle("Delete?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MyJoinedList) context).deleteItem(eventID[position], "joinedMembership");
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The confirmation text tells the user that the list and its QR code are removed
                // together.
                builder.setMessage("This deletes the membership list and its QR code.");

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return view;
    }
}
