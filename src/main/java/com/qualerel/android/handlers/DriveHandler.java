/*
 * Keeps the current user's cloud drives both in memory, keyed by sysname, and in the drives table,
 * and draws them as rows on the desktop and in the folder chooser. When the cache service delivers
 * a drives listing event, notify parses it through DriveDocument, which clears the table and calls
 * addDrive and writeToDB for each drive. Each write then reloads from the table any drive not yet
 * in the map. The two row builders fall back to extractDrives when the map is empty, and
 * setDesktopDriveRow keeps its item count view so updateItemCount can change it later.
 */
package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualerel.android.App;
import com.qualerel.android.Core;
import com.qualerel.android.FlowController;
import com.qualerel.android.FolderChooser;
import com.qualerel.android.R;
import com.qualerel.android.adapters.CacheListenerAdapter;
import com.qualerel.android.document.DriveDocument;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.CacheListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CacheEvent;
import com.qualerel.android.objects.Drive;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DriveHandler extends CacheListenerAdapter {
	
	private final App app;
	public Drive libDrive;
	/**
	 * addDrive and extractDrives are the only writers shown; addDrive may replace an entry, while
	 * extractDrives only adds missing ones.
	 */
	public final Hashtable<String, Drive> drives = new Hashtable<String, Drive>();
	/**
	 * Set by setDesktopDriveRow so updateItemCount can change the count later; it stays null until
	 * then.
	 */
	private TextView itemsView;
	
	public DriveHandler(final App app) {
		this.app = app;
		
		Hashtable<Integer, CacheListener> listeners = new Hashtable<Integer, CacheListener>();
		// Registers this object for drives listing events only; the cache manager then calls
		// notify with each one.
		listeners.put(CacheService.DRIVESLISTING_EVENT, this);
		App.cacheMng.registerListener(listeners);
	}
	
	public static Cursor getDrivesFromDB(){
		try {
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
				Cursor drivesCursor;
				// Returns only the current user's drives whose system is one of the four types
				// addDrive accepts, with columns in Drive.driveColumns order.
				drivesCursor = db.query("drives", Drive.driveColumns, "owner = ?" +
							" and (system = 'blob-drive' or system = 'extra-drive' or system = 'home' or system = 'library')", new String[] { String.valueOf(App.userName) }, null, null, null);
				LogHelper.d("in getDrivesFrom DB " + drivesCursor.getColumnCount() + " " + drivesCursor.getCount());
				// The cursor is positioned on its first row before it is returned; callers close
				// it.
				drivesCursor.moveToFirst();
											
				db.close();
				return drivesCursor;
			}
		} catch (SQLiteException e){
			// A database error yields null, which the callers shown treat as no drives.
			return null;
		}
	}
	
	/**
	 * Checks if one or more drives of the current user can be found in the drives table.
	 */
	public static boolean drivesExistsInDB(){
		Cursor c = getDrivesFromDB();
		
		if (c != null){
			boolean isempty = (c.getCount() == 0);
			if (!isempty){
				c.close();
				return true;
			} else {
				c.close();
			}
		}
		return false;
	}
		
	public synchronized boolean addDrive(Drive d, boolean override){
		LogHelper.d("adding drive " + d.system + " " + "library".equals(d.system));
		// A drive is stored only when its system is home, extra-drive, blob-drive or library; a
		// sysname already in the map is replaced only with override, so a second home listing with
		// the same sysname wins only when override is true.
		if (d.system != null && (d.system.equals("home") || d.system.equals("extra-drive") || d.system.equals("blob-drive") || d.system.equals("library")) 
				&& (!drives.containsKey(d.sysname) || override)){
			drives.put(d.sysname, d);
			LogHelper.d("drives current size " + drives.size());

			return true;
		}
		
		return false;		
	}
	
	public Drive getDrive(String sysname){
		if(drives.containsKey(sysname)){			
			return drives.get(sysname);
		}
		
		return null;
	}
	
	public void removeFromDB(){
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			// Deletes every row of the table, whatever its owner.
			db.execSQL("DELETE FROM drives");
			db.close();
		}
	}
	
	public void writeToDB(Drive d){
		synchronized (SQLiteHelper.class) {
			LogHelper.d("writing drive to db. " + d.name + " s " + d.sysname + " id " + d.id);
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			// The lock flags are stored as the text true or false, which extractDrives compares
			// against when it reads them back.
			db.execSQL("INSERT OR REPLACE INTO drives (_id, folder_id, sysname, name, system, owner_id, current_size, quota_limit, read_locked, write_locked, owner)VALUES(?,?,?,?,?,?,?,?,?,?,?);",
					new Object[] { d.id, d.folderId, String.valueOf(d.sysname), String.valueOf(d.name), String.valueOf(d.system),
					d.ownerId, d.currentSize, d.quotaLimit, String.valueOf(d.readLocked), String.valueOf(d.writeLocked), String.valueOf(App.userName) });
			db.close();
		}
		// Reloads from the table any stored drive not yet in the map; drives just put there by
		// addDrive are skipped.
		extractDrives();
	}
	
	
	public void notify(CacheEvent event) {
		FlowController fc = FlowController.getFlowController();
		
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);			
			XmlPullParser parser = factory.newPullParser();
			// InputStreamReader without a charset decodes the event bytes with the platform
			// default charset.
			parser.setInput(new InputStreamReader(new ByteArrayInputStream(event.doc)));
			
			DriveDocument dd = new DriveDocument(this);			
			// The returned parser is not needed here; all results reach the map and the table
			// through this handler.
			dd.extractData(parser);
			
			// Reached whenever the parser was created, because extractData handles its own parse
			// errors.
			fc.setDrivesExtracted();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	
	public void extractDrives(){
		Cursor c = getDrivesFromDB();
				
		if (c != null){
			if(c.getCount() > 0){
				while(!c.isAfterLast()){
					// Column 2 is the sysname; drives already in the map are kept as they are
					// rather than reloaded.
					if (!drives.containsKey(c.getString(2))){
						Drive d = new Drive();												
						d.id = c.getLong(0);
						d.folderId = c.getLong(4);
						d.sysname = c.getString(2);
						d.name = c.getString(1);
						d.currentSize = c.getLong(6);
						d.quotaLimit = c.getLong(7);
						d.system = c.getString(5);
						// Drives loaded here leave ownerId and readLocked unset.
						d.writeLocked = (c.getString(9).equals("true"));
						
						drives.put(d.sysname, d);
						// As in DriveDocument, only the home drive is initialized.
						if (d.system.equals("home")) {
							d.init();
						}
					}					
					c.moveToNext();
				}				
				LogHelper.d("extracted drives are " + drives.size() + " " + drives);
				FlowController fc = FlowController.getFlowController();
				// Signalled only when the table had rows; an empty or failed query does not signal
				// here.
				fc.setDrivesExtracted();
			}
			c.close();
		}
		
	}
	
	/**
	 * Displays the cloud drives on the desktop.
	 * 
	 * @param core The Core object of the application is required.
	 */
	public void generateDesktopDrives(final Core core){
		if (drives.size() == 0){
			extractDrives();
		}
		
		((ViewStub)core.flipper.findViewById(R.id.desktop_drives_stub)).inflate();
		
		// Inflating the stub above is what puts this container into the flipper so it can be
		// found.
		LinearLayout desktopDrives = (LinearLayout)core.flipper.findViewById(R.id.desktop_drives);
		
		int idx = 0;
		for (Drive d : drives.values()){
			// The drive with sysname lib gets no row.
			if (!d.sysname.equals("lib")){
				LinearLayout rowLayout = (LinearLayout)core.inflater.inflate(R.layout.drive_row, desktopDrives, true); 
				// With a parent and attach true, inflate returns the parent, so the new row is its
				// child at idx; idx counts only non-lib rows, which lines up while the container
				// starts empty.
				LinearLayout row = (LinearLayout)rowLayout.getChildAt(idx);
				
				final String frPath = d.sysname + "://";
				attachOpenFolder(row, frPath, core);
				
				if (d.writeLocked){
					ImageView iconImg = (ImageView)row.getChildAt(0);
					// A write-locked drive shows the forbidden cloud icon in place of the row's
					// default one.
					iconImg.setImageDrawable(App.icons.getIcon("gui/icons/32x32/cloud_drive_forbidden2.png"));
				}
				
				LinearLayout column = (LinearLayout)row.getChildAt(1);
				TextView name = (TextView)column.getChildAt(0);
				TextView size = (TextView)column.getChildAt(1);
				
				if(d.name == null || d.name.length() == 0){
					name.setText("Cloud Drive");
				} else {
					name.setText(d.name);
				}
				
				// Converts bytes to whole tenths of a GiB by integer division; 1,610,612,736 bytes
				// (1.5 GiB) gives usedBig 15.
				long usedBig = (d.currentSize * 10L) / (1024L * 1024L * 1024L);
				long quotaBig = (d.quotaLimit * 10L) / (1024L * 1024L * 1024L);
				
				// Math.round(x*100) divided by 100L is long division, so the value stays the same
				// whole number of tenths.
				double used = Math.round((double)usedBig * 100) / 100L;
				double quota = Math.round((double)quotaBig * 100) / 100L;
				
				// Dividing by 10 as a double restores one decimal, so 15 prints as 1.5 GB.
				size.setText(used / 10 + " GB/" + quota / 10  + " GB");
				idx++;
			}
		}		
	}
	
	public void generateChooserDrives(final FolderChooser core) {
		if (drives.size() == 0){
			extractDrives();
		}
		
		ViewGroup ll = (ViewGroup)core.flipper.findViewById(R.id.drive_selector);
		
		int idx = 0;
		for (Drive d : drives.values()){
			if (!d.sysname.equals("lib")){			
				LinearLayout rowLayout = (LinearLayout)core.inflater.inflate(R.layout.drive_row, ll, true);
				LinearLayout row = (LinearLayout)rowLayout.getChildAt(idx);
								
				final String frPath = d.sysname + "://";
				attachOpenFolder(row, frPath, core);
					
				LinearLayout column = (LinearLayout)row.getChildAt(1);
				TextView name = (TextView)column.getChildAt(0);
				TextView size = (TextView)column.getChildAt(1);
				
				if(d.name == null || d.name.length() == 0){
					name.setText("Cloud Drive (" + d.sysname + ":)");
				} else {
					name.setText(d.name + " (" + d.sysname + ":)");
				}
				name.setTextColor(Color.BLACK);
				size.setTextColor(Color.BLACK);
				
				// Here bytes are divided by a GiB before multiplying by 10, so only whole GiB
				// survive; a 5.5 GiB quota gives 5, then 50, then quotaLim 5.
				int qlBig = Math.round(d.quotaLimit / (1024L * 1024L * 1024L) * 10L);
				
				// Free space is quota minus used, truncated to whole GiB the same way; a 10 GiB
				// quota with 2.5 GiB used shows 7 GB free.
				int freeBig = Math.round((d.quotaLimit - d.currentSize) / (1024L * 1024L * 1024L) * 10L);
				
				int csFree = freeBig / 10; 
				int quotaLim = qlBig / 10;
				
				size.setText(csFree + " GB free of " + quotaLim + " GB" );				
				idx++;
			}
		}
	}
	
	void attachOpenFolder(View view, final String path, final ListNavigation navigate){
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				// Opens the drive root, its sysname followed by ://, as captured when the listener
				// was attached.
				navigate.openFolder(path,  null);
			}
		});		
	}
	
	
	public void setDesktopDriveRow(ViewGroup items, String driveName, int itemCount){
		// Looks the drive up in App.drives rather than in this object's own map.
		Drive d = App.drives.getDrive(driveName);
		
		if (driveName.equals("xios")){
			
		}
		
		// Nothing is shown for an unknown drive name or for the lib drive, and itemsView then
		// keeps its earlier value.
		if (d != null && !d.sysname.equals("lib")){
			TextView cloudName = (TextView)items.getChildAt(0);
			TextView spaceView = (TextView)items.getChildAt(1);						
			itemsView = (TextView)items.getChildAt(2);
			
			if(d.name == null || d.name.length() == 0){
				cloudName.setText("Cloud Drive");
			} else {
				cloudName.setText(d.name);
			}
			
			long currentSize = d.currentSize * 10L / (1024L * 1024L * 1024L);
			long quotaLimit = d.quotaLimit * 10L / (1024L * 1024L * 1024L);		
			// Free space in tenths of a GiB; a 10 GiB quota with 2.5 GiB used gives 100 minus 25,
			// shown as 7.5 GB Free.
			double space = quotaLimit - currentSize;
			
			space = Math.round(space * 100) / 100L;
			currentSize = Math.round((double)currentSize * 100) / 100L;
			quotaLimit = Math.round((double)quotaLimit * 100) / 100L;
					
			spaceView.setText(", " + space / 10 + " GB Free");
			itemsView.setText(itemCount + " item(s)");
		}
	}
	
	public void updateItemCount(int cnt){
		// Does nothing until setDesktopDriveRow has filled a row.
		if(itemsView != null){
			itemsView.setText(cnt + " item(s)");
		}
	}

}
