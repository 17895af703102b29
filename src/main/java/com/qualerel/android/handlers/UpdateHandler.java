/*
 * Tracks unread lifestream updates for favorites, webshares, files and folders, shows their counts
 * as badges, and handles webshare invites and push registration. loadUpdates starts a background
 * thread that pages through the lifestream 100 events at a time. Each page is parsed by
 * handleUpdateLoaded into concurrent maps keyed by id, and the badge TextViews in the flipper's
 * current view are refreshed on the UI thread. When paging ends, getInvites fetches invites
 * asynchronously; fetchResult passes the reply to handleInvites, which collects invites by event
 * id and opens the accept view. register sets up GCM push and a repeating hot-update registration,
 * and the removal methods drop local entries and delete the matching server events.
 */
package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gcm.GCMRegistrar;
import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.DisplayInterface;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.viewcontroller.InviteAcceptViewController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Async requests started here report back to fetchResult or fetchError on this same object.
 */
public class UpdateHandler implements BaxideCaller
{
	
	/**
	 * Read by registerPush, toggled by notificationChange and loaded from the database by
	 * setNotificationCached; defaults to true.
	 */
	public boolean allowNotifications = true;
	/**
	 * Events fetched per lifestream page; offset advances by this amount after each parsed page
	 * and is reset to 0 when paging stops.
	 */
	private final int pagesize = 100;
	private int offset = 0;
	private DisplayInterface displayInterface = null;
	/**
	 * Total event count taken from the os:totalResults text of the last page; paging continues
	 * while it exceeds offset.
	 */
	private int totalUpdates = 0;
	private ViewFlipper flipper;
	/**
	 * Ids seen with an ADD action in the current page, rebuilt for every page; a later REPLACE for
	 * the same id removes it and skips recording that event.
	 */
	private ArrayList<Long> adds;
	private ViewInterface viewInterface;
	private ListNavigation listNav;
	/**
	 * Pending invites keyed by event id, each a map of webshare attributes; kept across fetches
	 * and pruned only by removeInvite.
	 */
	private HashMap<Long,HashMap> inviteShares;
	boolean calledRegister = false;
	private ArrayList<HashMap> inviteList = null;
	/**
	 * Created once by registerHotUpdateFirst; non-null means the periodic hot-update registration
	 * is already running.
	 */
	private Timer hotUpdateTimer = null;

	/**
	 * Event id to favorite id; several events may point to one favorite, which is how per-favorite
	 * badge counts are formed.
	 */
	private ConcurrentHashMap<Long,Long> updatedFavorites = new ConcurrentHashMap<Long,Long>();
	/**
	 * Event id to webshare id, counted the same way for webshare badges.
	 */
	private ConcurrentHashMap<Long,Long> updatedWebshares = new ConcurrentHashMap<Long,Long>();
	/**
	 * Document id to its folder id, and folder id to its parent folder id; unlike the two maps
	 * above these are never replaced, so entries build up across loads.
	 */
	private final ConcurrentHashMap<Long,Long> updatedFiles = new ConcurrentHashMap<Long,Long>();
	private final ConcurrentHashMap<Long,Long> updatedFolders = new ConcurrentHashMap<Long,Long>();
	
	/**
	 * Returns false only when the first cached row of type 11 has int_value1 zero or below; a
	 * positive value, no row, or a query exception all give true. Example: a stored 0 gives false,
	 * a stored 5 gives true.
	 */
	public static boolean getNotificationCached()
	{
		SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
		Cursor cur;
		Long last = 1L;		
		try
		{
			LogHelper.d("in notify check");
			cur = db.query("random_data_cache", new String[]{"int_value1"}, "type = 11", null, null, null, null);
			LogHelper.d("in getNotificationCached checkingdb? "+cur.getCount());
			if(cur.moveToFirst())
			{
				last = cur.getLong(0);
				if(last <= 0L)
				{
					last = 0L;
				}
				else
				{
					last = 1L;
				}
			}
			else
			{
				last = 1L;
			}
			cur.close();
			db.close();		
		}
		catch(Exception e)
		{
			LogHelper.d("error looking for previous login");
			e.printStackTrace();

		}
		
		LogHelper.d("in notify check returning "+(last == 1));
		if(last == 1)
		{
			return true;
		}
		else
		{
			return false;
		}

	}
	
