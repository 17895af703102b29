/*
 * Adapts a list of folder and file items to an Android ListView, either as one row per item or as
 * a grid of four file cells per row after the folder rows. getCount and getView choose the layout
 * through isGrid, and getGridView maps each grid row back to item indices through getFolderCount,
 * which expects every folder to come before the first file. Scrolling to the last row starts the
 * next page, either through the search handler or through a pagination flow event, and loading
 * blocks a second request until finishedLoading or setTotalResults clears it. Item edits such as
 * addFile, addFolder, removeItem and sortList keep totalResults and the folders-first order in
 * step.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Holds the paging, grid and selection state that the row binders and key handler share, and owns
 * a single key listener that is attached to the current flipper page the first time a row is
 * bound.
 */
public class FileListAdapter extends ListItemAdapter {
  /**
   * Constant used for rotating the loading icon
   */
  private static final float ROTATE_FROM = 0.0f;
  /**
   * Ten full turns, so one 20000 ms run of the spinner turns it every 2000 ms.
   */
  private static final float ROTATE_TO = 10.0f * 360.0f;

  private final LayoutInflater inflater;
  private final ListNavigation navigate;
  /**
   * Number of 20-item pages requested so far; getView compares currentPage * 20 with totalResults
   * to decide whether another page exists.
   */
  public int currentPage = 1;
  /**
   * Starts true, so no page is requested until setTotalResults with a page count or
   * finishedLoading clears it.
   */
  public boolean loading = true;
  public boolean isFavorite = false;
  /**
   * Any value above zero marks the shown folder as encrypted, so files will not open and a notice
   * is shown instead.
   */
  public int encrypted;
  /**
   * The last sort type passed to sortList: 0 by name, 1 by name reversed, 2 or 3 newest first.
   */
  public int sortType = 0;
  /**
   * When set, a scroll to the last row asks the search handler for more results instead of firing
   * a pagination event.
   */
  public boolean isSearch = false;
  public boolean isGrid = false;
  private Context context;
  private boolean keyListnerset;
  private final boolean keyState;
  /**
   * Rewritten on every call to getFolderCount, so it only holds the last count taken.
   */
  private int folderCount = 0;
  // The CloudFile on which the last long click happened
  public CloudFile selectedOnLongClick = null;
  // The id of the folder that is currently shown
  public long folderId;
  // Total number of results for the current view
  public int totalResults;
  /**
   * Makes sure the encrypted notice pops up once for this adapter rather than on each bound row.
   */
  Boolean alreadyShown = false;
  /**
   * The holder of the row last drawn with the loading spinner, kept so finishedLoading can hide
   * that spinner again.
   */
  private ViewHolder spinnHolder;

  /**
   * Gets the layout inflater from the given context; the key listener is not attached here,
   * because the flipper may not exist yet, but lazily from the first row bind.
   */
  public FileListAdapter(Context context, ArrayList<ListItem> items, ListNavigation navigate) {
    super(context, items);
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.navigate = navigate;
    this.keyListnerset = false;
    this.keyState = false;
    this.context = context;
  }

