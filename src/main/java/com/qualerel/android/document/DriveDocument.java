/*
 * Reads a drive listing from an XML pull parser and stores it. First it clears the stored drives
 * table. The text of each drive element's children is copied into a fresh Drive, and at that
 * drive's end tag the DriveHandler given to the constructor decides whether to keep it and write
 * it to the table. Parsing stops after the closing drives tag or at document end, and the parser
 * is handed back to the caller.
 */
package com.qualerel.android.document;

import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.DocumentReader;
import com.qualerel.android.objects.Drive;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DriveDocument implements DocumentReader {
	
	private DriveHandler drives = null;
	/**
	 * Maps child element names to the constants below so their text can be routed by a switch;
	 * text under any name missing from this map is not copied into the drive.
	 */
	private final HashMap<String, Integer> driveEl = new HashMap<String, Integer>();
	
	private static final int EL_DRIVE_ID = 1;
	private static final int EL_OWNER_ID = 2;
	private static final int EL_FOLDER_ID = 3;
	private static final int EL_SYSNAME = 4;
	private static final int EL_NAME = 5;
	private static final int EL_SYSTEM = 6;
	private static final int EL_CURRENT_SIZE = 7;
	private static final int EL_QUOTA_LIMIT = 8;
	private static final int EL_READ_LOCKED = 9;
	private static final int EL_WRITE_LOCKED = 10;
	
	public DriveDocument(DriveHandler drives) {
		super();
		this.drives = drives;
		driveEl.put("driveId", EL_DRIVE_ID);
		driveEl.put("ownerId", EL_OWNER_ID);
		driveEl.put("folderId", EL_FOLDER_ID);
		driveEl.put("sysname", EL_SYSNAME);
		driveEl.put("currentSize", EL_CURRENT_SIZE);
		driveEl.put("quotaLimit", EL_QUOTA_LIMIT);
		driveEl.put("readLocked", EL_READ_LOCKED);
		driveEl.put("writeLocked", EL_WRITE_LOCKED);
		driveEl.put("name", EL_NAME);
		driveEl.put("system", EL_SYSTEM);
	}
	
	@Override
	public XmlPullParser extractData(XmlPullParser xpp) {
		String currentEl = null;
		boolean isDone = false;
		Drive d = null;
		Hashtable<String, String> driveData = new Hashtable<String, String>();

		// Emptying the table first means that afterwards it holds only the drives accepted from
		// this listing.
		drives.removeFromDB();

		try {
			//Get first event
			int eventType = xpp.getEventType();
			while (!isDone && eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					currentEl = xpp.getName();
					// Each drive start tag begins a new Drive, which receives all child text until
					// its end tag.
					if (currentEl.equals("drive")) {
						d = new Drive();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (xpp.getName().equals("drives")) {
						// isDone ends the loop, but next() below still runs once more, so the
						// returned parser sits on the event after the closing drives tag.
						isDone = true;
					} else if(xpp.getName().equals("drive")){
						// override true lets a listed drive replace a kept one with the same
						// sysname; only drives whose system is one of the four types addDrive
						// accepts are kept and written.
						if (drives.addDrive(d, true)){
							drives.writeToDB(d);
							LogHelper.d("writing drive to db " + d.sysname);
						}
						// A home drive is always kept by the call above, and only the home drive
						// is initialized here.
						if("home".equals(d.system)){
							LogHelper.d("init drive call (driveDocument)");
							d.init();
						}
					}
				} else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
					// currentEl keeps the last start tag name; whitespace text, as after a closing
					// tag of an indented list, is skipped so that it is not routed to that element.
					if (driveEl.containsKey(currentEl)) {
						switch (driveEl.get(currentEl)) {
						case EL_DRIVE_ID:
							// Long's string constructor throws NumberFormatException on
							// non-numeric text; only the currentSize case below catches it, so in
							// this case and for ownerId, folderId and quotaLimit it leaves the
							// method.
							d.id = new Long(xpp.getText());
							break;
						case EL_OWNER_ID:
							d.ownerId = new Long(xpp.getText());
							break; 
						case EL_FOLDER_ID:
							d.folderId = new Long(xpp.getText());
							break; 
						case EL_SYSNAME:
							d.sysname = xpp.getText();
							break; 							
						case EL_NAME:
							d.name = xpp.getText();
							break; 							
						case EL_SYSTEM:
							d.system = xpp.getText();
							break; 							
						case EL_CURRENT_SIZE:
							// Malformed size text is logged and currentSize keeps the value the
							// new Drive started with.
							try {
								d.currentSize = new Long(xpp.getText());
							} catch(NumberFormatException ex){
								ex.printStackTrace();
							}
							break; 							
						case EL_QUOTA_LIMIT:
							d.quotaLimit = new Long(xpp.getText());
							break;
						case EL_READ_LOCKED:
							// Only the exact text true sets the flag; any other text, including
							// TRUE, clears it.
							d.readLocked = xpp.getText().equals("true");
							break;							
						case EL_WRITE_LOCKED:
							d.writeLocked = xpp.getText().equals("true");
							break;							
						}
					}
					driveData.put(currentEl, xpp.getText());
				}
				eventType = xpp.next();
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		// After an IOException or parse error the parser is returned at the event where it failed.
		return xpp;
	}
	
}
