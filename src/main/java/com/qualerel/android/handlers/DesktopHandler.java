/*
 * Builds the desktop icon grid. Stored shortcut rows for the current user are read from the cache
 * table and filtered, then fixed Help, Camera, Settings and Uploads entries are added to the
 * shared items list. generateDesktopIcons does this loading on a worker thread and then posts the
 * grid adapter setup through a Handler, and handleItem acts on a tapped entry according to its
 * label. The static methods check for or delete the stored shortcut rows.
 */
package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.adapters.DesktopAdapter;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public class DesktopHandler {

	/**
	 * Bound to the Looper of the thread that creates this object, so runnables posted to it run on
	 * that thread rather than on the loader thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Filled once and then reused: getDesktopItems skips the query while the list holds entries,
	 * and the grid adapter is given this same list.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	
	private static Long getFolderIdForFolderName(final String name){
		// Returns the id the path handler produces for the folder under Documents; a null result
		// makes getDesktopItems drop the shortcut.
		Long id = App.pathHandler.generateFolderPath("Documents/" + name);
		LogHelper.d("folderId for folder " + name + " " + id);
		return id;
	}
	
	public static void removeIcons(){
		SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
		try {
			// Type 1 rows of random_data_cache hold the desktop shortcuts, scoped to the current
			// user through the owner column.
			db.execSQL("DELETE FROM random_data_cache WHERE type = 1 AND owner = ?", new Object[] { String.valueOf(App.userName) });
			db.close();
		} catch(Exception ex){
			ex.printStackTrace();
			db.close();
		}
	}
	
	public static boolean hasIcons(){
		synchronized (SQLiteHelper.class) {
			boolean hasIcons = false;
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			Cursor c = db.rawQuery("SELECT str_value1 AS name, str_value2 AS path, str_value3 AS icon FROM random_data_cache WHERE type = 1 AND owner = ? ORDER BY str_value1 ASC", new String[] { String.valueOf(App.userName) });
			c.moveToFirst();
			
			// Only the row count is used; the selected columns are never read.
			if (c.getCount() > 0){
				hasIcons = true;
			}
			c.close();
			db.close();
			
			return hasIcons;
		}		
	}
	
	ArrayList<ListItem> getDesktopItems(App app){		
		// Returns null on every path; the loaded entries are left in items instead.
		if (items.size() == 0){
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
				
				ArrayList<ListItem> tmpItems = new ArrayList<ListItem>();
				
				
				// Columns 0 to 2 are the label, folder path and icon asset name, read in that
				// order below.
				Cursor c = db.rawQuery("SELECT str_value1 AS name, str_value2 AS path, str_value3 AS icon FROM random_data_cache WHERE type = 1 AND owner = ? ORDER BY name ASC", new String[] { String.valueOf(App.userName) });
				
				c.moveToFirst();
				if (c.getCount() > 0){
					while(!c.isAfterLast()){
						ListItem item = new ListItem();
						item.h1 = c.getString(0);
						item.h2 = c.getString(1);
						item.icon = App.icons.getIcon(c.getString(2));
						LogHelper.d("desktop icons: " + c.getString(2) + " path " + item.h2 + " " + App.userName);
						Cursor c1 = db.rawQuery("SELECT path FROM folders WHERE owner = ? AND (path = ?)", new String[] { String.valueOf(App.userName), String.valueOf(item.h2) });
						LogHelper.d("desktop icons folder found: " + item.h2 + " " + c1.getCount());
						
						// Only these four labels can be kept, and each only when a folder id
						// resolves for it; for example, a stored Pictures row stays only if
						// Documents/Pictures yields an id.
						if (item.h1.equals("Pictures") || item.h1.equals("Music") || item.h1.equals("Movies") || item.h1.equals("CloudMe")){
							Long folderId = getFolderIdForFolderName(item.h1);
							if (folderId != null){
								tmpItems.add(item);
							}
						}
						
						c1.close();
						c.moveToNext();
					}
					// items is replaced only when rows were found, so an empty query keeps the
					// earlier list.
					items = tmpItems;
				}
				
				c.close();
				db.close();
				return null;
			}
		}
		return null;
	}

	/**
	 * Adds the static Help, Camera and Settings icons unless they are already present.
	 */
	void getStaticDesktopIcons(){
		boolean contains = false;
		
		// Help serves as the marker for the whole fixed group, so a second call does not append
		// another Help, Camera, Settings and Uploads.
		for (int i = 0; i < items.size(); i++){
			if (items.get(i).h1.equals("Help")){
				contains = true;
				break;
			}
		}
		
		if (!contains) {
			LogHelper.d("Directory for help download " + SDCardHelper.getExternalFilesDir() + "/Downloads/getting_started.pdf");
			
			ListItem help = new ListItem();
			help.h1 = "Help";
			help.h2 = "/sdcard/cloudme/files/getting_started.pdf";
			help.h3 = "https://www.drivesync.example/downloads/android/GettingStarted.pdf";
			help.h4 = "GettingStarted.pdf";
			help.icon = App.icons.getIcon("icons/32x32/img_icon_help.png");
			
			items.add(help);
			
			ListItem item = new ListItem();
			item.h1 = "Camera";
			item.h2 = "xios://Documents/Pictures/";
			item.icon = App.icons.getIcon("icons/32x32/img_icon_camera.png");
			
			items.add(item);
			
			ListItem settings = new ListItem();
			settings.h1 = "Settings";
			settings.icon = App.icons.getIcon("icons/32x32/img_icon_settings.png");
			
			items.add(settings);
			
			ListItem uploads = new ListItem();
			uploads.h1 = "Uploads";
			uploads.icon = App.icons.getIcon("icons/32x32/img_icon_upload_manager.png");
			items.add(uploads);

			LogHelper.d("Item count " + items.size());
		}		
	}
	
	public void generateDesktopIcons(final ListNavigation nav) {
		final ViewFlipper flipper = (ViewFlipper)nav.getViewFlipper();
		final Runnable rFlip = new Runnable(){

			public void run() {
				GridView gridView = (GridView)flipper.findViewById(R.id.desktop_icon_grid);
				LogHelper.d("external grid is " + gridView);
				DesktopAdapter adapter = new DesktopAdapter(nav.getViewFlipper().getContext(), items, nav);
				gridView.setAdapter(adapter);
			}
			
		};
		
		Thread t = new Thread() {
			public void run(){
				// Loading runs off the Handler's thread; the adapter is set only after both
				// loading steps have finished, through the posted runnable.
				getDesktopItems((App)flipper.getContext().getApplicationContext());		
				getStaticDesktopIcons();
				handler.post(rFlip);
				// Called after the grid update is posted, so the grid does not wait for this path
				// to resolve.
				App.pathHandler.resolvePath("xios://Documents/");
			}
		};
		t.start();
	}	
	
	public void handleItem(ListItem item, ListNavigation nav){
		// Compares the label's text, as DesktopAdapter does.
		if (item.h1.equals("Help")){
			// The item and file types are set for a download of the help document, whose address
			// is taken from h3.
			item.type = 4; //For type id = 11
			CloudFile file = new CloudFile();
			file.typeId = 11;
			file.name = "GettingStartedPDF";
			file.stringType = ("application/pdf");
			file.href = item.h3;
			nav.downloadFile(file);
		} else if (item.h1.equals("Camera")){
			nav.openFolder(item.h2, null);			
			// Opens the folder stored in h2 first, then calls cameraFunction with 1.
			nav.cameraFunction(1);
		} else if (item.h1.equals("Settings")){
			nav.showSettings();
		} else {
			LogHelper.d("opening " + item.h2);
			// Any other label, including the stored folder shortcuts, opens the path held in h2.
			nav.openFolder(item.h2, null);
		}
	}

}
