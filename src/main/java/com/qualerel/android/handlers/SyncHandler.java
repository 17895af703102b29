/*
 * Turns the public folders_ map, keyed by folder path, into an alphabetically ordered list of
 * folder entries for a list view. loadSyncData starts a SyncAsyncTask when a reload is forced or
 * the map is empty; otherwise it passes the result of buildFolderList straight to the view.
 * buildFolderList picks a type and icon for each path and inserts each entry through addSorted.
 * Each build replaces activeFolders, so itemAtIndex reads from the most recent build.
 */
package com.qualerel.android.handlers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.asynctask.SyncAsyncTask;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListViewInterface;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SyncHandler
{
	public ListViewInterface lvi;

	/**
	 * Keys are folder path strings, and only the keys are used to build the list; the values are
	 * returned by computersForKey. Nothing in this class fills the map.
	 */
	public final HashMap<String, ArrayList<ListItem>> folders_ = new HashMap<String, ArrayList<ListItem>>();	
	public String lastSelectedMenuItem = null;
	private ArrayList<ListItem> activeFolders = null;
	
	public void loadSyncData(ListViewInterface lvi, boolean forceReload)
	{
		LogHelper.d("load sync device " + lvi + " " + forceReload + folders_.size());
		this.lvi = lvi;
		
		// An empty map counts as not loaded yet, so a missing cache triggers a fetch even when no
		// reload is forced.
		if(forceReload || folders_.size() == 0)
		{
			SyncAsyncTask syncAsync = new SyncAsyncTask();
			// From API 11 onward executeOnExecutor with the thread pool runs the task in parallel
			// with other AsyncTasks, instead of on the default serial queue.
			if (android.os.Build.VERSION.SDK_INT >= 11) syncAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
			else syncAsync.execute("");
		}
		else
		{
			this.lvi.loadSyncList(buildFolderList());
		}
	}	
	public ArrayList<ListItem> buildFolderList()
	{
		// Each call starts a fresh list, so indexes from an earlier build no longer apply.
		activeFolders = new ArrayList<ListItem>();
		Set<String> devices = folders_.keySet();
		Iterator<String> devices_i = devices.iterator();
		LogHelper.d("SyncAsyncTask buildFolder " + folders_);
		while(devices_i.hasNext())
		{
			ListItem li = new ListItem();
			
			String path = devices_i.next();
			// Keys containing "(null)/" are skipped and get no entry.
			if(path.contains("(null)/"))
				continue;
			
			
			String[] tmp = path.split("/");				
			li.h1 = tmp[tmp.length - 1];
			li.h2 = path;
			li.path = path;
			li.type = 0;
			Drawable drawable;
			Resources resources;
			
			resources = App.core.getResources();
			// The generic folder icon is the default, and the checks below overwrite it in order,
			// so the last match wins. For example, "Favorites:/CloudMe" first gets the CloudMe
			// icon and then the favorite icon.
			drawable = resources.getDrawable(R.drawable.folder);
			li.icon = drawable;			
			
			if(li.h1.equals("CloudMe"))
			{
				drawable = resources.getDrawable(R.drawable.folder_cloudme);
				li.icon = drawable;							
			}
			
			if(li.h1.equals("Android Camera") || li.h1.equals("iPhone Camera") || li.h1.equals("iPad Camera") || li.h1.equals("iPod Camera") || li.h1.equals("iPhone Videos") || li.h1.equals("iPad Videos") || li.h1.equals("iPod Videos"))
			{
				drawable = resources.getDrawable(R.drawable.folder_cameraroll);
				li.icon = drawable;							
			}			
			
			// Paths whose first segment is "Favorites:" are the only ones given type 1; every
			// other entry keeps type 0.
			if(tmp[0].equals("Favorites:"))
			{
				li.type = 1;								
				drawable = resources.getDrawable(R.drawable.folder_favorite);
				li.icon = drawable;												
			}
			
			if(li.path.equals("xios://Documents/Pictures/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_photos);
				li.icon = drawable;											
			}

			if(li.path.equals("xios://Documents/Calendar/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_appointments);
				li.icon = drawable;											
			}

			if(li.path.equals("xios://Documents/Bookmarks/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_bookmarks);
				li.icon = drawable;											
			}

			if(li.path.equals("xios://Documents/Contacts/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_contacts);
				li.icon = drawable;											
			}

			if(li.path.equals("xios://Documents/Desktop/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_desktop);
				li.icon = drawable;											
			}
			
			if(li.path.equals("xios://Documents/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_document);
				li.icon = drawable;											
			}

			if(li.path.equals("xios://Documents/Movies/") || li.path.equals("xios://Documents/Videos/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_movie);
				li.icon = drawable;											
			}

			if(li.path.equals("xios://Documents/Music/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_music);
				li.icon = drawable;											
			}
			
			if(li.path.equals("xios://Documents/CloudMe Encrypt/"))
			{
				drawable = resources.getDrawable(R.drawable.folder_encrypted);
				li.icon = drawable;											
			}
			
			addSorted(li);						
			LogHelper.d("SyncAsyncTask buildFolder path " + li.path);
		}
		LogHelper.d("SyncAsyncTask buildFolder result " + activeFolders.size());
		return activeFolders;
	}
	/**
	 * Inserts in place by a linear scan past every entry whose h1 is less than or equal ignoring
	 * case. Equal names therefore keep their arrival order. Example: with [Apps, Music], inserting
	 * "movies" stops at Music ("music" > "movies"), giving [Apps, movies, Music].
	 */
	void addSorted(ListItem li)
	{
		int i = 0;		
		while(i < activeFolders.size() && activeFolders.get(i).h1.compareToIgnoreCase(li.h1) <= 0)
			i++;
		// If the scan reached the end, the item sorts after everything present and is appended.
		if(i < activeFolders.size())
			activeFolders.add(i, li);
		else
			activeFolders.add(li);
	}
	public ArrayList<ListItem> computersForKey(String key)
	{
		// Returns null when the key is absent.
		return folders_.get(key);
	}
	public ListItem itemAtIndex(int index)
	{
		// activeFolders is null until buildFolderList has run, so calling this before the first
		// build throws.
		return activeFolders.get(index);
	}
}
