/*
 * Lists the tracks held by the shared App.mediaHandler, reading the count, items and ids from it
 * on each call. Each row is built in code as a horizontal pair of one-line, black, 20-size text
 * views. A tap asks the handler to play that position, and a long press opens the context menu.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualerel.android.App;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.objects.CloudFile;

public class PlayListAdapter extends BaseAdapter {

    private final Context context;

    public PlayListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return App.mediaHandler.listSize();
    }

    @Override
    public Object getItem(int i) {
        return App.mediaHandler.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the file's own id when the handler returns a file, and 0 otherwise.
        CloudFile file = App.mediaHandler.getItem(i);
        if (file != null) {
            return file.id;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CloudFile cf = (CloudFile)getItem(position);
        LogHelper.d("Convertview is null in media? " + convertView);

        // A new row layout is built on each call; convertView is not reused.
        LinearLayout presentationLayout = new LinearLayout(context);
        presentationLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView h1 = new TextView(context);
        h1.setLines(1);
        // Example: artist A and title T show as "A - T". With no artist the row shows the name and
        // then the title, and with neither field it shows the name twice.
        if (cf.artist != null) {
            h1.setText(cf.artist + " - ");
        } else {
            h1.setText(cf.name);
        }

        TextView h2 = new TextView(context);
        h2.setLines(1);
        if (cf.title != null) {
            h2.setText(cf.title);
        } else {
            h2.setText(cf.name);
        }

        h1.setTextSize(20.0f);
        h2.setTextSize(20.0f);
        h1.setTextColor(Color.BLACK);
        h2.setTextColor(Color.BLACK);

        presentationLayout.addView(h1);
        presentationLayout.addView(h2);

        attachSelectItem(presentationLayout, position);

        return presentationLayout;
    }

   void attachSelectItem(View v, final int position) {
       LogHelper.d("attaching clicks to media playlist");

       v.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               LogHelper.d("SelectedView " + v);
               // The position is captured at bind time, so a tap plays the entry the row showed
               // when it was last bound.
               App.mediaHandler.playSelected(position);
           }
       });

       v.setOnLongClickListener(new View.OnLongClickListener() {
         public boolean onLongClick(View v) {
               LogHelper.d("trying to get the view and position " + v + " " + position + v.hasFocus());

               v.showContextMenu();
               // Returning true consumes the long press, so the plain click listener does not also
               // fire.
               return true;
           }
       });
   }

}
