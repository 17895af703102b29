/*
 * Shows search results as a list page on the shared flipper and adds later pages of results to the
 * same adapter. The first call builds the page, registers its list for context menus, and replaces
 * a loading placeholder if one is showing. Once the adapter exists, each later call only appends
 * files. A popup from the upload icon switches between list and grid view.
 */
package com.qualerel.android.viewcontroller;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.Core;
import com.qualerel.android.FlowController;
import com.qualerel.android.R;
import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public class SearchViewController {

    private final ViewInterface viewInterface;
    /**
     * Created by the first results and kept for the controller's lifetime; whether it exists
     * decides if a call builds a page or appends.
     */
    private FileListAdapter currAdapter;
    private final ListNavigation nav;

    public SearchViewController(ViewInterface vi, ListNavigation nav) {
        this.viewInterface = vi;
        this.nav = nav;
    }

    public void displaySeachResults(FileListHandler flh){
        if (flh != null)
            LogHelper.d("display searchResults " + flh.fileList.size());
        if(currAdapter==null){
            newSearchView(flh);
        } else {
            updateSearchResults(flh);
        }
    }

    void newSearchView(FileListHandler flh) {

        // Copies the results so the adapter holds its own list rather than the handler's.
        ArrayList<ListItem> files = new ArrayList<ListItem>();

        files.addAll(flh.fileList);

        ViewFlipper flipper = viewInterface.getFlipper();
        LayoutInflater mInflater = viewInterface.getInflater();
        LinearLayout fileListing = (LinearLayout) mInflater.inflate(R.layout.file_listing,
                flipper, false);

        fileListing.findViewById(R.id.search_text).setVisibility(View.GONE);

        ViewGroup searchToolbar = (ViewGroup) ((ViewStub)fileListing.findViewById(R.id.list_toolbar_stub)).inflate();
        viewInterface.initToolbar(searchToolbar, FlowController.SEARCH_VIEW);
        ((TextView)fileListing.findViewById(R.id.file_listing_name)).setText("Search results");

        ImageView upload = (ImageView)fileListing.findViewById(R.id.file_listing_upload);
        upload.setOnClickListener(new View.OnClickListener(){@Override
        public void onClick(View view) {
                // PopupMenu needs Honeycomb or later; on older systems the icon does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    showSearchMenu(view);
                }
            }});

        ListView fileList = (ListView) fileListing.findViewById(R.id.item_list);

        ((Core)App.core).registerForContextMenu(fileList);

        currAdapter = new FileListAdapter(App.core, files, nav);

        currAdapter.isSearch = true;

        currAdapter.setTotalResults(flh.totalResults);

        // Starts in grid mode when allThumbs accepts the items.
        if(viewInterface.allThumbs(currAdapter.getItems()))
            currAdapter.toggleGrid();

        currAdapter.loading = false;
        viewInterface.setAdapter(currAdapter);

        // Removes the current view only while no view is active and some loading marker is set,
        // which means a placeholder is showing; any marker counts, not only one for search.
        if (FlowController.getFlowController().getCurrentActiveView() == FlowController.NO_VIEW
                && FlowController.getFlowController().getLoadingViewId() != null) {
            if (flipper.getChildCount() > 0) {
                flipper.removeView(flipper.getCurrentView());
            }
        }
        // loading changed
        FlowController.getFlowController().setCurrentActiveView(FlowController.SEARCH_VIEW);
        // With search active and the marker cleared, a later loader's placeholder check no longer
        // matches this page.
        FlowController.getFlowController().setLoadingViewId(null);

        flipper.addView(fileListing);
        flipper.showNext();

        // The adapter is attached only after the page is in the flipper.
        fileList.setAdapter(currAdapter);
    }

    void updateSearchResults(FileListHandler flh) {
        // Appends the new page of files to the existing ones and redraws the list.
        currAdapter.addFiles(flh.fileList);
        currAdapter.notifyDataSetChanged();
        currAdapter.loading = false;
    }

    void showSearchMenu(View view) {
        PopupMenu popup = new PopupMenu(App.core, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_search, popup.getMenu());
        // The toggle item is titled with the mode it would switch to.
        if (currAdapter.isGrid)
            popup.getMenu().findItem(R.id.pop_menu_search_togglegridview)
                    .setTitle("View as List");
        else
            popup.getMenu().findItem(R.id.pop_menu_search_togglegridview)
                    .setTitle("View as Grid");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                popupMenuItemClick(item);
                return true;
            }
        });

        popup.show();
    }

    void popupMenuItemClick(MenuItem item) {
        // Every menu item toggles the grid; which item was clicked is not checked.
        currAdapter.toggleGrid();
        currAdapter.notifyDataSetChanged();
    }
}