  /*****
   * Listens for enter and d-pad center keys on the list. Releasing one of them opens the selected
   * folder or file.
   */
  void keyCatcher() {
    // Set before the listener is attached so later row binds do not attach it again.
    this.keyListnerset = true;
    ViewFlipper flipper = navigate.returnFlipper();
    LogHelper.d("filelistadapter flipper" + flipper + " ");
    // The list is looked up in the page the flipper is showing right now, so the listener is bound
    // only to that page's list.
    final ListView listView = (ListView) flipper.getCurrentView().findViewById(R.id.item_list);
    LogHelper.d("Setting up on key fileadapter listner " + listView);
    listView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every branch returns false, so the list still runs its own key handling after this one.
        LogHelper.d("Key code " + keyCode + " " + KeyEvent.KEYCODE_ENTER);

        View selectedView = listView.getSelectedView();
        // Without a selected row the key is left to the list.
        if (selectedView == null) {
          return false;
        }
        // A long press is left to the list, which lets its own context menu handling proceed
        // instead of opening the item.
        if (event.isLongPress() && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
          LogHelper.d("showing context menu with keydown for " + selectedView + " " + selectedView.getTag());
          return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
          // Maps the selected row back to items by its position. In grid mode a file row stands for
          // four files, and the key opens its first.
          int position = listView.getPositionForView(selectedView);
          // For example, with 3 folders, grid row 5 maps to item 3 + (5 - 3) * 4 = 11; folder rows
          // map one to one.
          if (isGrid && position > getFolderCount()) {
            position = getFolderCount() + (position - getFolderCount()) * 4;
          }
          // Type 1 items are opened as folders by path and id, type 2 items as files; the spinner
          // row is skipped.
          ListItem item = items.get(position);
          if (item.type == 1) {
            navigate.openFolder(item.path, item.id);
          } else if (item.type == 2) {
            CloudFile file = (CloudFile) item;
            if (!file.spinner) {
              navigate.openFile(file);
            }
          }
        }
        return false;
      }
    });
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A row that was recycled may have been built either as a list row or as a grid row, so the
    // code below checks which one it has.
    View rowView = convertView;
    LogHelper.d("Setting up onkey fileadapter listner in getview " + encrypted + " " + alreadyShown);

    // The encrypted notice is anchored to the list itself and is raised during the first bind
    // after encrypted is set.
    if (encrypted > 0 && !alreadyShown) {
      alreadyShown = true;
      encryptedMessage(parent);
    }

    // Grid mode binds its own rows, including key setup and paging, so nothing below runs for it.
    if (isGrid) {
      return getGridView(position, rowView, parent);
    }

    // The listener can only be attached once the flipper exists; until then each bind checks
    // again.
    if (!keyListnerset) {
      if (navigate.returnFlipper() != null) {
        keyCatcher();
      }
    }

    // Get the current item
    ListItem item = (ListItem) getItem(position);
    LogHelper.d("get view for list " + position + " " + item.h1);

    // Check if we should reuse the view holder or create it
    ViewHolder holder;

    // Only grid rows contain grid_item4, so a recycled grid row is thrown away and a fresh list
    // row is inflated.
    if (rowView == null || rowView.findViewById(R.id.grid_item4) != null) {
      // Create the list row from XML
      rowView = inflater.inflate(R.layout.file_list_item, parent, false);

      // Create the view holder
      holder = new ViewHolder();
      holder.h1 = (TextView) rowView.findViewById(R.id.item_h1);
      holder.h2 = (TextView) rowView.findViewById(R.id.item_h2);
      holder.h3 = (TextView) rowView.findViewById(R.id.item_h3);
      holder.icon = (ImageView) rowView.findViewById(R.id.item_icon);

      // Cache the holder with the view
      rowView.setTag(holder);
    }
    else {
      // Get the view holder for recycled row view
      holder = (ViewHolder) rowView.getTag();
    }

    // The spinner is only shown when the spinner item is also the last row, which is where paging
    // appends it.
    if (item.spinner && position == getCount() - 1) {
      holder.spinner = (ImageView) rowView.findViewById(R.id.item_spinner_icon);
      holder.spinner.setVisibility(View.VISIBLE);
      holder.icon.setVisibility(View.GONE);
      spinnHolder = holder;
      // Turns about its own center from 0 to 3600 degrees over 20000 ms, forever and at even
      // speed.
      RotateAnimation rotate = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      rotate.setDuration(20000);
      rotate.setRepeatCount(Animation.INFINITE);
      rotate.setInterpolator(new LinearInterpolator());
      // Shifts the title right to leave room for the spinner that replaces the icon.
      holder.h1.setPadding(22, 0, 0, 0);
      holder.spinner.startAnimation(rotate);
    }
    else {
      // A recycled row may still carry a running spinner from an earlier bind, so it is hidden and
      // its animation stopped.
      if (holder.spinner != null) {
        holder.spinner.setVisibility(View.GONE);
        holder.spinner.clearAnimation();
      }
      holder.icon.setVisibility(View.VISIBLE);
      holder.h1.setPadding(0, 0, 0, 0);
    }

    // Set first header
    if (item.h1 != null) {
      holder.h1.setText(item.h1);
      holder.h1.setVisibility(View.VISIBLE);
    }
    else {
      holder.h1.setVisibility(View.GONE);
    }

    // Set the rest of the texts
    if (item.h2 != null) {
      holder.h2.setText(item.h2);
      holder.h2.setVisibility(View.VISIBLE);
    }
    else {
      holder.h2.setVisibility(View.GONE);
    }

    // The third text view shows the item's h4 value, not h3.
    if (item.h4 != null) {
      holder.h3.setText(item.h4);
      holder.h3.setVisibility(View.VISIBLE);
    }
    else {
      holder.h3.setVisibility(View.GONE);
    }

    LogHelper.d("check for thumbnail  for list " + item.icon + " " + item.thumbnail + " " + item.thumbId + " " +
                item.h1);

    // Set the icon on the item
    if (item.icon != null) {
      // A loaded bitmap is shown directly, after the row's icon view is released from any
      // thumbnail still pending for it; otherwise the plain icon stays until the thumbnail handler
      // fills the view in.
      if (item.thumbnail != null) {
        // Set thumbnail with bitmap image, if thumbnail exists
        App.thumbHandler.checkRemoveActiveThumb(holder.icon);
        holder.icon.setImageBitmap(item.thumbnail);
      }
      else if (item.thumbId > 0) {
        // Get thumbnail in background
        holder.icon.setImageDrawable(item.icon);
        LogHelper.d("getting thumbnail from fileListAdapter " + position + " " + item.h1 + " " + holder);
        App.thumbHandler.queueThumbnail((CloudFile) item, holder.icon);
      }
      else {
        holder.icon.setImageDrawable(item.icon);
      }
    }

    // Spinner rows get no click action, so tapping the loading row does nothing.
    if (item.spinner) {
      rowView.setOnClickListener(null);
    }
    else {
      LogHelper.d("Item Name: " + item.h1 + " path: " + item.path + " type: " + item.type + " position: " + position);
      // Attach actions if the current item is a folder
      if (item.path != null && item.type == 1 && item.path.length() > 0) {
        // Known camera and video folders under Pictures get the camera roll icon, matched by exact
        // path with the trailing slash, replacing the icon set above.
        if (item.path.equals("xios://Documents/Pictures/Android Camera/") ||
            item.path.equals("xios://Documents/Pictures/iPad Camera/") ||
            item.path.equals("xios://Documents/Pictures/iPhone Camera/") ||
            item.path.equals("xios://Documents/Pictures/iPod Camera/") ||
            item.path.equals("xios://Documents/Pictures/iPad Videos/") ||
            item.path.equals("xios://Documents/Pictures/iPad Videos/") ||
            item.path.equals("xios://Documents/Pictures/iPhone Videos/")) {
          holder.icon.setImageResource(R.drawable.folder_cameraroll);
        }
        else if (item.path.equals("xios://Documents/CloudMe Encrypt/")) {
          holder.icon.setImageResource(R.drawable.folder_encrypted);
        }

        // Folders open by path and id; every other item is cast to CloudFile and opens as a file.
        attachOpenFolder(rowView, item.path, item.id);
        showIcon(item, rowView, 0);
        // Attach actions if item is not a folder
      }
      else {
        attachOpenFile(rowView, (CloudFile) item);
        showIcon(item, rowView, 0);
      }
    }

    // For example, with currentPage 2 the first 40 results have been asked for, so with
    // totalResults 55 a bind of the last row raises currentPage to 3 and requests more.
    int pageElements = currentPage * 20;
    LogHelper.d("Should page?" + pageElements + " " + getFileCount() + " pos " + position +
                " total " + totalResults + " loaded " + getCount() + " " + loading + " " +
                (!loading && position == getCount() - 1 && getCount() < totalResults));

    // In search mode, paging compares the row count with totalResults rather than the page
    // arithmetic below.
    if (isSearch && !loading && position == getCount() - 1 && totalResults > getCount()) {
      loading = true;
      App.searchHandler.pageSearch();
    }
    else if (!loading && position == getCount() - 1 && pageElements < totalResults) {
      LogHelper.d("Should page and will");
      loading = true;
      currentPage++;
      FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.PAGINATION_EVENT));

    }

    // Frees the bitmap of the item 50 indices back, so at most about 50 thumbnails stay cached
    // behind the current row; binding position 60 clears item 10.
    if (position > 49) {
      items.get(position - 50).thumbnail = null;
    }

    return rowView;
  }

  /**
   * Shows the update badge for an item on a list row (index 0) or in one of the four grid cells
   * (index 1 to 4).
   */
  void showIcon(ListItem item, View rowView, int index) {
    LogHelper.d("showIcon on item in filelistAdapter " + item.type);

    boolean updated = false;

    int newImageId;
    switch (index) {
      case 1:
        newImageId = R.id.item_star1;
        break;

      case 2:
        newImageId = R.id.item_star2;
        break;
      case 3:
        newImageId = R.id.item_star3;
        break;
      case 4:
        newImageId = R.id.item_star4;
        break;
      default:
        newImageId = R.id.item_star;
        break;

    }
    // Folders are checked with folderUpdated and every other type with documentUpdated, each by
    // item id.
    if (item.type == 1) {
      if (App.updateHandler.folderUpdated(item.id)) {
        View rel_layout_badge = rowView.findViewById(newImageId);
        rel_layout_badge.setVisibility(View.VISIBLE);
        updated = true;
      }
    }
    else if (App.updateHandler.documentUpdated(item.id)) {
      LogHelper.d("should be updating file with tag " + item.h1);
      View rel_layout_badge = rowView.findViewById(newImageId);
      rel_layout_badge.setVisibility(View.VISIBLE);
      updated = true;
    }

    // INVISIBLE rather than GONE keeps the badge's space, so row layout does not shift when a
    // badge comes and goes.
    if (!updated) {
      View rel_layout_badge = rowView.findViewById(newImageId);
      rel_layout_badge.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Called when a page has arrived; drops the last item, where the spinner row sits, and resets
   * the spinner row view that was last drawn.
   */
  public void finishedLoading() {
    loading = false;

    removeItem(items.size() - 1);
    // spinnHolder stays null until a spinner row has been bound, so nothing is reset in that case.
    if (spinnHolder != null) {
      spinnHolder.h1.setPadding(0, 0, 0, 0);
      spinnHolder.spinner.setVisibility(View.GONE);
      spinnHolder.icon.setVisibility(View.VISIBLE);
      spinnHolder.spinner.clearAnimation();
    }

  }

  /**
   * Attach onclick-action to open a folder
   *
   * @param rowView The current row
   * @param path    String path to the folder in URI format
   */
  void attachOpenFolder(final View rowView, final String path, final long id) {
    // Clicks open the folder through the navigation interface with the path and id captured at
    // bind time.
    rowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View selectedView) {
        LogHelper.d("SelectedView " + selectedView);
        navigate.openFolder(path, id);
      }
    });

    // A long click opens the context menu without changing selectedOnLongClick.
    rowView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        v.showContextMenu();

        return true;

      }
    });

  }

  /**
   * Empties a grid cell that has no file to show, as a recycled row may still show other files.
   */
  private void emptyGridCell(ImageView cell) {
    // Releases the cell from any pending thumbnail request before clearing it, so a late thumbnail
    // does not land in a cell that is now empty.
    App.thumbHandler.checkRemoveActiveThumb(cell);
    cell.setImageDrawable(null);
    cell.setOnClickListener(null);
    cell.setOnLongClickListener(null);
  }

  /**
   * Builds a popup in code with the notice and an OK button that closes it, centered over the
   * anchor view.
   */
  void encryptedMessage(View anchor) {
    final PopupWindow popUp = new PopupWindow(context);
    LinearLayout layout = new LinearLayout(context);
    TextView tv = new TextView(context);
    tv.setPadding(3, 3, 3, 20);
    tv.setTextSize(17);
    Button but = new Button(context);
    but.setPadding(3, 3, 3, 3);
    but.setText("OK");
    but.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View selectedView) {
        popUp.dismiss();
      }
    });
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    tv.setText("This folder is encrypted and files will not be accessable on this device.");
    layout.addView(tv, params);
    layout.addView(but, params);
    popUp.setContentView(layout);
    popUp.showAtLocation(anchor, Gravity.CENTER, 10, 10);

  }

  /**
   * Attach onclick-action to open a file
   *
   * @param rowView The current row
   * @param file    The CloudFile object of the current item
   */
  void attachOpenFile(View rowView, final CloudFile file) {
    // Replaces any click action left on a recycled row or cell with one bound to this file.
    rowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View selectedView) {
        // In an encrypted folder the click shows the notice every time and never opens the file.
        if (encrypted > 0) {
          encryptedMessage(selectedView);
        }
        else if (!file.spinner) {
          navigate.openFile(file);
        }
      }
    });

    // A long click on a spinner item is consumed but does nothing.
    rowView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (file.spinner) {
          return true;
        }

        LogHelper.d("FileListAdapter onLongClick " + file.name + " " + file.id + " ");
        // Stored so getSelectedOnLongClickItem can return this file when the context menu asks for
        // the item.
        selectedOnLongClick = file;
        v.showContextMenu();

        return true;
      }
    });
  }


  /**
   * Records which folder the adapter is showing; nothing in the adapter reads it.
   */
  public void setFolderId(long folderId) {
    this.folderId = folderId;
  }


  /**
   * Sets the total without touching the page state; addFile, addFolder callers and removeItem use
   * this form to keep the count in step.
   */
  public void setTotalResults(int totalResults) {
    this.totalResults = totalResults;
  }

  /**
   * Also derives the page count from the number of results loaded so far and clears loading, so
   * paging may fire again.
   */
  public void setTotalResults(int totalResults, int pageResults) {
    this.totalResults = totalResults;
    // For example, 45 results give ceil(45 / 20) = 3 pages; 0 results give 0, which becomes page 1
    // below.
    int pageCount = (int) (Math.ceil((float) pageResults / (float) 20));
    loading = false;
    if (pageCount < 1) {
      currentPage = 1;
    }
    else {
      currentPage = pageCount;
    }
  }

  /*****
   * Returns the CloudFile objects among the items of this adapter
   *
   * @return ArrayList CloudFile objects representing the files in the current view
   */
  public ArrayList<CloudFile> getCloudFiles() {
    // Walks the items in order and keeps only those whose class is exactly CloudFile; subclasses
    // and plain ListItem rows such as folders are left out.
    int listSize = items.size();
    ArrayList<CloudFile> cloudFileList = new ArrayList<CloudFile>();
    for (int i = 0; i < listSize; i++) {
      ListItem file = items.get(i);
      if (file.getClass() == CloudFile.class) {
        cloudFileList.add((CloudFile) file);
      }
    }
    return cloudFileList;
  }

  /*****
   * Add file to the list view, replacing an item with the same name
   *
   * @param file CloudFile object
   */
  public void addFile(CloudFile file) {
    // Expects at least one item, since the first item's title is read.
    LogHelper.d("directory empty? " + items.get(0).h1 + " " + file.icon);
    // An empty folder holds one placeholder item with this title, which the first real file
    // replaces.
    if (items.get(0).h1.equals("Directory is empty")) {
      items.remove(0);
      items.add(file);
    }
    else {
      // A file with the same title is removed first and the total lowered, so a replace leaves the
      // total unchanged after the increase below.
      for (int j = 0; j < items.size(); j++) {
        if (file.h1.equals(items.get(j).h1)) {
          items.remove(j);
          setTotalResults(totalResults - 1);
          break;
        }
      }
      // A trailing loading row stays last, so the new file is inserted just in front of it.
      if (items.size() > 0 && items.get(items.size() - 1).h1.equals("Loading Files...")) {
        items.add(items.size() - 1, file);
      }
      else {
        items.add(file);
      }
    }
    setTotalResults(totalResults + 1);
    LogHelper.d("added file " + file.name + " " + file.h1);
  }

  /*****
   * Add folder to the list view, in front of the first file
   *
   * @param folderId   long representing the id of the folder
   * @param folderName String name of the folder
   * @param parentPath String path of parent directory
   */
  public void addFolder(Long folderId, String folderName, String parentPath) {
    // Builds a folder item whose path is the parent path plus the name and a slash, for example a
    // parent path ending in Documents/ and name Work give Documents/Work/.
    ListItem newFolder = new ListItem();
    newFolder.h1 = folderName;
    newFolder.icon = App.core.getResources().getDrawable(R.drawable.folder);
    newFolder.h2 = "Folder";
    newFolder.type = 1;
    newFolder.path = parentPath + folderName + "/";
    newFolder.id = folderId;

    // Like addFile, replaces the empty folder placeholder with the first real item.
    if (items.get(0).h1.equals("Directory is empty")) {
      items.remove(0);
      items.add(newFolder);
    }
    else {

      // Inserts the folder in front of the first file, or after the last folder when the list holds
      // only folders. Nothing is added if a folder with this id is found first.
      for (int i = 0; i < items.size(); i++) {
        LogHelper.d("add folder path check " + newFolder.path + " " + items.get(i).path + " " + items.get(i).id + " " +
                    folderId);
        // A folder with the same id reached before the insert point stops the loop, so the same
        // folder is not added twice.
        if (items.get(i).id == folderId && items.get(i).type == 1) {
          break;
        }
        // Inserting in front of the first non-folder keeps all folders ahead of the files, which
        // getFolderCount and the grid layout rely on.
        if (items.get(i).type != 1) {
          items.add(i, newFolder);
          break;
        }
        // Reached only when the last item is also a folder, so the new folder is appended at the
        // end.
        if (i == items.size() - 1) {
          items.add(newFolder);
          break;
        }
      }
    }


  }

  /**
   * ***
   * Removes an item from the ListView
   *
   * @param itemId  id of the item to remove
   * @param listNum the type of the item
   */
  public boolean removeItem(long itemId, int listNum) {

    // Removes only the first item whose id and type both match and lowers the total; returns false
    // and changes nothing when no item matches.
    for (int i = 0; i < items.size(); i++) {
      LogHelper.d("should compare " + items.get(i).h1 + " and " + items.get(i).id + " " + itemId + " " + listNum + " " +
                  items.get(i).type + " " + (itemId == items.get(i).id) + " " + (items.get(i).type == listNum));
      if ((itemId == items.get(i).id && items.get(i).type == listNum)) {
        items.remove(i);
        setTotalResults(totalResults - 1);
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the title of the first item matching both id and type; the row shows the new title on its
   * next bind.
   */
  public boolean renameItem(Long id, String value, int type) {
    for (int i = 0; i < items.size(); i++) {
      LogHelper.d("should compare " + items.get(i).h1 + " and " + items.get(i).id + " " + id + " " + type +
                  " " + items.get(i).type + " " + (id == items.get(i).id) + " " + (items.get(i).type == type));
      if ((id == items.get(i).id && items.get(i).type == type)) {
        items.get(i).h1 = value;
        return true;
      }
    }
    return false;
  }

  public void removeFiles() {
    // The iterator's own remove is used so items can be deleted while walking the list.
    Iterator<ListItem> li = items.iterator();
    while (li.hasNext()) {
      ListItem lItem = li.next();
      LogHelper.d("lItem.h1: " + lItem.h1);
      if (lItem.type == 2) {
        li.remove();
      }
    }
  }

  /**
   * Appends the files after all current items, without sorting or updating totalResults.
   */
  public void addFiles(ArrayList<CloudFile> files) {
    items.addAll(files);
  }

  /**
   * Pulls all files out, sorts them and appends them after the remaining items, so folders keep
   * their order ahead of the files.
   */
  public void sortList(int type) {
    this.sortType = type;
    ArrayList<ListItem> sortList = new ArrayList<ListItem>();
    Iterator<ListItem> li = items.iterator();
    while (li.hasNext()) {
      ListItem lItem = li.next();
      LogHelper.d("lItem.h1: " + lItem.h1);
      if (lItem.type == 2) {
        li.remove();
        sortList.add(lItem);
      }
    }
    // Nothing was removed when there are no files, so returning early leaves the list as it was.
    if (sortList.size() < 1) {
      return;
    }
    // Type 0 sorts titles A to Z ignoring case, type 1 Z to A, and types 2 and 3 both put the
    // latest published date first; any other type re-appends the files in their old order.
    if (type == 0) {
      Collections.sort(sortList, new CustomComparator());
    }
    else if (type == 1) {
      Collections.sort(sortList, Collections.reverseOrder(new CustomComparator()));
    }
    else if (type == 2) {
      Collections.sort(sortList, Collections.reverseOrder(new CustomComparatorDate()));
    }
    else if (type == 3) {
      Collections.sort(sortList, Collections.reverseOrder(new CustomComparatorDate()));
    }
    items.addAll(sortList);
  }

  /**
   * Counts the items from the first file to the end of the list; with 3 folders and 10 files it
   * returns 13 - 3 = 10, and with no file it returns 0.
   */
  int getFileCount() {
    int j = 0;
    for (j = 0; j < items.size(); j++) {
      if (items.get(j).type == 2) {
        break;
      }
    }
    return items.size() - j;
  }

  /**
   * Binds a grid-mode row: rows for files are drawn as four square cells, every other row uses the
   * list layout with an added update badge.
   */
  View getGridView(final int position, View rowView, ViewGroup parent) {
    if (!keyListnerset) {
      if (navigate.returnFlipper() != null) {
        keyCatcher();
      }
    }

    itemcheck();

    // Get the current item
    ListItem item = (ListItem) getItem(position);
    LogHelper.d("get view for list " + position + " " + item.h1);
    LogHelper.d("grid view information " + position + " " + getFolderCount());

    LogHelper.d("fladap folder count grid View? " + getFolderCount() + " = " + position + "  " + item.type + " = 2");

    if (item.type == 2 && position >= getFolderCount() - 1) {

      // Get the icon of the current item
      ImageView grid1;
      ImageView grid2;
      ImageView grid3;
      ImageView grid4;


      // A recycled list row has no grid_item4, so a fresh grid row is inflated; each bind also
      // resizes the cells to the current list width.
      if (rowView == null || rowView.findViewById(R.id.grid_item4) == null) {
        // Create the list row from XML
        rowView = inflater.inflate(R.layout.file_list_grid_row, parent, false);
        grid1 = (ImageView) rowView.findViewById(R.id.grid_item1);
        grid1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        grid2 = (ImageView) rowView.findViewById(R.id.grid_item2);
        grid2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        grid3 = (ImageView) rowView.findViewById(R.id.grid_item3);
        grid3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        grid4 = (ImageView) rowView.findViewById(R.id.grid_item4);
        grid4.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LogHelper.d("convertview parent? " + parent);
        scaleGrid(parent, grid1, grid2, grid3, grid4);
        LogHelper.d("grid view being created " + grid1 + " " + grid2 + " " + grid3 + " " + grid4);
      }
      else {
        // Get the image views of the recycled row view
        grid1 = (ImageView) rowView.findViewById(R.id.grid_item1);
        grid2 = (ImageView) rowView.findViewById(R.id.grid_item2);
        grid3 = (ImageView) rowView.findViewById(R.id.grid_item3);
        grid4 = (ImageView) rowView.findViewById(R.id.grid_item4);
        scaleGrid(parent, grid1, grid2, grid3, grid4);
        LogHelper.d("grid view being exists " + grid1 + " " + grid2 + " " + grid3 + " " + grid4);
      }

      // Each grid row after the folders holds four files
      int pos = getFolderCount() + (position - getFolderCount()) * 4;

      ListItem item1;

      LogHelper.d("Calculating grid view offset " + getFolderCount() + " " +
                  (position - getFolderCount() - 1) * 4 + " " + position + " " + getFolderCount());

      // For example, with 3 folders and 10 files, grid row 4 starts at item 3 + (4 - 3) * 4 = 7
      // and fills cells with items 7 to 10, while row 5 starts at 11 and leaves its last two cells
      // empty.
      item1 = (ListItem) getItem(pos);
      LogHelper.d("Item to add to grid view " + position + " " + pos + " " + items.size() + " " + grid1);
      if (item1 != null) {
        LogHelper.d("Item to add to grid1 " + item1.h1 + " " + item.type + " 2");
      }

      // Attach actions if item is not a folder
      attachOpenFile(grid1, (CloudFile) item1);
      // The first cell is always filled, since getCount only makes a row for a started group of
      // four.
      showIcon(item1, rowView, 1);
      if (item1.icon != null) {
        if (item1.thumbnail != null) {
          // Set thumbnail with bitmap image, if thumbnail exists
          App.thumbHandler.checkRemoveActiveThumb(grid1);
          grid1.setImageBitmap(item1.thumbnail);
        }
        else if (item1.thumbId > 0) {
          // Get thumbnail in background
          grid1.setImageDrawable(item1.icon);

          LogHelper.d("getting thumbnail from fileListAdapter " + position + " " + item1.h1 + " " + grid1);
          App.thumbHandler.queueThumbnail((CloudFile) item1, grid1);
        }
        else {
          grid1.setImageDrawable(item1.icon);
        }
      }

      // Each later cell takes the next item index and is filled only while that index is inside
      // the list.
      pos++;

      LogHelper.d("Item to add to grid2 view " + position + " " + pos + " " + items.size() + " " + grid2);

      // The cells after the first are filled only if an item exists at that index; the remaining
      // cells of a partial last row are emptied, as a recycled row may still show other files.
      if (pos < items.size()) {
        item1 = (ListItem) getItem(pos);
        LogHelper.d("Item to add to grid2 " + item1.h1);
        attachOpenFile(grid2, ((CloudFile) item1));
        showIcon(item1, rowView, 2);

        if (item1.icon != null) {
          if (item1.thumbnail != null) {

            App.thumbHandler.checkRemoveActiveThumb(grid2);
            // Set thumbnail with bitmap image, if thumbnail exists
            grid2.setImageBitmap(item1.thumbnail);
          }
          else if (item1.thumbId > 0) {
            // Get thumbnail in background
            grid2.setImageDrawable(item1.icon);

            LogHelper.d("getting thumbnail from fileListAdapter 2 " + position + " " + item1.h1 + " " + grid2);

            App.thumbHandler.queueThumbnail(((CloudFile) item1), grid2);
          }
          else {
            grid2.setImageDrawable(item1.icon);
          }
        }
      }
      else {
        // With no item left, the cell is cleared so it does not keep a file and click action from
        // a recycled row.
        emptyGridCell(grid2);
      }


      LogHelper.d("Item to add to grid3v " + position + " " + (pos - 1) + "2 " + items.size() + grid3);
      pos++;
      if (pos < items.size()) {

        item1 = (ListItem) getItem(pos);
        LogHelper.d("Item to add to grid3z " + item1.h1);

        attachOpenFile(grid3, (CloudFile) item1);
        showIcon(item1, rowView, 3);
        if (item1.icon != null) {
          if (item1.thumbnail != null) {
            App.thumbHandler.checkRemoveActiveThumb(grid3);
            // Set thumbnail with bitmap image, if thumbnail exists
            grid3.setImageBitmap(item1.thumbnail);
          }
          else if (item1.thumbId > 0) {
            // Get thumbnail in background
            grid3.setImageDrawable(item1.icon);

            LogHelper.d("grid3c getting thumbnail from fileListAdapter 3 " + position + " " + (pos - 2) + " " +
                        item1.h1 + " " + grid3);

            App.thumbHandler.queueThumbnail(((CloudFile) item1), grid3);
          }
          else {
            grid3.setImageDrawable(item1.icon);
          }
        }
      }
      else {
        emptyGridCell(grid3);
      }

      LogHelper.d("Item to add to grid view " + position + " " + (pos - 2) + "3 " + items.size() + grid1);
      //Last grid view is only set if there's a item to add to it
      pos++;
      if (pos < items.size()) {
        item1 = (ListItem) getItem(pos);
        LogHelper.d("Item to add to grid " + item1.h1);
        attachOpenFile(grid4, (CloudFile) item1);
        showIcon(item1, rowView, 4);
        if (item1.icon != null) {
          if (item1.thumbnail != null) {
            // Set thumbnail with bitmap image, if thumbnail exists
            App.thumbHandler.checkRemoveActiveThumb(grid4);
            grid4.setImageBitmap(item1.thumbnail);
          }
          else if (item1.thumbId > 0) {
            // Get thumbnail in background
            grid4.setImageDrawable(item1.icon);

            LogHelper.d("getting thumbnail from fileListAdapter " + position + " " + item1.h1 + " " + grid4);

            App.thumbHandler.queueThumbnail(((CloudFile) item1), grid4);
          }
          else {
            grid4.setImageDrawable(item1.icon);
          }
        }
      }
      else {
        emptyGridCell(grid4);
      }

    }
    else {
      // Check if we should reuse the view holder or create it
      ViewHolder holder;
      // A recycled grid row has grid_item4, so a fresh list row with a new holder is inflated in
      // its place.
      if (rowView == null || rowView.findViewById(R.id.grid_item4) != null) {
        // Create the list row from XML
        rowView = inflater.inflate(R.layout.file_list_item, parent, false);

        // Create the view holder
        holder = new ViewHolder();
        holder.h1 = (TextView) rowView.findViewById(R.id.item_h1);
        holder.h2 = (TextView) rowView.findViewById(R.id.item_h2);
        holder.h3 = (TextView) rowView.findViewById(R.id.item_h3);
        holder.icon = (ImageView) rowView.findViewById(R.id.item_icon);

        // Cache the holder with the view
        rowView.setTag(holder);
      }
      else {
        // Get the view holder for recycled row view
        holder = (ViewHolder) rowView.getTag();
      }

      // The same spinner handling as the list branch of getView, used for the loading row in grid
      // mode.
      if (item.spinner && position == getCount() - 1) {
        holder.spinner = (ImageView) rowView.findViewById(R.id.item_spinner_icon);
        holder.spinner.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.GONE);
        spinnHolder = holder;
        RotateAnimation rotate = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotate.setDuration(20000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        holder.h1.setPadding(22, 0, 0, 0);
        holder.spinner.startAnimation(rotate);
      }
      else {
        if (holder.spinner != null) {
          holder.spinner.setVisibility(View.GONE);
          holder.spinner.clearAnimation();
        }
        holder.icon.setVisibility(View.VISIBLE);
        holder.h1.setPadding(0, 0, 0, 0);
      }

      // Set first header
      if (item.h1 != null) {
        holder.h1.setText(item.h1);
        holder.h1.setVisibility(View.VISIBLE);
      }
      else {
        holder.h1.setVisibility(View.GONE);
      }

      // Set the rest of the texts
      if (item.h2 != null) {
        holder.h2.setText(item.h2);
        holder.h2.setVisibility(View.VISIBLE);
      }
      else {
        holder.h2.setVisibility(View.GONE);
      }

      if (item.h4 != null) {
        holder.h3.setText(item.h4);
        holder.h3.setVisibility(View.VISIBLE);
      }
      else {
        holder.h3.setVisibility(View.GONE);
      }

      LogHelper.d("check for thumbnail  for list " + item.icon + " " + item.thumbnail + " " + item.thumbId + " " +
                  item.h1);

      // Set the icon on the item
      if (item.icon != null) {
        if (item.thumbnail != null) {
          // Set thumbnail with bitmap image, if thumbnail exists
          App.thumbHandler.checkRemoveActiveThumb(holder.icon);
          holder.icon.setImageBitmap(item.thumbnail);
        }
        else if (item.thumbId > 0) {
          // Get thumbnail in background
          holder.icon.setImageDrawable(item.icon);

          LogHelper.d("getting thumbnail from fileListAdapter " + position + " " + item.h1 + " " + holder);

          App.thumbHandler.queueThumbnail((CloudFile) item, holder.icon);
        }
        else {
          holder.icon.setImageDrawable(item.icon);
        }
      }

      if (item.spinner) {
        rowView.setOnClickListener(null);
      }
      else {
        LogHelper.d("Item Name grid: " + item.h1 + " path: " + item.path + " type: " + item.type + " position: " +
                    position);
        // Attach actions if the current item is a folder
        if (item.path != null && item.type == 1 && item.path.length() > 0) {
          if (item.path.equals("xios://Documents/Pictures/Android Camera/") ||
              item.path.equals("xios://Documents/Pictures/iPad Camera/") ||
              item.path.equals("xios://Documents/Pictures/iPhone Camera/") ||
              item.path.equals("xios://Documents/Pictures/iPhone Camera/")) {
            holder.icon.setImageResource(R.drawable.folder_cameraroll);
          }
          else if (item.path.equals("xios://Documents/CloudMe Encrypt/")) {
            holder.icon.setImageResource(R.drawable.folder_encrypted);
          }

          // The badge added on an earlier bind of a recycled row is taken away first.
          ((RelativeLayout) rowView.findViewById(R.id.relative_layout_badge_item)).removeView(rowView.findViewWithTag("badge"));
          // When the update handler reports the id as updated, a fresh badge image tagged badge is
          // added, so the next bind of this row can find and remove it.
          if (App.updateHandler.folderUpdated(item.id)) {
            RelativeLayout rel_layout_badge = (RelativeLayout) rowView.findViewById(R.id.relative_layout_badge_item);
            ImageView icon2 = new ImageView(App.core);
            icon2.setTag("badge");
            icon2.setImageResource(R.drawable.topbar_background);
            rel_layout_badge.addView(icon2);
          }
          attachOpenFolder(rowView, item.path, item.id);
          showIcon(item, rowView, 0);
          // Attach actions if item is not a folder
        }
        else {
          // The badge added on an earlier bind of a recycled row is taken away first.
          ((RelativeLayout) rowView.findViewById(R.id.relative_layout_badge_item)).removeView(rowView.findViewWithTag("badge"));
          if (App.updateHandler.folderUpdated(item.id)) {
            RelativeLayout rel_layout_badge = (RelativeLayout) rowView.findViewById(R.id.relative_layout_badge_item);
            ImageView icon2 = new ImageView(App.core);
            icon2.setTag("badge");
            icon2.setImageResource(R.drawable.topbar_background);
            rel_layout_badge.addView(icon2);
          }
          attachOpenFile(rowView, (CloudFile) item);
          showIcon(item, rowView, 0);
        }
      }
    }

    // The same paging rule as getView, with currentPage * 20 compared with totalResults.
    int pageElements = currentPage * 20;
    LogHelper.d("Should page?" + pageElements + " " + getFileCount() + " pos " + position +
                " total " + totalResults + " loaded " + getCount() + " " + loading + " " +
                (!loading && position == getCount() - 1 && getCount() < totalResults));

    // In grid mode the search total is compared with the number of items, not with the number of
    // rows.
    if (isSearch && !loading && position == getCount() - 1 && totalResults > items.size()) {
      loading = true;
      App.searchHandler.pageSearch();
    }
    else if (!loading && position == getCount() - 1 && pageElements < totalResults) {
      LogHelper.d("Should page and will");
      loading = true;
      currentPage++;
      FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.PAGINATION_EVENT));

    }

    // Frees the bitmap of the item 50 indices before this position, as in getView.
    if (position > 49) {
      items.get(position - 50).thumbnail = null;
    }

    return rowView;
  }

  /**
   * Makes the four cells square, each a quarter of the list width, with padding of a fifteenth of
   * that size on every side.
   */
  private void scaleGrid(ViewGroup parent, ImageView grid1, ImageView grid2, ImageView grid3, ImageView grid4) {
    if (parent != null) {

      // The parent is expected to be the ListView itself, whose width drives the sizes.
      ListView list = (ListView) parent;

      LogHelper.d("convertview parent? " + list.getLayoutParams().width + " " + list.getWidth());
      ViewGroup.LayoutParams params = grid1.getLayoutParams();
      // For example, a 720 pixel wide list gives 180 by 180 cells with 12 pixels of padding;
      // before the list is laid out its width is 0 and so are the cells.
      params.width = list.getWidth() / 4;
      params.height = params.width;

      LogHelper.d("imageView width " + grid1.getLayoutParams().width + " " + params.width + "   " +
                  list.getWidth());

      // All four cells share one LayoutParams object, so they always get the same size.
      grid1.setLayoutParams(params);
      grid2.setLayoutParams(params);
      grid3.setLayoutParams(params);
      grid4.setLayoutParams(params);

      grid1.setPadding(params.width / 15, params.width / 15, params.width / 15, params.width / 15);
      grid2.setPadding(params.width / 15, params.width / 15, params.width / 15, params.width / 15);
      grid3.setPadding(params.width / 15, params.width / 15, params.width / 15, params.width / 15);
      grid4.setPadding(params.width / 15, params.width / 15, params.width / 15, params.width / 15);
    }
  }

  /**
   * Counts the items before the first file, which are the folders as long as folders come first;
   * with no files it equals the item count.
   */
  int getFolderCount() {
    LogHelper.d("folderCount " + folderCount);
    for (folderCount = 0; folderCount < items.size(); folderCount++) {
      if (((ListItem) getItem(folderCount)).type == 2) {
        break;
      }

    }
    return folderCount;
  }

  /**
   * Flips between list and grid layout and returns the new mode; the list must be rebound for the
   * change to show.
   */
  public boolean toggleGrid() {
    isGrid = !isGrid;


    return isGrid;
  }

  /**
   * The item count regardless of mode, unlike getCount, which counts grid rows.
   */
  public int getCountAbsolute() {
    return items.size();
  }

  /**
   * In grid mode each folder takes one row and the files are grouped four to a row, rounding up.
   */
  @Override
  public int getCount() {
    int rows = 0;

    if (isGrid) {
      rows = getFolderCount();
      LogHelper.d("returning rows " + rows + " " + items.size() + " " + (items.size() - rows) / 4 + " " +
                  ((items.size() - rows) % 4 > 0 ? 1 : 0));


      // For example, 3 folders and 10 files give 3 + 10 / 4 = 5 rows here, and 10 % 4 = 2 adds one
      // more row, for 6 in all.
      int newRows = rows + ((items.size() - rows) / 4);

      LogHelper.d("returning rows " + newRows + " " + items.size() + " " + ((items.size() - rows) / 4) + " " +
                  ((items.size() - rows) % 4 > 0 ? 1 : 0));

      int fileRows = (items.size() - rows) / 4;
      int extraRow = (items.size() - rows) % 4 > 0 ? 1 : 0;
      rows = newRows + extraRow;

      LogHelper.d("returning rows " + rows + " " + items.size() + " " + fileRows + " " + extraRow);


    }
    else {
      rows = items.size();
    }

    return rows;
  }

  /**
   * Prefers the file stored by the last long click over the item at the given position.
   */
  public Object getSelectedOnLongClickItem(int position) {
    if (selectedOnLongClick != null) {
      return selectedOnLongClick;
    }
    else {
      return items.get(position);
    }
  }

  void itemcheck() {
  }

  /**** Custom alphabetical sort comparator ****/
  private class CustomComparator implements Comparator<ListItem> {
    /**
     * Orders items by title ignoring case; a null title fails the sort.
     */
    @Override
    public int compare(ListItem object1, ListItem object2) {
      return object1.h1.compareToIgnoreCase(object2.h1);
    }
  }

  /**** Custom date comparator ****/
  private class CustomComparatorDate implements Comparator<ListItem> {
    @Override
    public int compare(ListItem object1, ListItem object2) {
      // Orders files by their published value; every item sorted here must be a CloudFile.
      return ((CloudFile) object1).published.compareTo(((CloudFile) object2).published);
    }
  }

  public int getPageCount() {
    return 0;
  }


}
