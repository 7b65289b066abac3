/*
 * Shows the user's events, one row per index across many parallel arrays, with the count taken
 * from eventTitle. The type string given to the constructor fixes the behavior of every row. With
 * "personPage", a row's title carries its guest total and tapping it opens MyEventJoinList. With
 * any other value, tapping opens EventDetail with every stored field of the event as extras.
 * setLocations optionally adds location and type arrays, which are read only when EventDetail is
 * opened. The delete icon confirms and then calls deleteItem on the hosting MyEventsList, choosing
 * the kind of item by whether the contact person is empty.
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

public class AdapterMyEvents extends BaseAdapter {
    /**
     * Set only through setLocations and may stay null; the click handler checks for that.
     */
    private String[] eventLocation;
    private String[] eventType;
    Context context;
    /**
     * Parallel arrays: the same index in every array describes the same event, so each must be at
     * least as long as eventTitle.
     */
    String[] eventTitle, eventQR, eventID, eventName, eventAddr, eventFrTime, eventToTime, eventDate, eventGuests;
    String[] eventSpecial, eventContPerson, eventNote, eventOneTime, eventReqName, eventReqEmail;
    String[] eventReqContact, eventReqRegion, totGuests, scanON;

    LayoutInflater inflter;

    /**
     * Click handlers read these fields when the tap happens, so calling this after construction
     * still affects rows already on screen.
     */
    public void setLocations(String[] eventLocation, String[] type) {
        this.eventLocation = eventLocation;
        this.eventType = type;
    }

    /**
     * Compared only against "personPage"; every other value takes the detail path.
     */
    String typeClick;

    public AdapterMyEvents(Context context, String[] eventTitle, String[] eventQR, String[] eventID,
                           String[] scanON,
                           String type, String[] eventName, String[] eventAddr, String[] eventFrTime,
                           String[] eventToTime, String[] eventDate, String[] eventGuests, String[] eventSpecial, String[] eventContPerson,
                           String[] eventNote, String[] eventOneTime, String[] eventReqName, String[] eventReqEmail,
                           String[] eventReqContact, String[] eventReqRegion, String[] totGuests) {
        this.context = context;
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
        this.totGuests = totGuests;
        this.typeClick = type;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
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
        final View finalView = inflter.inflate(R.layout.events_list, null);
        TextView tvName = finalView.findViewById(R.id.textView);
        ImageView img = finalView.findViewById(R.id.icon);

        String text = eventTitle[position];
        String eventIcon = eventQR[position];

        // Guest totals show only on the person page; for example, title "Gala" with totGuests "12"
        // shows "Gala (12)", while "" or "0" shows "Gala".
        if (typeClick.equals("personPage")) {
            if (totGuests[position].isEmpty() || totGuests[position].equals("0")) {
                tvName.setText(text);
            } else {
                tvName.setText(text + " (" + totGuests[position] + ")");
            }
        } else {
            tvName.setText(text);
        }

        // A QR value containing "membership" makes the title bold and switches the icon to a star.
        // Rows are inflated new on each call, so the other rows need no reset.
        if (eventIcon.contains("membership")) {
            tvName.setTypeface(Typeface.DEFAULT_BOLD);
            img.setImageResource(R.drawable.ic_star);
        }
        ImageView deleteView = finalView.findViewById(R.id.delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = Dialogs.builder(v.getRootView().getContext());
                dialogBuilder.setTitle("Delete?");
                dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty contact person means a plain event ("event"); otherwise it is
                        // treated as a membership ("eventMembership"). The context must be a
                        // MyEventsList.
                        if (eventContPerson[position].isEmpty()) {
                            ((MyEventsList) context).deleteItem(eventID[position], "event");
                        } else {
                            ((MyEventsList) context).deleteItem(eventID[position], "eventMembership");
                        }
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setMessage("This deletes the guest list and its QR code.");
                AlertDialog alertDialogObject = dialogBuilder.create();
                alertDialogObject.show();
            }
        });
        finalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeClick.equals("personPage")) {
                    Intent intent = new Intent(finalView.getContext(), MyEventJoinList.class);
                    intent.putExtra("evID", eventID[position]);
                    intent.putExtra("evTitle", eventTitle[position]);
                    // The same contact-person test decides the "type" extra: empty gives "normal",
                    // and anything else gives "membership".
                    if (eventContPerson[position].isEmpty()) {
                        intent.putExtra("type", "normal");
                    } else {
                        intent.putExtra("type", "membership");
                    }
                    finalView.getContext().startActivity(intent);
                } else {
                    // Each stored field is copied into its own extra under a key that matches the
                    // field name, so EventDetail can show the event without loading it again.
                    Intent intent = new Intent(finalView.getContext(), EventDetail.class);
                    intent.putExtra("evID", eventID[position]);
                    intent.putExtra("evTitle", eventTitle[position]);
                    intent.putExtra("evQR", eventQR[position]);
                    intent.putExtra("scanON", scanON[position]);
                    intent.putExtra("eventName", eventName[position]);
                    intent.putExtra("eventAddr", eventAddr[position]);
                    intent.putExtra("eventFrTime", eventFrTime[position]);
                    intent.putExtra("eventToTime", eventToTime[position]);
                    intent.putExtra("eventDate", eventDate[position]);
                    intent.putExtra("eventGuests", eventGuests[position]);
                    intent.putExtra("eventSpecial", eventSpecial[position]);
                    intent.putExtra("eventContPerson", eventContPerson[position]);
                    intent.putExtra("eventNote", eventNote[position]);
                    intent.putExtra("eventOneTime", eventOneTime[position]);
                    intent.putExtra("eventReqName", eventReqName[position]);
                    intent.putExtra("eventReqEmail", eventReqEmail[position]);
                    intent.putExtra("eventReqContact", eventReqContact[position]);
                    intent.putExtra("eventReqRegion", eventReqRegion[position]);

                    // Location and type are sent only when setLocations supplied an array that
                    // covers this position. eventType is indexed with the same position, so it
                    // must be at least as long as eventLocation.
                    if (eventLocation != null && position < eventLocation.length) {
                        intent.putExtra("eventLocation", eventLocation[position]);
                        intent.putExtra("type", eventType[position]);
                    }

                    finalView.getContext().startActivity(intent);
                }

            }
        });

        return finalView;
    }
}
