package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qualerel.android.App;
import com.qualerel.android.generated.SettingsVariabels;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.services.CacheService;

import java.util.Vector;

public class SettingsHandler
{
	/** Takes care of getting the name of a type from the types table. */
	public static String getTypeNameFromDB(int typeId)
	{
		// All database access in this class locks on SQLiteHelper.class so the background thread
		// and callers do not interleave.
		synchronized (SQLiteHelper.class) {

			String res = "";
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			// Getting a cursor pointing to the type name.
			Cursor cur = db.query ("types", new String[] {
				"name"
			}, "owner = ? AND _id = " + typeId,
					new String[] { String.valueOf(App.userName) }, null, null, null);

			// moveToFirst runs before the null check, so a null cursor would fail here before the
			// check is reached.
			cur.moveToFirst();
			if (cur != null && cur.getCount() > 0)
				res = cur.getString(0);
			cur.close();
			// The database is closed after every call, so each caller opens its own handle.
			db.close();
			return res;
		}
	}

	/**
	 * Caches the desktop shortcuts and returns a thread, not yet started,
	 * that caches the file and folder types from the settings.
	 */
	public Thread extractDesktopData()
	{
		// One timestamp is shared by the shortcuts and the types so every row from this run
		// carries the same value.
		final long timestamp = System.currentTimeMillis();
		try {
			// The thread is only built here; it does nothing until the caller starts it, after the
			// shortcuts below are written.
			Thread t = new Thread () {
				@Override
				public void run()
				{
					synchronized (SQLiteHelper.class) {

						// Grouping all the types in a transaction.
						SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
						db.beginTransaction();
						try {
							Vector<Vector> types = SettingsVariabels .returnTypesStatements();

							// MP3 Audio is added to the types by hand.
							Vector<String> mp3 = new Vector<String>();
							mp3.add("MP3 Audio");
							mp3.add("audio/mp4");
							// Rows are positional with six fields, as read by cacheTypes below;
							// "null" is the text, not a Java null.
							mp3.add("null");
							mp3.add("null");
							mp3.add("gui/icons/32x32/sound_mp3.png");
							mp3.add("MP3 Audio");
							types.add(mp3);
							
							// A second identical row is appended.
							Vector<String> mp3_2 = new Vector<String>();
							mp3_2.add("MP3 Audio");
							mp3_2.add("audio/mp4");
							mp3_2.add("null");
							mp3_2.add("null");
							mp3_2.add("gui/icons/32x32/sound_mp3.png");
							mp3_2.add("MP3 Audio");
							types.add(mp3_2);
							
							for (int i = 0; i < types.size(); i++) {

								Vector<String> tempPair = types.get(i);
								LogHelper.d("building types "+tempPair.get(0)+" " + tempPair.get(1) + " " + tempPair.get(2) + " " + tempPair.get(3) + " " + tempPair.get(4) + " " + tempPair.get(5));
										
								CacheService.cacheTypes(
										tempPair.get(0),
										tempPair.get(1),
										tempPair.get(2),
										tempPair.get(3),
										tempPair.get(4),
										tempPair.get(5),
										null, null, null, null, null, 
										timestamp, null, null, db);
							}

							Vector<Vector> folderTypes = SettingsVariabels
									.returnFoldertypesStatements();

							for (int i = 0; i < folderTypes.size(); i++) {

								Vector<String> tempPair = folderTypes.get(i);
								CacheService.cacheRandomData(
										CacheService.RDC_FOLDER_TYPE,
										tempPair.get(0),
										tempPair.get(1),
										tempPair.get(2),
										timestamp, "str_value1 = ?",
										new String[] { tempPair.get(0) != null ? tempPair.get(0) : "null" }, db);
							}
							db.setTransactionSuccessful();
						} finally {
							// Without setTransactionSuccessful every write in the batch is rolled
							// back.
							db.endTransaction();
						}
						// Closing database since we don't need it anymore in this thread.
						db.close();
					}
					LogHelper.d("Settings","Async Done");
				}
			};

			// Shortcuts from the desktop.
			Vector<Vector> desktopTypes = SettingsVariabels.returnDesktopShortcuts();

			// Grouping all the shortcuts in a transaction.
			synchronized (SQLiteHelper.class)
			{
				SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
				db.beginTransaction();
				try
				{
					for (int i = 0; i < desktopTypes.size(); i++)
					{
						Vector<String> tempPair = desktopTypes.get(i);
						LogHelper.d("build shortcuts"+tempPair.get(0) +" "+tempPair.get(1));
						
						CacheService.cacheRandomData(
							CacheService.RDC_DESKTOP_ICONS, tempPair.get(0),
							tempPair.get(1), tempPair.get(2), timestamp, "type = ? AND str_value1 = ?",
							new String[]
							{
								String.valueOf(CacheService.RDC_DESKTOP_ICONS),
								tempPair.get(0)
							}, db);
					}
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
				// Closing database since we don't need it anymore in this thread.
				db.close();
			}
			Log.d("Settings","Done, returning");
			return t;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure while caching shortcuts yields null instead of a thread, so callers must
			// check for null.
			return null;
		}
	}
}
