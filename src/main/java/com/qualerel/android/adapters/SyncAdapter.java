/*
 * Shows a sync list of folders and synced computers, built on ListItemAdapter's items, with a
 * spinning indicator on a final placeholder row while loading goes on. A tap, or a D-pad center or
 * enter on a row, takes one of two paths. Type 0 rows open a folder through ListNavigation. Other
 * rows look up computers by the row's h2 key in App.syncHandler and open the first one's favorite,
 * first registering it with App.favoriteHandler when favorites are not yet loaded. The key
 * listener is installed once, the first time a row is bound, and finishedLoading removes the
 * placeholder row and stops the spinner.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.Favorite;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.SyncDevice;
import com.qualerel.android.objects.ViewHolder;

import java.util.ArrayList;

public class SyncAdapter extends ListItemAdapter {

    private final LayoutInflater inflater;
    private final ListNavigation navigate;
    private static final float ROTATE_FROM = 0.0f;
    /**
     * Each animation cycle turns 3600 degrees; with the 20000 ms duration set below, that is ten
     * turns, one every two seconds, at constant speed and repeated forever.
     */
    private static final float ROTATE_TO = 10.0f * 360.0f;
    /**
     * Holder of the row that shows the spinner, kept so finishedLoading can stop it later.
     */
    private ViewHolder spinnHolder;
    private boolean keyState;
    /**
     * Set before the listener is attached, so getView installs the listener only once per adapter.
     */
    private boolean keyListnerset;

    public SyncAdapter(Context context, ArrayList<ListItem> items, ListNavigation navigate) {
        super(context, items);
        this.navigate = navigate;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyListnerset = false;
        keyState = false;
    }

    void keyCatcher() {
        keyListnerset = true;
        // The list is found through the flipper's current view at the moment of the first bind.
        final ListView lw = (ListView)navigate.returnFlipper().getCurrentView().findViewById(R.id.item_list);
        LogHelper.d("Setting up on key fileadapter listner " + lw);
        lw.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                LogHelper.d("Key code " + keyCode + " " + KeyEvent.KEYCODE_ENTER);
               View v = lw.getSelectedView();
               // Without a selected row the key is left to the list.
               if (v == null)
                   return false;
               // A long press of center or enter is passed on without opening anything.
               if (keyEvent.isLongPress() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                   LogHelper.d("showing context menu with keydown for " + v + " " + v.getTag());
               return false;
               } else {

                   // Only the key release opens the row, so one press and release acts once.
                   if (keyEvent.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                       int position = lw.getPositionForView(v);
                       // Indexes items directly, so the list's row positions must match the order
                       // of items.
                       ListItem listItem = items.get(position);
                       LogHelper.d("syncadapter will open folder with " + listItem.path + " " + listItem.id);
                       // Type 0 is a folder, anything else is a synced computer
                       if (listItem.type == 0) {
                           navigate.openFolder(listItem.path, listItem.id);
                       } else {
                           // Only the first computer for the key is used; a null result opens
                           // nothing.
                           ArrayList<ListItem> sd = App.syncHandler.computersForKey(listItem.h2);
                           LogHelper.d("computers in adapter" + sd + " " + listItem.h2);
                           if (sd != null) {
                               SyncDevice d = (SyncDevice) sd.get(0);
                               String[] splitPath = listItem.h2.split("/");

                               // While favorites are not loaded, a favorite is built from the
                               // device's favorite id, sharing user, folder id and access, and
                               // added before it is opened.
                               if (!App.favoriteHandler.favoritesLoaded()) {
                                   Favorite f = new Favorite();
                                   f.path = ",,/";
                                   f.id = d.favoriteId;
                                   f.h1 = splitPath[splitPath.length - 1];
                                   f.h2 = d.sharingUser;
                                   f.h3 = null;
                                   f.folderId = d.id;
                                   f.h4 = null;
                                   f.access = d.access;
                                   App.favoriteHandler.addSyncedFavortie(f);
                               }
                               navigate.openFavorite(d.favoriteId, splitPath[splitPath.length - 1]);
                           }
                       }
                   }
               }
                // Always false, so the list still handles every key itself, including moving the
                // selection.
                return false;
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LogHelper.d("Sync adapter contains " + getCount());
        if (!keyListnerset) {
            keyCatcher();
        }

        ViewHolder holder;
        View view;
        // Items come from ListItemAdapter's list, which updateItems can replace.
        final ListItem item = (ListItem)getItem(position);

        if (convertView == null) {
            view = inflater.inflate(R.layout.file_list_item, parent, false);
            holder = new ViewHolder();
            holder.h1 = (TextView)view.findViewById(R.id.item_h1);
            holder.h2 = (TextView)view.findViewById(R.id.item_h2);
            holder.h3 = (TextView)view.findViewById(R.id.item_h3);
            holder.icon = (ImageView)view.findViewById(R.id.item_icon);
            view.setTag(holder);
            LogHelper.d("Checking badge for " + item.id + " " + item.h1);

        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // The spinner appears only on a spinner item that is also the last row. Any other row gets
        // its icon and padding restored, which a recycled spinner row needs.
        if (item.spinner && position == getCount() - 1) {

            // The spinner view is looked up only here, so holders created for plain rows keep a
            // null spinner; the else branch checks for that.
            holder.spinner = (ImageView)view.findViewById(R.id.item_spinner_icon);
            holder.spinner.setVisibility(ImageView.VISIBLE);
            holder.icon.setVisibility(ImageView.GONE);
            spinnHolder = holder;
            RotateAnimation anim = new RotateAnimation(ROTATE_FROM,ROTATE_TO,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            anim.setDuration(20000);
            anim.setRepeatCount(RotateAnimation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            // A left padding of 22 moves the title clear of the spinner.
            holder.h1.setPadding(22,0,0,0);
            holder.spinner.startAnimation(anim);


        } else {
            if (holder.spinner != null) {
                holder.spinner.setVisibility(ImageView.GONE);
                holder.spinner.clearAnimation();
            }
            holder.icon.setVisibility(ImageView.VISIBLE);
            holder.h1.setPadding(0,0,0,0);
        }


        if (item.h1 != null) {
            holder.h1.setText(item.h1);
            holder.h1.setVisibility(TextView.VISIBLE);
            // Shall we add an update badge?
            App.updateHandler.addItemBadge(true, (TextView) view.findViewById(R.id.fav_item_update), item.id);

        } else {
            holder.h1.setVisibility(TextView.GONE);
        }

        if (item.h2 != null) {
            String h2 = item.h2.replace("xios://", "Cloud Drive://");
            holder.h2.setText(h2);
            holder.h2.setVisibility(TextView.VISIBLE);
        } else {
            holder.h2.setVisibility(TextView.GONE);
        }

        if (item.icon != null)
            holder.icon.setImageDrawable(item.icon);

        LogHelper.d("spinner? " + item.spinner + " id " + item.id);
        if (item.spinner) {
            // The loading row gets no click handler.
            view.setOnClickListener(null);
        } else {
            // Type 0 is a folder, anything else is a synced computer
            if (item.type == 0) {
                attachOpenFolder(view, item.id, item.path);
            } else {
                ArrayList<ListItem> l = App.syncHandler.computersForKey(item.h2);
                LogHelper.d("computers in adapter" + l + " " + item.h2);
                if (l != null) {
                    SyncDevice d = (SyncDevice) l.get(0);
                    long itemId = d.favoriteId.longValue();
                    attachOpenFavorite(view, d);
                } else {
                    // A recycled row must not keep the listener of the item it showed before.
                    view.setOnClickListener(null);
                }
            }
        }
        return view;
    }

    public void finishedLoading() {

        // Removes the last item, expected to be the spinner row, and then resets the remembered
        // holder to the plain icon look.
        removeItem(getCount() - 1);
        if(spinnHolder != null) {
            spinnHolder.h1.setPadding(0,0,0,0);
            spinnHolder.spinner.setVisibility(ImageView.GONE);
            spinnHolder.icon.setVisibility(ImageView.VISIBLE);
            spinnHolder.spinner.clearAnimation();
        }
    }

    public void updateItems(ArrayList<ListItem> items) {
        // Replaces the list reference only; the list redraws after notifyDataSetChanged is called.
        this.items = items;
    }

    /**
     * A tap opens the folder with the id and path captured at bind time; a long press shows the
     * context menu and consumes the event.
     */
    void attachOpenFolder(View v, final long id, final String path) {
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navigate.openFolder(path, id);
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                LogHelper.d("Longclick");
                v.showContextMenu();
                return true;
            }
        });
    }

    /**
     * Takes the same opening steps as the key listener, bound for touch; the favorite's title is
     * the last "/" segment of the device's h2.
     */
    void attachOpenFavorite(View v, final SyncDevice item) {

        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogHelper.d("opening favorite from sync " + item.id + " " + item.h2);
                String[] splitPath = item.h2.split("/");

                if (!App.favoriteHandler.favoritesLoaded()) {
                    Favorite f = new Favorite();
                    f.path = ",,/";
                    f.id = item.favoriteId;
                    f.h1 = splitPath[splitPath.length - 1];
                    f.h2 = item.sharingUser;
                    f.h3 = null;
                    f.folderId = item.id;
                    f.h4 = null;
                    f.access = item.access;
                    App.favoriteHandler.addSyncedFavortie(f);

                }

                navigate.openFavorite(item.favoriteId, splitPath[splitPath.length -1]);
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                LogHelper.d("Longclick");
                v.showContextMenu();
                return true;
            }
        });
    }
}
