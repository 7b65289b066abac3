/*
 * Backs a post list view with parallel arrays of IDs, titles and messages, all indexed by row
 * position. Every row uses the shared events_list layout with a bell icon and the message text.
 * The edit icon opens a multi-line editor and the delete icon a confirmation; both call back into
 * the MyPostList activity held as the context, passing the row's notiID. Tapping the row opens a
 * read-only dialog titled by evmTitle. The context must be MyPostList, or the casts in the edit
 * and delete paths throw ClassCastException.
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

public class AdapterMyPostList extends BaseAdapter {
  Context context;
  String[] notiID;
  String[] evmTitle;
  String[] notiMsg;
  String[] createdON;
  String[] userState;
  String[] scanTime;
  LayoutInflater inflter;

  public AdapterMyPostList(Context context, String[] notiID, String[] evmTitle,
                           String[] notiMsg, String[] createdON) {
    this.context = context;
    this.notiID = notiID;
    this.evmTitle = evmTitle;
    this.notiMsg = notiMsg;
    this.createdON = createdON;

    inflter = (LayoutInflater.from(context));
  }

  @Override
  public int getCount() {
    // Row count comes from notiID; evmTitle and notiMsg are read at the same position, so they
    // must be at least as long.
    return notiID.length;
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
    TextView postView = view.findViewById(R.id.textView);
    final ImageView editIcon = view.findViewById(R.id.edit);
    // The edit icon is made visible here because the shared row layout is also used by adapters
    // that keep it hidden.
    editIcon.setVisibility(View.VISIBLE);
    final ImageView deleteView = view.findViewById(R.id.delete);
    ImageView item = view.findViewById(R.id.icon);
    item.setImageResource(R.drawable.ic_home_bell);
    postView.setText(notiMsg[position]);

    editIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = Dialogs.builder(v.getRootView().getContext());
        builder.setTitle("Edit post");
        View xml = Dialogs.textField(builder.getContext(), "Post");
        final EditText input = xml.findViewById(R.id.dialogTextField);
        input.setText(notiMsg[position]);
        // The multi-line flags let the post wrap and take new lines from the keyboard, and four
        // minimum lines give the field room for longer posts.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        input.setMinLines(4);
        builder.setView(xml);

        // The text goes to editItem as typed, neither trimmed nor checked for empty; the adapter's
        // notiMsg array is not updated here.
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ((MyPostList)context).editItem(notiID[position], input.getText().toString());
            dialog.dismiss();
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });

        builder.show();
      }
    });

    deleteView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder deleteAlert = Dialogs.builder(v.getRootView().getContext());
        deleteAlert.setTitle("Delete?");
        deleteAlert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            ((MyPostList)context).deleteItem(notiID[position],"notification");

            dialog.dismiss();
          }
        });

        deleteAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        deleteAlert.setMessage("This removes the post.");
        AlertDialog deleteDialog = deleteAlert.create();
        deleteDialog.show();
      }
    });

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = Dialogs.builder(v.getRootView().getContext());
        // The title comes from evmTitle and the body from notiMsg at the same position, so both
        // arrays must cover every row.
        builder.setTitle(evmTitle[position]);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        builder.setMessage(notiMsg[position]);
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });
    return view;
  }
}
