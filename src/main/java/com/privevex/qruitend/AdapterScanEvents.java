/*
 * Backs a scan history list with parallel arrays indexed by row position, showing each scanned
 * title in the shared events_list row. A row's delete icon is hidden when its deletable flag is
 * exactly "0"; otherwise it opens a confirmation. Confirming calls the EventListing activity, held
 * as the context, with the row's qsID and the type history. Tapping the row shows the title and
 * scan time in a dialog.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class AdapterScanEvents extends BaseAdapter {
  Context context;
  String[] qsID;
  String[] eventTitle;
  String[] eventQR;
  String[] scanON;
  String[] deletable;
  LayoutInflater inflter;

  /**
   * Argument order differs from field order: qsID comes third, after eventTitle and eventQR, and
   * the last argument is stored as deletable.
   */
  public AdapterScanEvents(Context context, String[] eventTitle,
                           String[] eventQR, String[] qsID, String[] scanON, String[] delete) {
    this.deletable = delete;
    this.context = context;
    this.eventTitle = eventTitle;
    this.eventQR = eventQR;
    this.qsID = qsID;
    this.scanON = scanON;

    inflter = (LayoutInflater.from(context));
  }

  @Override
  public int getCount() {
    // Row count comes from eventTitle; deletable, qsID and scanON are read at the same position,
    // so they must be at least as long.
    return eventTitle.length;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    view = inflter.inflate(R.layout.events_list, null);
    TextView scanTitle = view.findViewById(R.id.textView);
    ImageView scanIcon = view.findViewById(R.id.icon);
    scanTitle.setText(eventTitle[position]);
    ImageView scanDelete = view.findViewById(R.id.delete);

    // With the constant first, a null entry does not throw; null or any value other than "0"
    // leaves the delete icon visible and clickable.
    if ("0".equals(deletable[position])) {
      scanDelete.setVisibility(View.GONE);
    }

    scanDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder deleteAlert = Dialogs.builder(v.getRootView().getContext());
        deleteAlert.setTitle("Delete?");
        deleteAlert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            ((EventListing)context).deleteItem(qsID[position],"history");

            dialog.dismiss();
          }
        });

        deleteAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        deleteAlert.setMessage("This removes it from your list.");
        AlertDialog deleteDialog = deleteAlert.create();
        deleteDialog.show();
      }
    });

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = Dialogs.builder(v.getRootView().getContext());
        builder.setTitle("You scanned this");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        // For title Hall A and scan time 10:00 the message reads Scan: Hall A, then Scan Time:
        // 10:00 on the next line.
        String message = "Scan: " + eventTitle[position] + "\nScan Time: " + scanON[position];
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });
    return view;
  }
}