	/**
	 * Starts a fresh load by replacing both badge maps and rewinding offset, so counts reflect
	 * only the pages fetched now; the file and folder maps are kept.
	 */
	public void loadUpdatesNew( ViewFlipper flip)
	{
		updatedFavorites = new ConcurrentHashMap<Long,Long>();
		updatedWebshares = new ConcurrentHashMap<Long,Long>();
		offset = 0;
		loadUpdates(flip);
	}
	
	/**
	 * Stores the interfaces later used by handleUpdates, showInvteAcceptView and acceptInvite,
	 * then loads using the view interface's flipper.
	 */
	public void loadUpdates(ViewInterface viewInt, DisplayInterface displayInt, ListNavigation listNav)
	{
		this.viewInterface = viewInt;
		this.displayInterface = displayInt;
		this.listNav = listNav;
		loadUpdates(this.viewInterface.getFlipper());
		
	}
	
	/**
	 * Runs the whole paging sequence off the calling thread; the UI is touched only through
	 * View.post in handleUpdateLoaded.
	 */
	public void loadUpdates(final ViewFlipper flip)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				loadUpdatesThread(flip);
			}
		}.start();
	}
	
	/**
	 * A null flip keeps the flipper set by an earlier call. Without credentials it returns before
	 * any paging or invite fetch.
	 */
	void loadUpdatesThread( ViewFlipper flip)
	{
		if(flip != null)
		{
			this.flipper = flip;
		}
		Baxide baxide;
		try
		{
			baxide = Baxide.getInstanceWithCredentials();
			
		}
		catch(Exception e)
		{
			LogHelper.d("failed to handle notification");
			e.printStackTrace();
			return;
		}
		// The request window is count=pagesize starting at offset, so successive pages ask for
		// offsets 0, 100, 200 and so on.
		String path = "/v1/users/"+CacheService.getUserIdFromDB()+"/lifestream/?type=webshareUpdate&count="+pagesize+"&offset="+offset;
		byte[] response = null;
		try
		{
			// A BaxideException leaves response null, which ends paging below.
			response = baxide.fetch(path, null);
		}
		catch (BaxideException e)
		{
			LogHelper.d("UpdateHanlder Error fetching lifestream");
			e.printStackTrace();
		}
		LogHelper.d("lifestream response "+response);
		if(response != null)
		{
			handleUpdateLoaded(response);
		}
		LogHelper.d("Finished getting updates "+totalUpdates+" < "+offset);
		// keep paging until all results have been fetched or a page fails to load
		if(response != null && totalUpdates > offset)
		{
			// Recurses once per page on the same thread. Example: totalResults 250 gives fetches
			// at offsets 0, 100 and 200; after the third parse offset is 300, which is not below
			// 250, so paging stops.
			loadUpdatesThread(flip);
		}
		else
		{
			// Rewinds offset for the next load, then requests invites; this also runs when a page
			// failed to load.
			offset = 0;
			getInvites();
		}
	}
	
	/**
	 * Parses one lifestream page with a namespace-aware pull parser, records each event's target
	 * in the maps, then advances offset and refreshes the badges. Parse errors are printed, the
	 * ids gathered so far are kept and offset still advances.
	 */
	void handleUpdateLoaded(byte[] response)
	{
		adds = new ArrayList<Long>();

		try
		{
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new InputStreamReader(new ByteArrayInputStream(response)) );
		
			int eventType = xpp.getEventType();
			String currentTag = null;
			Long eventId = null;
			Long favoriteId = null;
			Long webshareId = null;
			String actionType = null;
			Long folderParentId = null;
			Long documentId = null;
			Long folderId = null;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// Keeps prefix and name together, so only a prefixed element such as
					// os:totalResults matches the count check below.
					currentTag = xpp.getPrefix()+":"+xpp.getName();
					if(xpp.getName().equals("event"))
					{
						// A missing or non-numeric id makes Long.parseLong throw
						// NumberFormatException, which neither catch below handles, so it ends the
						// loading thread.
						eventId = Long.parseLong(xpp.getAttributeValue(null,"id"));
					}
					if(xpp.getName().equals("webshareUpdate"))
					{

						String tmpFav = xpp.getAttributeValue(null,"favorite");
						if(tmpFav != null)
						{
							
							favoriteId = Long.parseLong(tmpFav);
						}
						
						String tmpWeb = xpp.getAttributeValue(null,"webshare");
						if(tmpWeb != null)
						{
							
							webshareId = Long.parseLong(tmpWeb);
						}
					}
					else if(xpp.getName().equals("action"))
					{
						actionType = xpp.getAttributeValue(null,"type");
					}
					else if(xpp.getName().equals("folder"))
					{
						String tmpParent = xpp.getAttributeValue(null,"parentFolder");
						if(tmpParent != null)
						{
							folderParentId = Long.parseLong(tmpParent);
						}
						
						String tmpId = xpp.getAttributeValue(null,"folder");
						if(tmpId != null)
						{
							folderId= Long.parseLong(tmpId);
						}						
						
					}
					else if(xpp.getName().equals("document"))
					{
						String tmpId = xpp.getAttributeValue(null,"document");
						if(tmpId != null)
						{
							documentId = Long.parseLong(tmpId);
						}
						
						tmpId = xpp.getAttributeValue(null,"folder");
						if(tmpId != null)
						{
							folderId = Long.parseLong(tmpId);
						}						
					}
				}
				else if(eventType == XmlPullParser.TEXT)
				{
					if(currentTag != null && currentTag.equals("os:totalResults"))
					{
						String tot = xpp.getText();
						LogHelper.d("Update totalResults "+tot);
						if(tot != null)
						{
							totalUpdates = Integer.valueOf(tot);
						}
					}

				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					// Runs on every closing tag, not only the event's own. Once an event and a
					// favorite or webshare id are known, the first closing tag records them and
					// clears the ids, so later closing tags of that event record nothing.
					// actionType is not cleared and carries to the next event until a new action
					// tag sets it.
					if(eventId != null)
					{
						if(favoriteId != null)
						{
							
							// a REPLACE cancels a pending ADD for the same favorite
							boolean added = false;
							if(actionType != null)
							{
								if(actionType.equalsIgnoreCase("REPLACE"))
								{
									// Example: ADD for favorite 7 followed by REPLACE for 7 in the
									// same page removes 7 from adds and skips the REPLACE event,
									// so the badge counts the pair once.
									for(int i = 0; eventId != null && i < adds.size();i++)
									{
										if(favoriteId.equals(adds.get(i)))
										{
											adds.remove(i);
											added = true;
											break;
										}
									}
								}
							}
							if(!added && updatedFavorites != null && eventId != null && favoriteId != null)
							{
								updatedFavorites.put(eventId,favoriteId);
							}
							LogHelper.d("updateHandler folder pulled "+folderParentId+" "+documentId+" "+folderId);
							// A folder pair is stored only when both ids have arrived, and then
							// both are cleared.
							if(folderParentId != null && updatedFolders != null && folderId != null)
							{
								updatedFolders.put(folderId,folderParentId);

								folderParentId = null;
								folderId = null;
							}
							// Uses folderId only if the folder step above left it set, so when
							// both pairs are complete the folder pair consumes it first.
							if(documentId != null && updatedFiles != null && folderId != null)
							{
								updatedFiles.put(documentId,folderId);

							
								documentId = null;
								folderId = null;
							}
							if(actionType != null && adds != null)
							{
								if(actionType.equalsIgnoreCase("ADD"))
								{
									// Added after the event itself was stored, so the ADD event
									// counts and only a later REPLACE in this page is suppressed.
									adds.add(favoriteId);
								}
							}	
							
						}
						else if(webshareId != null)
						{
							// Same ADD/REPLACE handling as favorites, but file and folder ids are
							// not collected for webshare events.
							boolean added = false;
							if(actionType != null)
							{
								if(actionType.equalsIgnoreCase("REPLACE"))
								{
									for(int i = 0; i < adds.size();i++)
									{
										if(webshareId.equals(adds.get(i)))
										{
											adds.remove(i);
											added = true;
											break;
										}
									}
								}
							}
							if(!added && updatedWebshares != null && eventId != null)
							{
								updatedWebshares.put(eventId,webshareId);
							}							
							if(actionType != null)
							{
								if(actionType.equalsIgnoreCase("ADD"))
								{
									adds.add(webshareId);
								}
							}							
						}
						favoriteId = null;
						eventId = null;
						webshareId = null;
					}

				}
				eventType = xpp.next();

			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		
		// Advanced even when parsing failed, so a broken page is skipped rather than refetched.
		offset += pagesize;
		for(int i = 0; i < updatedFavorites.size();i++)
		{
			LogHelper.d("lifestream results "+updatedFavorites.get(updatedFavorites.keySet().toArray()[i]));
		}
		LogHelper.d("lifestream retrieved "+updatedFavorites.size()+" "+updatedWebshares.size()+" "+flipper);
		// Without a flipper or a current view the maps are updated but no badge is redrawn;
		// reloadBadges can redraw later.
		if(flipper == null)
		{
			LogHelper.d("flipper is null can't update");
			return;
		}
		final ViewFlipper finflip = flipper;
		LogHelper.d("lifestream retrieved "+finflip.getCurrentView());
		if(finflip.getCurrentView() == null)
		{
			LogHelper.d("flipper is null can't update");
			return;
		}
		final TextView favcount = (TextView)finflip.getCurrentView().findViewById(R.id.fav_update_count);
		final TextView webcount = (TextView)finflip.getCurrentView().findViewById(R.id.web_update_count);;
		if(favcount == null)
		{
			return;
		}
		// Badge text is set on the UI thread; sizes are read when the Runnable runs, and 100 or
		// more shows 99+.
		favcount.post(new Runnable(){

			public void run()
			{
				if(updatedFavorites.size() == 0)
				{
					favcount.setVisibility(View.GONE);
				}
				else
				{
					favcount.setVisibility(View.VISIBLE);
					if(updatedFavorites.size() < 100)
					{
						favcount.setText(updatedFavorites.size()+"");
					}
					else
					{
						favcount.setText("99+");
					}
				}
				
			}});
		webcount.post(new Runnable(){
			public void run()
			{
				if(updatedWebshares.size() == 0)
				{
					webcount.setVisibility(View.GONE);
				}
				else
				{
					webcount.setVisibility(View.VISIBLE);
					if(updatedWebshares.size() < 100)
					{
						webcount.setText(updatedWebshares.size()+"");
					}
					else
					{
						webcount.setText("99+");
					}
				}
					
			}});		
	}
	
	/**
	 * Deletes every event pointing at this favorite from the badge map, collecting keys first and
	 * removing them afterwards, then asks the server to delete the thread named by the favorite
	 * list item's h3 value. With no item or no h3, only the local entries go.
	 */
	public void removeFavoriteEvent(Long favoriteId)
	{
		Iterator lEIterator = updatedFavorites.keySet().iterator();
		
		List removeList = new CopyOnWriteArrayList<Long>();
		while(lEIterator.hasNext())
		{
			Long key = (Long)lEIterator.next();
			Long value = updatedFavorites.get(key);
			
			if(value.equals(favoriteId))
			{
				
				removeList.add(key);
				LogHelper.d("will remove event for web id"+favoriteId);
			}
		}
		for(int i = 0; i < removeList.size(); i++)
		{
			LogHelper.d("removed event for fav id"+favoriteId);
			updatedFavorites.remove(removeList.get(i));
		}
		
		ListItem item = App.favoriteHandler.getFavoriteAsListItem(favoriteId);
		LogHelper.d("remove event gives "+item);
		if(item != null && item.h3 != null)
		{
			// Long.valueOf throws NumberFormatException if h3 is not numeric.
			removeEvent(Long.valueOf(item.h3));
		}
	}
	/**
	 * Same local cleanup for a webshare, then deletes the server thread keyed directly by the
	 * webshare id.
	 */
	public void removeWebshareEvent(Long webshareId)
	{
		Iterator lEIterator = updatedWebshares.keySet().iterator();
		
		List removeList = new CopyOnWriteArrayList<Long>();
		while(lEIterator.hasNext())
		{
			Long key = (Long)lEIterator.next();
			Long value = updatedWebshares.get(key);
			
			if(value.equals(webshareId))
			{
				
				removeList.add(key);
				LogHelper.d("will remove event for web id"+webshareId);
			}
		}
		for(int i = 0; i < removeList.size(); i++)
		{
			LogHelper.d("removed event for web id"+webshareId);
			updatedWebshares.remove(removeList.get(i));
		}
		
		removeEvent(webshareId);
	}	
	
	/**
	 * Sends an async delete for the whole webshareUpdate thread; the reply goes to fetchResult or
	 * fetchError on this object.
	 */
	void removeEvent(Long webshareId)
	{
		
		Baxide.getInstanceWithCredentials();
		String path = "/v1/users/"+CacheService.getUserIdFromDB()+"/lifestream/?type=webshareUpdate&thread="+webshareId;
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("delete","",path);

	}	
	
	
	/**
	 * Counts events whose value is this favorite id by walking every entry. Example: events 11 and
	 * 12 both mapping to favorite 7 give 2.
	 */
	int getFavoriteUpdateCount(Long favoriteId)
	{
		int ret = 0;
		Iterator lEIterator = updatedFavorites.keySet().iterator();

		while(lEIterator.hasNext())
		{
			Long key = (Long)lEIterator.next();
			Long value = updatedFavorites.get(key);
			if(value.equals(favoriteId))
			{
				ret++;
			}
		}	
		
		return ret;
	}
	
	/**
	 * Webshare counterpart of getFavoriteUpdateCount.
	 */
	int getWebshareUpdateCount(Long webshareId)
	{
		int ret = 0;
		Iterator lEIterator = updatedWebshares.keySet().iterator();

		while(lEIterator.hasNext())
		{
			Long key = (Long)lEIterator.next();
			Long value = updatedWebshares.get(key);
			if(value.equals(webshareId))
			{
				ret++;
			}
		}
		return ret;
	}
	
	
	/**
	 * True when any parsed event named this document; the stored folder value is not checked.
	 */
	public boolean documentUpdated(long documentId)
	{
		LogHelper.d("updateHandler fileUpdated "+updatedFiles.size());
		if(updatedFiles.size() > 0)
		{
			if(updatedFiles.containsKey(documentId))
			{
				return true;
			}
		}
		return false;
	}
		
	/**
	 * True when this folder appeared as a changed folder with a parent; folders named only as a
	 * document's folder are not in this map.
	 */
	public boolean folderUpdated(long folderId)
	{
		LogHelper.d("updateHandler folderUpdated size "+updatedFolders.size());
		if(updatedFolders.size() > 0)
		{
			LogHelper.d("updateHandler folderUpdated has "+folderId+" "+updatedFolders.containsKey(folderId)+updatedFolders);
			if(updatedFolders.containsKey(Long.valueOf(folderId)))
			{
				return true;
			}
		}				
		return false;
	}	

	public void clearBadges()
	{
	}
	
	/**
	 * Sets one list row's badge from the per-item event count: 0 hides it, 1 to 99 shows the
	 * number, and 100 or more shows 99+. It changes the view directly without post, so it belongs
	 * on the UI thread.
	 */
	public void addItemBadge(boolean isFav, final TextView textCount, Long id)
	{
		int count = 0;
		if(isFav)
		{
			count = getFavoriteUpdateCount(id);
		}
		else
		{
			count = getWebshareUpdateCount(id);
		}
		LogHelper.d("checking badge set to "+id+" "+count);
		if(count > 0)
		{
			textCount.setVisibility(View.VISIBLE);
			if(count < 100)
			{
				textCount.setText(""+count);
			}
			else
			{
				textCount.setText("99+");
			}
		}
		else
		{
			textCount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies the same badge rules as the refresh in handleUpdateLoaded, but synchronously; a null
	 * view is skipped.
	 */
	public void reloadBadges(TextView favcount,TextView webcount)
	{
		LogHelper.d("lifestream reload badges "+updatedFavorites.size()+" "+updatedWebshares.size());
		if(favcount == null)
		{
		}
		else if(updatedFavorites.size() == 0)
		{
			favcount.setVisibility(View.GONE);
		}
		else
		{
			favcount.setVisibility(View.VISIBLE);
			if(updatedFavorites.size() < 100)
			{
				favcount.setText(updatedFavorites.size()+"");
			}
			else
			{
				favcount.setText("99+");
			}
		}
		if(webcount != null && updatedWebshares.size() == 0)
		{
			webcount.setVisibility(View.GONE);
		}
		else if(webcount != null)
		{
			webcount.setVisibility(View.VISIBLE);
			if(updatedWebshares.size() < 100)
			{
				webcount.setText(updatedWebshares.size()+"");
			}
			else
			{
				webcount.setText("99+");
			}
		}		
	}
	
	private ServerSocket socket = null;

	// listens on port 8080 and logs every line received
	public void portListner()
	{

		Thread serverThread = new Thread() {
			 public void run() {
				   try {
					// A port already in use throws IOException here, which is logged and ends the
					// thread.
					socket = new ServerSocket(8080);
						while (true) {
						 Socket client = socket.accept();
						 BufferedReader in = new BufferedReader(
						   new InputStreamReader(client.getInputStream()));
						 String line;
						 // Reads each client to end of stream before accepting the next, so one
						 // client is served at a time.
						 while ((line = in.readLine()) != null) {
						  LogHelper.d("ServerActivity", line);
						 }
						}
		       } catch (IOException e) {
		        LogHelper.d("exception creating socket");
		       }
		      }
		    };

		    serverThread.start();	
	}
	 
	/**
	 * Needs API level 8 or above; below that nothing happens. The GCMRegistrar checks throw if the
	 * device or manifest cannot use GCM, and that is caught and logged below.
	 */
	public void register()
	{
		LogHelper.d("Registering for GCM with android "+Build.VERSION.SDK_INT+" allowed "+allowNotifications);
		
		if(Build.VERSION.SDK_INT >= 8)
		{
			try
			{
				
				GCMRegistrar.checkDevice(App.core);
				GCMRegistrar.checkManifest(App.core);
				final String regId = GCMRegistrar.getRegistrationId(App.core);
				LogHelper.d("GCM has a regId"+regId);
				// An empty id means no stored registration: a register request is sent and the
				// method returns without server registration.
				if (regId.equals(""))
				{
					GCMRegistrar.register(App.core, "YOUR_GCM_SENDER_ID");
					return;
				}
				else
				{
					LogHelper.d("Already registered");
					register(regId);
				}
			}
			catch(Exception e)
			{
				LogHelper.d("Error registering for GCM "+e.getLocalizedMessage()+" ");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Registers the device with the server for push, then starts the hot-update timer; the timer
	 * starts even when notifications are disallowed.
	 */
	public void register(String regId)
	{
		registerPush(regId);
		registerHotUpdateFirst(regId);
	}
	
	void registerPush(String regId)
	{
		// Skipped when notifications are off; the hot-update registration is not gated by this
		// flag.
		if(!allowNotifications)return;
		
		Baxide b = Baxide.getInstanceWithCredentials();
		String url = "v1/push/"+CacheService.getUserIdFromDB();
		
		final String body = "<registerPush><device id=\""+regId+"\" platform=\"ANDROID\"/></registerPush>";
		LogHelper.d("Registering for GCM updatehandler "+url+" "+body);
		
		
		String response;
		try
		{
			// The reply is only logged, and a null reply is logged as null.
			byte[] reply = b.post(url, null, body);
			response = reply == null ? null : new String(reply);
			LogHelper.d("response for registration"+response);
		}
		catch (BaxideException e)
		{
			LogHelper.d("Error registering");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only the first call starts the timer. It fires immediately and then every 300000 ms (five
	 * minutes), always with the regId from that first call.
	 */
	void registerHotUpdateFirst(final String regId)
	{
		LogHelper.d("Hot update timer being registered "+hotUpdateTimer);
		if(hotUpdateTimer != null)
		{
			return;
		}
		else
		{
			hotUpdateTimer = new Timer();
			hotUpdateTimer.scheduleAtFixedRate(new TimerTask(){

				@Override
				public void run()
				{		
					LogHelper.d("firing register hotupdate "+String.valueOf(hotUpdateTimer));
					registerHotUpdate(regId);
				}
							
				
			}, 0,300000);
		}	
	}
	
	/**
	 * Posts the same registration as registerPush with a hotUpdate flag added, regardless of
	 * allowNotifications.
	 */
	void registerHotUpdate(String regId)
	{
		Baxide b = Baxide.getInstanceWithCredentials();
		String url = "v1/push/"+CacheService.getUserIdFromDB();
		
		final String body = "<registerPush><device id=\""+regId+"\" platform=\"ANDROID\"><hotUpdate>true</hotUpdate></device></registerPush>";
		LogHelper.d("Registering for GCM hotUpdate "+url+" "+body);
		
		
		try
		{
			b.post(url, null, body);
		}
		catch (BaxideException e)
		{
			LogHelper.d("Error registering hot update");
			e.printStackTrace();
		}
		
	}

	/**
	 * Flips the flag and persists it as 1 or 0 with the current time. Nothing is sent to the
	 * server here, so registerPush sees the new flag only on its next call.
	 */
	public void notificationChange()
	{
		allowNotifications = !allowNotifications;
		long timeNow = System.currentTimeMillis();
		if(allowNotifications)
		{
			CacheService.cacheRandomData(CacheService.RDC_NOTIFICATIONS, 1L, 1L, 1L, timeNow, "type = ?", new String[]{Integer.toString(CacheService.RDC_NOTIFICATIONS)});			
		}
		else
		{
			CacheService.cacheRandomData(CacheService.RDC_NOTIFICATIONS, 0L, 0L, 0L, timeNow, "type = ?", new String[]{Integer.toString(CacheService.RDC_NOTIFICATIONS)});
		}
	}
	
	/**
	 * Loads the stored flag; with no stored value this enables notifications.
	 */
	public void setNotificationCached()
	{
		boolean cached = getNotificationCached();
		allowNotifications = cached;
	}

	/**
	 * Forwards a pushed change to the display when loadUpdates has set one. The log line itself
	 * calls App.cacheMng.removeDocument with the target id, so that removal runs on every call,
	 * and a non-numeric targetId throws from Long.valueOf before the display is notified.
	 */
	public void handleUpdates(String updateType, String targetId, String data1, String data2, String notificationType)
	{
		LogHelper.d("hot update information in updatehandler "+updateType+" "+targetId+" "+data1+" "+data2+" "+notificationType+" "+App.cacheMng.removeDocument(1, null, Long.valueOf(targetId), null, null)+" "+displayInterface);
		if(displayInterface != null)
		{
			
			displayInterface.notifyDataChange(updateType,targetId,data1,data2,notificationType);
		}	
	}
	
	/**
	 * Requests up to 10 invite events asynchronously; fetchResult routes results of type fetch to
	 * handleInvites.
	 */
	void getInvites()
	{
		LogHelper.d("UpdateHandler getInvites called");
		String path = "/v1/users/"+CacheService.getUserIdFromDB()+"/lifestream/?type=webshareInvite&count=10";
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("fetch",path,"fetch");
	}
	/**
	 * Parses invite events into inviteShares, one map per event holding the sharing user,
	 * password, webshare id and name, then opens the accept view. showItem becomes false if any
	 * event in the reply is already stored, so a reply with one old and one new invite shows
	 * nothing. A parse error still shows the view with whatever was collected.
	 */
	void handleInvites(byte[] response)
	{
		
		if(response == null) return;
		boolean showItem = false;
		if(inviteList == null)
		{
			inviteList = new ArrayList<HashMap>();
		}
		if(inviteShares == null)
		{
			inviteShares = new HashMap<Long,HashMap>();
		}
		try
		{
			showItem = true;
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(response)));

			int eventType = xpp.getEventType();
			String currentTag = null;
			Long eventId = null;
			Long webshareId = null;
			String data = null;
			String message = null;
			String name = null;
			String firstName = null;
			String lastName = null;
			String sharingUserName = null;
			String password = null;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					
					currentTag = xpp.getName();
					LogHelper.d("UpdeateHandler invite lifestream starttag "+xpp.getName());
					if (xpp.getName().equals("event"))
					{
						eventId = Long.parseLong(xpp.getAttributeValue(null,"id"));
						LogHelper.d("UpdateHandler invite lifestream attribute "+eventId);
					}
					else if(xpp.getName().equalsIgnoreCase("webshare"))
					{
						// A webshare tag without a numeric id throws NumberFormatException, which
						// escapes this method.
						webshareId = Long.parseLong(xpp.getAttributeValue(null,"id"));
						firstName = xpp.getAttributeValue(null,"sharingUserFirstName");
						lastName = xpp.getAttributeValue(null,"sharingUserLastName");
						sharingUserName = xpp.getAttributeValue(null,"sharingUsername");
						password = xpp.getAttributeValue(null,"password");
						name = xpp.getAttributeValue(null,"name");
					}
					else if(xpp.getName().equalsIgnoreCase("data"))
					{
						data = xpp.getAttributeValue(null,"data");
					}
					else if(xpp.getName().equalsIgnoreCase("message"))
					{
						currentTag="message";
					}					
				}
				else if(eventType == XmlPullParser.TEXT)
				{
					String tot = xpp.getText();
					if(currentTag.equalsIgnoreCase("message"))
					{
						message = xpp.getText();
					}
					LogHelper.d("UpdeateHandler invite totalResults " + tot);

				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					LogHelper.d("UpdeateHandler invite lifestream endtag "+xpp.getName());
					LogHelper.d("UpdeateHandler invite lifestream enddata "+String.valueOf(eventId)+" "+String.valueOf(webshareId)+" "+data+" "+message+" "+name+" "+firstName+" "+lastName+" "+sharingUserName);
					// Each invite is emitted at its webshareInvite closing tag. eventId is cleared
					// but the webshare fields are not, so a later invite with no webshare tag
					// reuses the previous invite's values.
					if(xpp.getName().equalsIgnoreCase("webshareInvite"))
					{

						HashMap map = new HashMap();
						map.put("eventId",eventId);
						map.put("sharingUserFirstName",firstName);
						map.put("sharingUserLastName",lastName);
						map.put("sharingUserName",sharingUserName);
						map.put("password", password);
						map.put("id", webshareId);
						map.put("name", name);
						LogHelper.d("UpdeateHandler invite lifestream adding "+String.valueOf(eventId)+" "+inviteShares.containsKey(eventId));
						if(!inviteShares.containsKey(eventId))
						{
							inviteShares.put(eventId, map);
						}
						else
						{
							showItem = false;
						}
						eventId = null;
					}
				}				
				eventType = xpp.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		LogHelper.d("Should show item "+showItem+" "+inviteShares.size());
		if(showItem)
		{
			showInvteAcceptView();
		}
	}
	
	/**
	 * Passes viewInterface, which only the three-argument loadUpdates sets; otherwise it is null.
	 */
	void showInvteAcceptView()
	{
		if(inviteShares.size() > 0)
		{
			InviteAcceptViewController accept = new InviteAcceptViewController();
			
			accept.showAcceptView(inviteShares, viewInterface);
		}
	}
	
	/**
	 * Expects the share id entry to be a Long, which is turned into a string for
	 * createFavoriteAsync; the invite is then removed on the server and locally.
	 */
	public void acceptInvite(HashMap selected)
	{
		LogHelper.d("updateHandler acceptInvite "+selected.get(InviteAcceptViewController.EVENT_USER_NAME)+" "+selected.get(InviteAcceptViewController.EVENT_NAME)+" "+selected.get(InviteAcceptViewController.EVENT_SHARE_ID));
		App.favoriteHandler.createFavoriteAsync((String)selected.get(InviteAcceptViewController.EVENT_USER_NAME), (String)selected.get(InviteAcceptViewController.EVENT_NAME), ((Long)selected.get(InviteAcceptViewController.EVENT_SHARE_ID)).toString(), (String)selected.get(InviteAcceptViewController.EVENT_PASSWORD), listNav);
		
		removeInvite(selected);
		
	}
	
	/**
	 * Uses the literal eventId key written by handleInvites; it sends the server delete
	 * asynchronously and drops the local entry at once, without waiting for the reply.
	 */
	public void removeInvite(HashMap selected)
	{
		removeEventByEvent((Long)selected.get("eventId"));
		inviteShares.remove(selected.get("eventId"));
	}
	
	void removeEventByEvent(Long eventId)
	{
		
		Baxide.getInstanceWithCredentials();
		String path = "/v1/users/"+CacheService.getUserIdFromDB()+"/lifestream/"+eventId;
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("delete","",path);

	}	

	/**
	 * Results of any type other than fetch (case-insensitive) are ignored.
	 */
	public void fetchResult(String type, byte[] response)
	{
		LogHelper.d("UpdateHandler fetchresult"+type);
		if(type.equalsIgnoreCase("fetch"))
		{
			handleInvites(response);
		}
	}

	/**
	 * Logs the failure and prints the stack trace; nothing is retried and no state is reset.
	 */
	public void fetchError(BaxideException e)
	{
		LogHelper.d("UpdateHandler baxide failed + e");
		e.printStackTrace();
		
	}
	
	public void fetchError(String with, BaxideException e)
	{
		LogHelper.d("UpdateHandler baxid failed + e");
		e.printStackTrace();		
	}

}
