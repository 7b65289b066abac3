/*
 * Shows the people who joined one event as an expandable list, with one group row per person and
 * that person's scans grouped into cards beneath it. The person fields are parallel arrays indexed
 * by group position, and the scan lists hold one array per person indexed by scan position. The
 * constructor turns each person's roles into cards once, and every child lookup reads those cards.
 * Verify and delete actions are passed back through the context, which therefore has to be a
 * MyEventJoinList, and admins can also open the salary mode screen for a person.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdapterMyJoinEventsExpandable extends BaseExpandableListAdapter {
    Context context;
    boolean isAdmin;
    String evType, evID;
    /**
     * Per-person values, all indexed by group position; getGroupCount takes the count from
     * userName, so every other array must be at least that long.
     */
    String[] evGuestID, userUid, userName, userEmail, userPhone, userState, verification, scanTime;
    /**
     * One array per person, with entries for the same scan at the same index in all four lists;
     * roles of "in", "out" and "double" drive card grouping and dot colors.
     */
    ArrayList<String[]> childCreatedAt, childIds, childLabels, childRoles;
    // one person's cards: groups of scan indexes, an in-to-out shift kept together
    ArrayList<ArrayList<int[]>> childCards = new ArrayList<>();
    LayoutInflater inflter;

    public AdapterMyJoinEventsExpandable(Context context, boolean isAdmin, String evType, String evID, String[] evGuestID, String[] userUid, String[] userName, String[] userEmail, String[] userPhone, String[] userState, String[] verification, String[] scanTime,
                                         ArrayList<String[]> childCreatedAt, ArrayList<String[]> childIds, ArrayList<String[]> childLabels, ArrayList<String[]> childRoles) {
        this.context = context;
        this.isAdmin = isAdmin;
        this.evType = evType;
        this.evID = evID;
        this.evGuestID = evGuestID;
        this.userUid = userUid;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPhone = userPhone;
        this.userState = userState;
        this.verification = verification;
        this.scanTime = scanTime;
        this.childCreatedAt = childCreatedAt;
        this.childIds = childIds;
        this.childLabels = childLabels;
        this.childRoles = childRoles;
        // Cards are built once here from the roles as given, so childCards holds exactly one entry
        // per childRoles element, in the same order as the groups.
        for (String[] roles : childRoles) childCards.add(cards(roles));
        inflter = (LayoutInflater.from(context));
    }

    // an "in" followed by any "double" scans and then an "out" makes one card;
    // every other scan is a card of its own
    static ArrayList<int[]> cards(String[] roles) {
        ArrayList<int[]> result = new ArrayList<>();
        // i jumps to just past each finished card, so every scan index lands in exactly one card,
        // and cards stay in scan order.
        for (int i = 0; i < roles.length; ) {
            int end = i;
            if ("in".equals(roles[i])) {
                int j = i + 1;
                while (j < roles.length && "double".equals(roles[j])) j++;
                // The card spans the run only when the doubles end in an "out"; for roles in,
                // double, out, in, out, x the cards are [0,1,2], [3,4] and [5], while in, double,
                // in gives three single-scan cards.
                if (j < roles.length && "out".equals(roles[j])) end = j;
            }
            int[] card = new int[end - i + 1];
            for (int k = 0; k < card.length; k++) card[k] = i + k;
            result.add(card);
            i = end + 1;
        }
        return result;
    }

    public int getGroupCount() {
        return userName.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no entry in childCards reports zero children instead of reading past the
        // list.
        return groupPosition < childCards.size() ? childCards.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return userName[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the card itself, an array of scan indexes into that person's scan arrays.
        return childCards.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean expanded, View view, ViewGroup parent) {
        // A fresh view is inflated on every call, so the click listener below is always bound to
        // this group's position and never to a recycled row.
        view = inflter.inflate(R.layout.event_join_group, parent, false);
        ((TextView) view.findViewById(R.id.textView)).setText(userName[groupPosition]);
        view.findViewById(R.id.icon).setVisibility(View.GONE);
        view.findViewById(R.id.dropdown).setRotation(expanded ? 180 : 0);

        ImageView verify = view.findViewById(R.id.verify);
        verify.setVisibility(View.VISIBLE);
        // Any other value keeps the layout's default look for the verify icon, which stays visible
        // either way.
        if (verification[groupPosition].equals("VERIFIED")) {
            verify.setBackgroundResource(R.drawable.bg_home_tile_green);
            verify.setColorFilter(ContextCompat.getColor(context, R.color.home_icon_green));
        }

        // each scan row has its own delete; the group keeps only the admin's
        // edit button
        view.findViewById(R.id.delete).setVisibility(View.GONE);

        ImageView edit = view.findViewById(R.id.edit);
        if (isAdmin) {
            edit.setVisibility(View.VISIBLE);
            edit.setImageResource(R.drawable.ic_assignment);
            edit.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            edit.setClickable(true);
            // Keeping the button unfocusable lets the group row itself still take clicks and
            // expand.
            edit.setFocusable(false);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("notes>->", String.valueOf(evGuestID[groupPosition]));
                    Log.d("notes>-->", String.valueOf(evID));
                    Intent intent = new Intent(context, SalaryModeSelectorActivity.class);
                    intent.putExtra("ev_name", userName[groupPosition]);
                    // Each extra is read from the person arrays at this position, so the email
                    // goes under ev_title and the phone under ev_addr.
                    intent.putExtra("ev_title", userEmail[groupPosition]);
                    intent.putExtra("ev_addr", userPhone[groupPosition]);
                    intent.putExtra("ev_date", scanTime[groupPosition]);
                    intent.putExtra("guest_id", evGuestID[groupPosition]);
                    intent.putExtra("uid", userUid[groupPosition]);
                    intent.putExtra("event_id", evID);
                    context.startActivity(intent);
                }
            });
        } else edit.setVisibility(View.GONE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean lastChild, View view, ViewGroup parent) {
        view = inflter.inflate(R.layout.event_join_child, parent, false);

        String[] times = childCreatedAt.get(groupPosition);
        int[] card = childCards.get(groupPosition).get(childPosition);
        // The first scan's time drives both the day label and, in scanRow, the check for scans on
        // another day.
        Date first = parse(times[card[0]]);
        ((TextView) view.findViewById(R.id.day)).setText(first == null ? "-" : new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(first));
        TextView duration = view.findViewById(R.id.duration);
        Date last = parse(times[card[card.length - 1]]);
        if (card.length > 1 && first != null && last != null) {
            // With a first scan at 08:00:00 and a last at 17:30:00, this gives 570 minutes, shown
            // as "9h 30m".
            long minutes = (last.getTime() - first.getTime()) / 60000;
            duration.setText(String.format(Locale.getDefault(), "%dh %02dm", minutes / 60, minutes % 60));
            duration.setVisibility(View.VISIBLE);
        }

        LinearLayout scans = view.findViewById(R.id.scans);
        for (int j : card) scans.addView(scanRow(scans, groupPosition, j, first));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = Dialogs.builder(view.getRootView().getContext());
                builder.setTitle("Person details");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The label follows the current state, and the choice passed on depends only on
                // the event type, so verifyItem has to decide whether to verify or undo.
                builder.setNeutralButton(verification[groupPosition].equals("VERIFIED") ? "Undo verify" : "Verify", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (evType.equals("membership")) {
                            ((MyEventJoinList) context).verifyItem(evGuestID[groupPosition], "membership");
                        } else {
                            ((MyEventJoinList) context).verifyItem(evGuestID[groupPosition], "normal");
                        }
                        dialog.dismiss();
                    }
                });
                String msg = "Name: " + userName[groupPosition];
                msg += verification[groupPosition].equals("VERIFIED") ? "\nVerified: YES" : "\nVerified: NO";
                if (!userEmail[groupPosition].isEmpty() && !userEmail[groupPosition].equals("-"))
                    msg += "\nEmail: " + userEmail[groupPosition];
                if (!userPhone[groupPosition].isEmpty() && !userPhone[groupPosition].equals("-"))
                    msg += "\nPhone: " + userPhone[groupPosition];
                if (!userState[groupPosition].isEmpty() && !userState[groupPosition].equals("-"))
                    msg += "\nRegion: " + userState[groupPosition];
                // Only this card's scans are listed, and any scan with a missing, empty or "-"
                // time is left out of the message.
                for (int j : card) {
                    String time = times[j];
                    if (time != null && !time.isEmpty() && !time.equals("-")) {
                        msg += "\n" + label(groupPosition, j) + ": " + time;
                    }
                }
                builder.setMessage(msg);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        return view;
    }

    // one scan: a role-colored dot, the role label and the exact minute
    private View scanRow(ViewGroup parent, int groupPosition, int j, Date cardStart) {
        View row = inflter.inflate(R.layout.event_join_scan, parent, false);
        String role = role(groupPosition, j);
        // In scans get green, out scans orange, and every other role, such as double, gets the
        // inactive color.
        int color = "in".equals(role) ? R.color.home_icon_green : "out".equals(role) ? R.color.home_icon_orange : R.color.home_nav_inactive;
        ViewCompat.setBackgroundTintList(row.findViewById(R.id.dot), ColorStateList.valueOf(ContextCompat.getColor(context, color)));
        ((TextView) row.findViewById(R.id.label)).setText(label(groupPosition, j));
        Date time = parse(childCreatedAt.get(groupPosition)[j]);
        String text = "-";
        if (time != null) {
            text = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
            // a scan on another day than the card's start also shows its date
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Both dates are formatted to plain year-month-day strings and compared, so a shift
            // starting at 22:00 and ending at 06:15 the next day shows the out time as "06:15, "
            // followed by its day and month.
            if (cardStart != null && !day.format(time).equals(day.format(cardStart)))
                text += ", " + new SimpleDateFormat("d MMM", Locale.getDefault()).format(time);
        }
        ((TextView) row.findViewById(R.id.time)).setText(text);
        // The id of this particular scan is what gets deleted, not the whole card.
        String id = childIds.get(groupPosition)[j];
        row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = Dialogs.builder(view.getRootView().getContext());
                builder.setTitle("Delete?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (evType.equals("membership")) {
                            ((MyEventJoinList) context).deleteItem(id, "joinedMembership");
                        } else {
                            ((MyEventJoinList) context).deleteItem(id, "guest");
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The warning matches what deleteItem removes for each event type.
                builder.setMessage(evType.equals("membership") ? "This removes the guest and their check-ins." : "This deletes the scan itself, not just this row. Pay for that day changes, and so does their next scan (e.g. deleting an END SHIFT reopens the shift).");

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        return row;
    }

    private String label(int groupPosition, int j) {
        String label = childLabels.get(groupPosition)[j];
        // An empty label is shown as "Checked in" in both the scan row and the details dialog.
        return label.isEmpty() ? "Checked in" : label;
    }

    private String role(int groupPosition, int j) {
        return childRoles.get(groupPosition)[j];
    }

    /**
     * Parses the stored "yyyy-MM-dd HH:mm:ss" text with a US locale, and returns null for null,
     * empty or unparseable input so callers can fall back to "-".
     */
    private static Date parse(String time) {
        if (time != null && !time.isEmpty()) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
