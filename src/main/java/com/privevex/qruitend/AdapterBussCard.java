/*
 * Shows a list of business cards, one row per index across parallel string arrays, with the row
 * count taken from bName. Each row loads a logo whose address is built from uID. Its delete icon
 * asks for confirmation and then passes the card's bcID to the hosting BussCardList. Tapping the
 * row opens a detail dialog whose Call, Email and Open Website buttons hand the stored phone,
 * email or web value to other apps through intents. The adapter never changes its own arrays;
 * removing a card is left to the hosting screen.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

public class AdapterBussCard extends BaseAdapter {
    private static final int REQUEST_PERMISSIONS = 100;
    Context context;
    /**
     * Parallel arrays: the same index in every array describes the same card, so each must be at
     * least as long as bName.
     */
    String[] uID, bID, bcID, bName, bType, boName, boEmail, boPhone, boWeb, boAddress, boState, boCountry;
    LayoutInflater inflter;

    public AdapterBussCard(Context context, String[] uID, String[] bID, String[] bcID, String[] bName, String[] bType,
                           String[] boName, String[] boEmail, String[] boPhone, String[] boWeb, String[] boAddress, String[] boState,
                           String[] boCountry) {
        this.context = context;
        this.uID = uID;
        this.bID = bID;
        this.bcID = bcID;
        this.bName = bName;
        this.bType = bType;
        this.boName = boName;
        this.boEmail = boEmail;
        this.boPhone = boPhone;
        this.boWeb = boWeb;

        this.boAddress = boAddress;
        this.boState = boState;
        this.boCountry = boCountry;

        inflter = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        // Only bName is measured, so a shorter companion array throws when a row at a higher
        // position is drawn or tapped.
        return bName.length;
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
        // Each call inflates a new row, so the listeners attached below capture this call's
        // position and no state carries over from a previous row.
        final View row = inflter.inflate(R.layout.bc_list, null);
        TextView tvName = row.findViewById(R.id.textView);

        final ImageView icon = row.findViewById(R.id.icon);
        final ImageView delIcon = row.findViewById(R.id.delete);

        // The logo address is the base URL plus the card's uID plus ".jpeg"; for example, uID "42"
        // gives BUSINESS_LOGO_URL + "42.jpeg".
        String logoURL = URLs.BUSINESS_LOGO_URL + uID[position] + ".jpeg";
        // Glide loads the image asynchronously and shows R.drawable.logo if the load fails.
        Glide.with(context).load(logoURL).error(R.drawable.logo).into(icon);
        delIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built from the tapped view's root context, so it opens over the
                // window that shows the list.
                AlertDialog.Builder dialogBuilder = Dialogs.builder(v.getRootView().getContext());
                dialogBuilder.setTitle("Delete?");
                dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    // The adapter's context must be a BussCardList, or the cast throws; deletion
                    // is handed to it with the card id and the "businesscard" type string.
                    public void onClick(DialogInterface dialog, int which) {
                        ((BussCardList) context).deleteItem(bcID[position], "businesscard");
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setMessage("This removes it from your list.");
                AlertDialog alertDialogObject = dialogBuilder.create();
                alertDialogObject.show();
            }
        });

        tvName.setText(bName[position]);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = Dialogs.builder(v.getRootView().getContext());
                dialogBuilder.setTitle("Business card");
                dialogBuilder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = boPhone[position];
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL with a "tel:" URI opens the dialer with the number filled
                        // in; the user still has to place the call.
                        intent.setData(Uri.parse("tel:" + phone));
                        context.startActivity(intent);
                    }
                });
                dialogBuilder.setNegativeButton("Email", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mail = boEmail[position];
                        // Uri.fromParts builds the mailto URI and encodes the address; the chooser
                        // lets the user pick a mail app each time.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", mail, null));
                        context.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                    }
                });
                dialogBuilder.setNeutralButton("Open Website", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty web value shows a toast instead of launching anything.
                        if (boWeb[position].isEmpty()) {
                            Toast.makeText(context, "No web address found", Toast.LENGTH_SHORT).show();
                        } else {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(boWeb[position]));
                            if (!boWeb[position].startsWith("http://") && !boWeb[position].startsWith("https://")) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + boWeb[position]));
                            }
                            context.startActivity(intent);
                        }
                        // The dialog is dismissed after either branch, whether or not a browser
                        // was opened.
                        dialog.dismiss();
                    }
                });
                // Every field is listed, including empty ones, which appear as a label with
                // nothing after it.
                dialogBuilder.setMessage("B Name: " + bName[position] + "\nOwner: " + boName[position] + "\nB Type: " + bType[position] + "\nEmail: " + boEmail[position] +
                        "\nPhone: " + boPhone[position] + "\nWeb: " + boWeb[position] +
                        "\nAddress: " + boAddress[position] + "\nState: " + boState[position] + "\nCountry: " + boCountry[position]);

                AlertDialog alertDialogObject = dialogBuilder.create();
                alertDialogObject.show();
            }
        });
        return row;
    }
}
