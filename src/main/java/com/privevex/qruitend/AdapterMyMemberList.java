/*
 * Backs a member list view with parallel string arrays, one per field, all read at the same row
 * position. Each row is built from the shared events_list layout with the leading icon hidden, and
 * shows the member name and a verification icon. Tapping the delete icon opens a confirmation, and
 * tapping the row opens a details dialog with Verify or Undo verify and Note buttons. Each
 * confirmed action calls back into the MyMemberList activity held as the context, passing the
 * row's evGuestID. The row count comes from userName alone, so every other array must be at least
 * as long.
 */
package com.privevex.qruitend;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class AdapterMyMemberList extends BaseAdapter {
  Context context;
  /**
   * Guest ID per row, handed to each activity callback; every array here is read at the same
   * index, so all must stay aligned.
   */
  String[] evGuestID;
  String[] userName;
  String[] userEmail;
  String[] userPhone;
  String[] userState;
  /**
   * Compared with the exact string VERIFIED; any other value, including other letter case, counts
   * as not verified.
   */
  String[] verification;
  String[] scanTime;
  /**
   * Current note per row, prefilled into the note editor; isEmpty is called on each entry, so a
   * null entry throws NullPointerException when the details dialog opens.
   */
  String[] noteTxt;
  LayoutInflater inflter;

  /**
   * The context must be the MyMemberList activity. getView and every click handler cast it, so
   * any other context throws ClassCastException.
   */
  public AdapterMyMemberList(Context context,String[] evGuestID, String[] userName, String[] userEmail,
                             String[] userPhone, String[] userState,String[] verification,
                             String[] scanTime, String[] noteTxt) {
    this.context = context;
    this.evGuestID = evGuestID;
    this.userName = userName;
    this.userEmail = userEmail;
    this.userPhone = userPhone;
    this.userState = userState;
    this.verification = verification;
    this.scanTime = scanTime;
    this.noteTxt = noteTxt;

    inflter = (LayoutInflater.from(context));
  }

  @Override
  public int getCount() {
    // getView indexes every array by the position this count allows, so an array shorter than
    // userName throws ArrayIndexOutOfBoundsException for the extra rows.
    return userName.length;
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
    // A new row is inflated on each call and the passed view is not reused, so the listeners below
    // capture only this call's position.
    view = inflter.inflate(R.layout.events_list, null);
    TextView nameView = view.findViewById(R.id.textView);
    ImageView icon = view.findViewById(R.id.icon);

    // After hiding the icon, the activity is asked to refresh the event count for this guest; this
    // happens on every getView call, so it repeats whenever a row is redrawn.
    icon.setVisibility(View.GONE);
    ((MyMemberList)context).updateEventCount(evGuestID[position]);
    ImageView verifyIcon = view.findViewById(R.id.verify);
    // The verify icon is always shown; only VERIFIED rows get the green background and tint, and
    // others keep the layout's default look.
    verifyIcon.setVisibility(View.VISIBLE);
    if (verification[position].equals("VERIFIED")){
      verifyIcon.setBackgroundResource(R.drawable.bg_home_tile_green);
      verifyIcon.setColorFilter(ContextCompat.getColor(context, R.color.home_icon_green));
    }
    ImageView deleteView = view.findViewById(R.id.delete);

    nameView.setText(userName[position]);

    deleteView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Deletion happens only on the positive button, which passes the guest ID with the type
        // member; Cancel just dismisses.
        AlertDialog.Builder deleteAlert = Dialogs.builder(v.getRootView().getContext());
        deleteAlert.setTitle("Delete?");
        deleteAlert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            ((MyMemberList)context).deleteItem(evGuestID[position], "member");

            dialog.dismiss();
          }
        });

        deleteAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        deleteAlert.setMessage("This removes the member from your list.");
        AlertDialog deleteDialog = deleteAlert.create();
        deleteDialog.show();
      }
    });

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = Dialogs.builder(v.getRootView().getContext());
        builder.setTitle("Member details");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.setNegativeButton("Note", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A second dialog edits the note, prefilled with the current value; the details dialog
            // is dismissed once this one is shown.
            AlertDialog.Builder noteBuilder = Dialogs.builder(v.getRootView().getContext());
            noteBuilder.setTitle("Note");
            View xml = Dialogs.textField(noteBuilder.getContext(), "Note");
            final EditText input = xml.findViewById(R.id.dialogTextField);
            input.setText(noteTxt[position]);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            noteBuilder.setView(xml);

            // Update sends the edited text, even if empty, to editNote for this guest; the
            // adapter's noteTxt array is not changed here.
            noteBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ((MyMemberList)context).editNote(evGuestID[position], input.getText().toString());
                dialog.dismiss();
              }
            });
            noteBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });

            noteBuilder.show();
            dialog.dismiss();
          }
        });
        // Only the label follows the current state; both labels call the same verifyItem with
        // membership, so the activity decides which way to switch.
        String to;
        if (verification[position].equals("VERIFIED")){
          to= "Undo verify";
        }else {
          to= "Verify";
        }
        builder.setNeutralButton(to, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ((MyMemberList)context).verifyItem(evGuestID[position], "membership");
            dialog.dismiss();
          }
        });

        // The name and a YES or NO line always appear; email, phone, region, scan time and note
        // are added only when non-empty. Example: name Ann, not verified, phone 555 only, gives
        // three lines: Name: Ann, Verified: NO, Phone: 555.
        String message = "Name: " + userName[position];
        if (verification[position].equals("VERIFIED")){
          message = message + "\nVerified: YES";
        }else {
          message = message + "\nVerified: NO";
        }


        if (!userEmail[position].isEmpty()){
          message = message + "\nEmail: " + userEmail[position];
        }
        if (!userPhone[position].isEmpty()){
          message = message + "\nPhone: " + userPhone[position];
        }
        if (!userState[position].isEmpty()){
          message = message + "\nRegion: " + userState[position];
        }
        if (!scanTime[position].isEmpty()) {
          message = message + "\nScan at: " + scanTime[position];
        }
        if (!noteTxt[position].isEmpty()){
          message = message + "\nNote: " + noteTxt[position];
        }
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });
    return view;
  }
}
