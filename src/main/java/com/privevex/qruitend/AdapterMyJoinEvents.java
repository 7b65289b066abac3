/*
 * Lists the guests who joined one event, one row per index across parallel arrays, with the count
 * taken from userName. evID and evType are fixed for the whole adapter. A verify icon turns green
 * for guests marked "VERIFIED". For admins, an extra icon opens SalaryModeSelectorActivity with
 * the guest's details. Delete and Verify are handed to the hosting MyEventJoinList through
 * deleteItem and verifyItem, with type strings chosen by whether evType is "membership". Tapping a
 * row shows the guest's details, leaving out fields that are empty or "-".
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class AdapterMyJoinEvents extends BaseAdapter {
    Context context;
    String[] userName;
    /**
     * Parallel arrays: the same index describes the same guest, so each must be at least as long
     * as userName.
     */
    String[] userEmail, scanTime, evGuestID, verification;
    String[] userPhone, userState, userUid;
    /**
     * Shared by every row: one event id and its type, "membership" or any other value.
     */
    String evType, evID;
    LayoutInflater inflter;

    /**
     * Decides whether each row shows the admin icon that opens SalaryModeSelectorActivity.
     */
    boolean isAdmin;

    public AdapterMyJoinEvents(Context context, boolean isAdmin, String type, String eventID,
                               String[] evGuestID, String[] userId,
                               String[] userName, String[] userEmail, String[] userPhone,
                               String[] userState, String[] verification, String[] scanTime) {
        this.context = context;
        this.isAdmin = isAdmin;
        this.evType = type;
        this.evID = eventID;
        this.evGuestID = evGuestID;
        this.userUid = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPhone = userPhone;
        this.userState = userState;
        this.verification = verification;
        this.scanTime = scanTime;
        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return userName.length;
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
        // Reuses the events list layout, so the event icon is hidden and the verify and edit icons
        // are switched on or off per row.
        final View row = inflter.inflate(R.layout.events_list, null);
        TextView tvName = row.findViewById(R.id.textView);

        ImageView img = row.findViewById(R.id.icon);
        img.setVisibility(View.GONE);

        ImageView verifyImg = row.findViewById(R.id.verify);
        verifyImg.setVisibility(View.VISIBLE);
        // Only the exact string "VERIFIED" tints the icon green with MULTIPLY; any other value
        // leaves it as the layout draws it.
        if (verification[position].equals("VERIFIED")) {
            verifyImg.setColorFilter(ContextCompat.getColor(context, R.color.green_500), PorterDuff.Mode.MULTIPLY);
        }

        ImageView edit = row.findViewById(R.id.edit);
        Log.d("URL_MY_JOINED>>isAdmin>", String.valueOf(isAdmin));

        if (isAdmin) {
            edit.setVisibility(View.VISIBLE);
            edit.setImageResource(R.drawable.ic_assignment);
            edit.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            edit.setClickable(true);
            // A focusable child inside a ListView row keeps the row itself from receiving clicks,
            // so the icon is made clickable but not focusable.
            edit.setFocusable(false);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("notes>->", String.valueOf(evGuestID[position]));
                    Log.d("notes>-->", String.valueOf(evID));

                    // The extra keys carry guest data, not event data: "ev_name" holds the name,
                    // "ev_title" the email, "ev_addr" the phone, and "ev_date" the scan time.
                    Intent intent = new Intent(context, SalaryModeSelectorActivity.class);
                    intent.putExtra("ev_name", userName[position]);
                    intent.putExtra("ev_title", userEmail[position]);
                    intent.putExtra("ev_addr", userPhone[position]);
                    intent.putExtra("ev_date", scanTime[position]);
                    intent.putExtra("guest_id", evGuestID[position]);
                    intent.putExtra("uid", userUid[position]);
                    // event_id is the same for every row, because evID belongs to the adapter, not
                    // to a guest.
                    intent.putExtra("event_id", evID);
                    context.startActivity(intent);
                }
            });

        } else {
            edit.setVisibility(View.GONE);
        }

        ImageView deleteView = row.findViewById(R.id.delete);

        tvName.setText(userName[position]);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = Dialogs.builder(v.getRootView().getContext());
                dialogBuilder.setTitle("Delete?");
                dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Membership events delete with "joinedMembership" and all others with
                        // "guest"; in both cases the id passed is the guest's evGuestID. The
                        // context must be a MyEventJoinList.
                        if (evType.equals("membership")) {
                            ((MyEventJoinList) context).deleteItem(evGuestID[position], "joinedMembership");
                        } else {
                            ((MyEventJoinList) context).deleteItem(evGuestID[position], "guest");
                        }
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setMessage("This removes the guest and their check-ins.");
                AlertDialog alertDialogObject = dialogBuilder.create();
                alertDialogObject.show();
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = Dialogs.builder(v.getRootView().getContext());
                dialogBuilder.setTitle("Person details");
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The label switches to "Undo verify" for a verified guest. Both labels make the
                // same verifyItem call with only the guest id and a type string.
                String btnTitle = "Verify";
                if (verification[position].equals("VERIFIED")) {
                    btnTitle = "Undo verify";
                }
                dialogBuilder.setNeutralButton(btnTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Membership events pass "membership" and all others pass "normal".
                        if (evType.equals("membership")) {
                            ((MyEventJoinList) context).verifyItem(evGuestID[position], "membership");
                        } else {
                            ((MyEventJoinList) context).verifyItem(evGuestID[position], "normal");
                        }
                        dialog.dismiss();
                    }
                });
                // Name and verified state always appear; for example, a guest whose verification
                // is not "VERIFIED" and whose email is "-" and phone is empty gets only the Name
                // line and "Verified: NO".
                String text = "Name: " + userName[position];
                if (verification[position].equals("VERIFIED")) {
                    text = text + "\nVerified: YES";
                } else {
                    text = text + "\nVerified: NO";
                }
                // "-" is treated like an empty string, so placeholder values are left out of the
                // details.
                if (!userEmail[position].isEmpty() && !userEmail[position].equals("-")) {
                    text = text + "\nEmail: " + userEmail[position];
                }
                if (!userPhone[position].isEmpty() && !userPhone[position].equals("-")) {
                    text = text + "\nPhone: " + userPhone[position];
                }
                if (!userState[position].isEmpty() && !userState[position].equals("-")) {
                    text = text + "\nRegion: " + userState[position];
                }
                if (!scanTime[position].isEmpty() && !scanTime[position].equals("-")) {
                    text = text + "\nScan at: " + scanTime[position];
                }

                dialogBuilder.setMessage(text);

                AlertDialog alertDialogObject = dialogBuilder.create();
                alertDialogObject.show();
            }
        });

        return row;
    }
}
