/*
 * Turns server Atom-style XML listings and cached SQLite rows into lists of CloudFile objects, and
 * sends rename requests for documents. The three extract methods pull-parse a byte array and fill
 * one CloudFile per atom:entry. Each entry's icon and type id are looked up in the types table
 * through resolveType, and two of the three can also write each file to the files table through
 * CacheService inside one transaction. loadFilesFromDBWithPath reads those cached rows back with
 * its own copy of the same type lookup. Rename calls go out through BaxideAsyncTask, and its
 * callbacks reach fetchResult or fetchError, which report to the ListNavigation kept by the latest
 * renameFile call.
 */
package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualerel.android.App;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements BaxideCaller so the asynchronous rename request can call back into fetchResult and
 * fetchError.
 */
public class FileListHandler implements BaxideCaller {
	/**
	 * Codes that atomEl maps qualified element names to; the TEXT branch of each parser switches
	 * on them, and the dc:md5 element uses the literal 18 instead of a named code.
	 */
	private final int ATOM_ENTRY = 0;
	private final int ATOM_TITLE = 1;
	private final int ATOM_PUBLISHED = 2;
	private final int ATOM_UPDATED = 3;
	private final int ATOM_LINK = 4;
	private final int DC_FOLDER = 5;
	private final int DC_DOCUMENT = 6;
	private final int DC_THUMBNAIL = 7;
	private final int DC_ROOT = 8;
	private final int DC_NAMESPACE = 9;
	private final int OS_TOTALRESULTS = 10;
	private final int DC_VIDEOURL = 11;
	private final int DC_DURATION = 12;
	private final int DC_HREF = 13;
	private final int THUMB = 14;
	private final int DC_THUMB = 15;
	private final int DC_ARTIST = 16;
	private final int DC_NAME = 17;

	/**
	 * Set from os:totalResults text by whichever extract method last saw that element; a feed
	 * without it leaves the previous value in place.
	 */
	public int totalResults;
	/**
	 * Filled only by extractFilesFromXMLStore; it stays null until that method runs.
	 */
	public ArrayList<CloudFile> fileList = null;
	/**
	 * The order of these names fixes the cursor indices read in loadFilesFromDBWithPath: 0 _id, 2
	 * folder_id, 3 name, 4 size, 7 href, 8 thumbId, 9 published, 10 namespace, 11 root, 12 mime,
	 * 13 artist, 14 title. Reordering or inserting names shifts every one of those reads.
	 */
	private static final String[] fileInfo = { "_id", "type_id",
			"folder_id", "name", "size", "type", "cached", "href",
			"thumbId", "published", "namespace", "root", "mime",
			"artist", "title" };
	/**
	 * Replaced at the start of each extract call and read throughout its loop, so one handler
	 * instance must not parse two documents at the same time.
	 */
	private XmlPullParser xpp;
	/**
	 * Captured once when the class loads, so every cacheFile call from the extract methods passes
	 * the same timestamp for the life of the process.
	 */
	private static final long cacheTime = System.currentTimeMillis();
	private final String RENAMEFILE = "renameDocument";
	/**
	 * The Z is matched as a literal character, so parsed text is read in the default time zone;
	 * shared by loadFilesFromDBWithPath and resolveType.
	 */
	private static final SimpleDateFormat dFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");

	private ListNavigation listNavigation;
	private static Baxide baxide;
	/**
	 * Maps prefix:name strings to the codes above; each extract method fills it before parsing,
	 * and entries persist on the instance between calls.
	 */
	private final HashMap<String, Integer> atomEl;
	public static final int PAGESIZE = 20;

	public FileListHandler() {
		atomEl = new HashMap<String, Integer>();
	}

	// Quotes a value as an SQL string literal; null becomes the text 'null'.
	private static String sqlQuote(Object value) {
		// String.valueOf turns numbers into text first, and sqlEscapeString wraps the result in
		// single quotes and doubles embedded ones, so it's becomes 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns one of five WHERE clauses for the types table, from most to least specific, each
	 * limited to the current user and the mime type: 0 matches namespace and element, 1 namespace
	 * with element stored as 'null', 2 element with namespace 'null', 3 element with any
	 * namespace, 4 both 'null'. Both callers pass the file's root as element and try attempts 0 to
	 * 4 in order until one finds rows. Because sqlQuote(null) gives 'null', a file with namespace
	 * null makes attempt 0 query exactly what attempt 2 queries.
	 */
	private static String getTypeSearchStatement(int attempt, String mime,
			String element, String namespace) {
		String[] queryArray = {
				"owner = "
						+ sqlQuote(App.userName)
						+ " AND mime = "
						+ sqlQuote(mime)
						+ " AND namespace="
						+ sqlQuote(namespace)
						+ " AND element=" + sqlQuote(element),
				"owner = " + sqlQuote(App.userName) + " AND mime = "
						+ sqlQuote(mime) + " AND namespace="
						+ sqlQuote(namespace) + " AND element='null'",
				"owner = " + sqlQuote(App.userName) + " AND mime = "
						+ sqlQuote(mime) + " AND namespace='null' AND element="
						+ sqlQuote(element),
				"owner = " + sqlQuote(App.userName) + " AND mime = "
						+ sqlQuote(mime) + " AND element=" + sqlQuote(element),
				"owner = " + sqlQuote(App.userName) + " AND mime = "
						+ sqlQuote(mime)
						+ " AND namespace='null' AND element='null'" };
		return queryArray[attempt];
	}

	/**
	 * Same as loadFilesFromDBWithPath, but cloudPath is never set.
	 */
	public static ArrayList<CloudFile> loadFilesFromDB(long folderId) {
		return loadFilesFromDBWithPath(folderId, null);
	}

	/**
	 * Reads the current user's cached rows for one folder, sorted by name, and rebuilds
	 * display-ready CloudFiles from them, running the five-step type lookup for each row.
	 */
	public static ArrayList<CloudFile> loadFilesFromDBWithPath(long folderId,
			String path) {
		ArrayList<CloudFile> retResult = new ArrayList<CloudFile>();
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase sql = SQLiteHelper.getReadableDatabase();
			// folderId is a long, so concatenating it inside quotes needs no escaping; the owner
			// goes through sqlQuote.
			Cursor result = sql.query("files", fileInfo,
					"owner = " + sqlQuote(App.userName) + " AND folder_id"
							+ " = '" + folderId + "'", null, null, null,
					"name");

			if (result != null) {
				result.moveToFirst();
				// The getCount check stops an empty cursor from being read, and moveToNext
				// advances the cursor together with j after each row.
				for (int j = 0; result.getCount() > 0
						&& j < result.getCount(); j++, result.moveToNext()) {
					CloudFile file = new CloudFile();

					LogHelper.d("");
					// Every file row is marked type 2, the value testFileName ignores when it
					// checks for name clashes.
					file.type = 2;
					file.h1 = file.name = result.getString(3);
					String dateString = result.getString(9);
					
					// If the published text doesn't match dFormat, the raw string is kept for h2;
					// otherwise it is reformatted with the device's locale settings.
					try{
						dateString = dFormat.parse(result.getString(9)).toLocaleString();
					}catch (ParseException e){
						e.printStackTrace();
					}
					file.h2 = dateString;
					// Turns the byte count into a short size string with a unit; see getFileSize
					// for the rounding.
					file.h4 = getFileSize(result.getLong(4));
					file.stringType = result.getString(12);
					file.artist = result.getString(13);
					file.title = result.getString(14);
					file.root = result.getString(11);
					// A stored thumbId of 0 or less leaves the CloudFile's default thumbId in
					// place.
					if (result.getLong(8) > 0) {
						file.thumbId = (int) result.getLong(8);
					}
					file.href = result.getString(7);
					file.namespace = result.getString(10);
					file.folder = result.getLong(2);
					file.id = result.getLong(0);
					file.size = result.getLong(4);
					file.published = result.getString(9);
					// Name is appended with no separator added, so path must carry its own
					// trailing separator: "docs/" plus "a.pdf" gives "docs/a.pdf".
					if (path != null) {
						file.cloudPath = path + file.name;
					}
					Cursor typeRes = null;
					// Runs the five statements in order, closing each empty cursor before the next
					// query, and stops at the first non-empty one, which is left on its first row.
					for (int i = 0; (typeRes == null || typeRes.getCount() == 0)
							&& i < 5; i++) {
						if (typeRes != null) {
							typeRes.close();
						}
						typeRes = sql.query("types",
								CloudFile.typeColumns, getTypeSearchStatement(
										i, file.stringType, file.root,
										file.namespace), null, null, null, null);
						typeRes.moveToFirst();
					}
					// Column 0 of typeColumns is read as the type id and column 2 as the icon
					// path; with no match in any attempt a generic document icon is used and
					// typeId keeps its default.
					if (typeRes.getCount() > 0) {
						file.icon = App.icons.getIcon(typeRes.getString(2));
						file.typeId = typeRes.getInt(0);
					} else {
						file.icon = App.icons
								.getIcon("icons/applications/32x32/document_plain.png");
					}
					retResult.add(file);
					typeRes.close();
				}
			}
			result.close();
			sql.close();
		}
		return retResult;
	}

	/**
	 * Deletes every cached file row of one folder for the current user, matching folder_id against
	 * the id as quoted text.
	 */
	public static void removeFilesFromFolder(Long folderId) {
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
			sql.execSQL("DELETE FROM files WHERE "
					+ "owner = " + sqlQuote(App.userName) + " AND "
					+ "folder_id = '" + folderId + "'");
			sql.close();
		}
	}

	/**
	 * Deletes one cached file row by _id, but only if it belongs to the current user.
	 */
	public static void removeFileFromCache(Long fileId) {
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
			sql.execSQL("DELETE FROM files WHERE "
					+ "owner = " + sqlQuote(App.userName) + " AND _id"
					+ " = '" + fileId + "'");
			sql.close();
		}
	}

	/**
	 * Clears all cached file rows of the current user; rows owned by other user names are kept.
	 */
	public static void removeFilesFromDB() {
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
			sql.execSQL("DELETE FROM files WHERE "
					+ "owner = " + sqlQuote(App.userName));
			sql.close();
		}
	}

	/**
	 * When the list is empty, appends a single CloudFile with dirEmpty set and the empty-directory
	 * text; a non-empty list is left unchanged.
	 */
	public static void checkEmptyFilelisting(ArrayList<ListItem> fList) {
		if (fList.size() == 0) {
			CloudFile spinner = new CloudFile();
			spinner.h1 = "Directory is empty";
			spinner.dirEmpty = true;
			fList.add(spinner);
		}
	}

	/**
	 * Divides by 1024 while the value is above 1000, choosing the unit per step, then truncates to
	 * two decimals. Example: 1500000 becomes 1464.84 (Kb), then 1.43 (Mb), giving "1.43Mb"; 1010
	 * gives "0.98Kb"; 500 gives "500.0b". After four divisions the ending stays "Tb".
	 */
	private static String getFileSize(long size) {
		double fileSize = size;
		String ending = "b";
		// KiloByte,Mb,Gigabyte,Terabyte...
		int sizeCounter = 0;
		while (fileSize > 1000) {
			switch (sizeCounter) {
			case 0:
				ending = "Kb";
				break;
			case 1:
				ending = "Mb";
				break;
			case 2:
				ending = "Gb";
				break;
			case 3:
				ending = "Tb";
			}
			fileSize = fileSize / 1024;
			sizeCounter++;
		}
		// The int cast truncates instead of rounding, so 1.4399 becomes 1.43 and 0.986 becomes
		// 0.98.
		fileSize = (int) (fileSize * 100) / (double) 100;
		return fileSize + ending;
	}

	/**
	 * Keeps the parsed list in fileList instead of returning it.
	 */
	public void extractFilesFromXMLStore(byte[] doc, boolean cache) {
		fileList = extractFilesFromXML(doc, cache);
	}

	/**
	 * Parses without a path, so cloudPath stays unset on the results.
	 */
	public ArrayList<CloudFile> extractFilesFromXML(byte[] doc, boolean cache) {
		return extractFilesFromXMLIncludePath(doc, cache, null);
	}

	/**
	 * Parses an Atom feed into one CloudFile per entry and resolves each entry's type. When cache
	 * is true, each file is also written to the files table. When path is non-null, it is prefixed
	 * to each name to form cloudPath.
	 */
	public ArrayList<CloudFile> extractFilesFromXMLIncludePath(byte[] doc,
			boolean cache, String path) {
		// Put on an existing key replaces it, so refilling on every call leaves the same mapping;
		// dc:md5 and code 18 are added and handled only in this method.
		atomEl.put("atom:entry", ATOM_ENTRY);
		atomEl.put("atom:title", ATOM_TITLE);
		atomEl.put("atom:published", ATOM_PUBLISHED);
		atomEl.put("atom:updated", ATOM_UPDATED);
		atomEl.put("atom:link", ATOM_LINK);
		atomEl.put("dc:folder", DC_FOLDER);
		atomEl.put("dc:document", DC_DOCUMENT);
		atomEl.put("dc:thumbnail", DC_THUMBNAIL);
		atomEl.put("dc:root", DC_ROOT);
		atomEl.put("dc:namespace", DC_NAMESPACE);
		atomEl.put("os:totalResults", OS_TOTALRESULTS);
		atomEl.put("dc:videourl", DC_VIDEOURL);
		atomEl.put("dc:duration", DC_DURATION);
		atomEl.put("dc:href", DC_HREF);
		atomEl.put("thumb", THUMB);
		atomEl.put("dc:thumb", DC_THUMB);
		atomEl.put("dc:artist", DC_ARTIST);
		atomEl.put("dc:name", DC_NAME);
		atomEl.put("dc:md5", 18);

		CloudFile tFile = null;
		ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		String cElement = null;

		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			// InputStreamReader without a charset argument decodes the bytes with the platform
			// default charset.
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(doc)));
			int eventType = xpp.getEventType();
			// The lock and a single transaction cover the whole parse, so all cacheFile writes for
			// this feed commit together, or are rolled back together when an exception leaves the
			// loop.
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
				sql.beginTransaction();
				try {
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							// Keys are built from the prefix written in the document, not the
							// namespace URI, so an unprefixed tag yields a key like "null:name"
							// and a differently bound prefix produces keys the map lacks.
							cElement = xpp.getPrefix() + ":" + xpp.getName();
							// Each atom:entry start begins a new CloudFile that the following
							// child elements fill until the matching end tag.
							if (cElement.equals("atom:entry")) {
								tFile = new CloudFile();
							} else if (cElement.equals("atom:link")) {
								String mimeName = xpp.getAttributeValue(null,
										"type");
								// Drops the charset parameter, so "text/plain; charset=UTF-8"
								// becomes "text/plain".
								if (mimeName.contains("charset")) {
									mimeName = mimeName
											.substring(0, mimeName
													.indexOf("; charset"));
								}
								tFile.stringType = mimeName;
								String tempSize = xpp.getAttributeValue(null,
										"length");
								tFile.size = Long.parseLong(tempSize);
								tFile.href = xpp.getAttributeValue(null, "href");
							}
						} else if (eventType == XmlPullParser.TEXT) {
							// Text is routed by the element opened most recently; cElement is then
							// set to "invalid" so whitespace between later tags isn't taken as
							// that element's value again.
							if (atomEl.containsKey(cElement)) {
								switch (atomEl.get(cElement)) {
								case ATOM_TITLE:
									tFile.name = xpp.getText();
									break;
								case ATOM_PUBLISHED:
									tFile.published = xpp.getText();
									break;
								case ATOM_UPDATED:
									tFile.updated = xpp.getText();
									break;
								case DC_ROOT:
									tFile.root = xpp.getText();
									break;
								case DC_DOCUMENT:
									// A non-numeric dc:document is only logged, and id keeps
									// whatever value it had.
									try {
										tFile.id = Long.parseLong(xpp.getText());
									} catch(Exception ex) {
										LogHelper.d("Failed parsing number: " + xpp.getText() + " as a long");
									}
									break;
								case DC_FOLDER:
									try {
										tFile.folder = Long.parseLong(xpp
												.getText());
									} catch(Exception ex) {
										LogHelper.d("Failed parsing number: " + xpp.getText() + " as a long");
									}
									break;
								case DC_DURATION:
								case DC_VIDEOURL:
								case DC_HREF: {
									// These values go into meta under their full prefixed key,
									// such as "dc:duration".
									tFile.meta.put(cElement, xpp.getText());
									break;
								}
								case DC_THUMBNAIL:
								case THUMB:
								case DC_THUMB: {
									// Numeric thumbnail text becomes thumbId; any other text, such
									// as a URL, is stored as thumbUrl instead.
									try {
										tFile.thumbId = Integer.valueOf(xpp
												.getText());
									} catch (Exception e) {
										tFile.thumbUrl = xpp.getText();
									}
									break;
								}
								case DC_NAMESPACE: {
									tFile.namespace = xpp.getText();
									break;
								}
								// Feed-level count stored on the handler. Integer.valueOf throws
								// NumberFormatException on non-numeric text; it isn't caught here,
								// so it ends the parse and the transaction rolls back.
								case OS_TOTALRESULTS: {
									totalResults = Integer.valueOf(xpp
											.getText());
									break;
								}
								case DC_ARTIST: {
									tFile.artist = xpp.getText();
									break;
								}
								case DC_NAME: {
									tFile.title = xpp.getText();
									break;
								}
								case 18: {
									tFile.MD5 = xpp.getText();
									break;
								}
								}
							}
							cElement = "invalid";
						} else if (eventType == XmlPullParser.END_TAG) {
							// The entry end is found by local name and Atom namespace URI,
							// independent of the prefix used at the start tag.
							if (xpp.getName().equals("entry")
									&& xpp.getNamespace().equals(
											"http://www.w3.org/2005/Atom")) {
								// resolveType has to run before caching because it sets typeId,
								// which cacheFile receives.
								resolveType(tFile, sql);
								// cacheFile gets the open transaction's database, a where clause
								// built from the file id, and the class-load cacheTime.
								if (cache) {
									CacheService.cacheFile(tFile.id,
											tFile.typeId, tFile.folder,
											tFile.name, tFile.size, tFile.type,
											tFile.href, tFile.published,
											cacheTime, tFile.thumbId,
											tFile.updated, tFile.namespace,
											tFile.stringType, tFile.root,
											"_id = '"
													+ tFile.id + "'", sql,
											tFile.artist, tFile.title);
								}
								LogHelper.d("filelisthandler adding to cache"
										+ tFile.name + " " + path);
								if (path != null) {
									tFile.cloudPath = path + tFile.name;
								}
								result.add(tFile);
							}
						}
						eventType = xpp.next();
					}
					// Marked successful only after END_DOCUMENT is reached; an exception skips
					// this line, so endTransaction rolls back the writes.
					sql.setTransactionSuccessful();
				} finally {
					sql.endTransaction();
				}
				sql.close();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Parses a favourites feed. An entry that contains a dc:childFolder element is skipped.
	 * Nothing is written to the cache, because cache is never read. A missing type or length
	 * attribute is tolerated, and totalResults is read even before the first entry.
	 */
	public ArrayList<CloudFile> extractFilesFromXMLFavorite(byte[] doc,
			boolean cache) {
		atomEl.put("atom:entry", ATOM_ENTRY);
		atomEl.put("atom:title", ATOM_TITLE);
		atomEl.put("atom:published", ATOM_PUBLISHED);
		atomEl.put("atom:updated", ATOM_UPDATED);
		atomEl.put("atom:link", ATOM_LINK);
		atomEl.put("dc:folder", DC_FOLDER);
		atomEl.put("dc:document", DC_DOCUMENT);
		atomEl.put("dc:thumbnail", DC_THUMBNAIL);
		atomEl.put("dc:root", DC_ROOT);
		atomEl.put("dc:namespace", DC_NAMESPACE);
		atomEl.put("os:totalResults", OS_TOTALRESULTS);
		atomEl.put("dc:videourl", DC_VIDEOURL);
		atomEl.put("dc:duration", DC_DURATION);
		atomEl.put("dc:href", DC_HREF);
		atomEl.put("thumb", THUMB);
		atomEl.put("dc:thumb", DC_THUMB);
		atomEl.put("dc:artist", DC_ARTIST);
		atomEl.put("dc:name", DC_NAME);
		LogHelper.d("atomE1 contents " + atomEl);
		CloudFile tFile = null;
		ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		String cElement = null;
		// Cleared by a dc:childFolder start tag and set back at that entry's end, so one folder
		// entry never hides the next entry.
		boolean isFile = true;
		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(doc)));
			int eventType = xpp.getEventType();
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
				sql.beginTransaction();
				try {
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							cElement = xpp.getPrefix() + ":" + xpp.getName();
							if (cElement.equals("dc:childFolder")) {
								isFile = false;
							}
							if (cElement.equals("atom:entry")) {
								tFile = new CloudFile();
							} else if (isFile && tFile != null
									&& cElement.equals("atom:link")) {
								String mimeName = xpp.getAttributeValue(null,
										"type");
								// A missing type attribute becomes an empty mime string, which
								// then matches no charset cut.
								if (mimeName == null) {
									mimeName = "";
								}

								if (mimeName.contains("charset")) {
									mimeName = mimeName
											.substring(0, mimeName
													.indexOf("; charset"));
								}
								tFile.stringType = mimeName;
								String length = xpp.getAttributeValue(null,
										"length");
								// Keeps the largest length among the entry's links; a link without
								// length leaves size as it was.
								if(length != null && tFile.size < Long.parseLong(length)) {
									tFile.size = Long.parseLong(length);
								}
								tFile.href = xpp.getAttributeValue(null, "href");
							}
							LogHelper.d("header for elements in xml " + cElement
									+ " " + atomEl.containsKey(cElement) + " "
									+ cElement.equalsIgnoreCase("os:totalResults")
									+ " " + tFile);
						} else if (eventType == XmlPullParser.TEXT) {
							// tFile is null only before the first entry, so until then the only
							// text read is os:totalResults, matched ignoring case.
							if (tFile != null) {
								if (atomEl.containsKey(cElement)) {
									switch (atomEl.get(cElement)) {
									case ATOM_TITLE:
										tFile.name = xpp.getText();
										break;
									case ATOM_PUBLISHED:
										tFile.published = xpp.getText();
										break;
									case ATOM_UPDATED:
										tFile.updated = xpp.getText();
										break;
									case DC_ROOT:
										tFile.root = xpp.getText();
										break;
									case DC_DOCUMENT:
										try {
											tFile.id = Long.parseLong(xpp
													.getText());
										} catch(Exception ex) {
											LogHelper.d("Failed parsing number: " + xpp.getText() + " as a long");
										}
										break;
									case DC_FOLDER:
										tFile.folder = Long.parseLong(xpp
												.getText());
										break;
									case DC_DURATION:
									case DC_VIDEOURL:
									case DC_HREF: {
										tFile.meta.put(cElement, xpp.getText());
										break;
									}
									case DC_THUMBNAIL:
									case THUMB:
									case DC_THUMB: {
										try {
											tFile.thumbId = Integer
													.valueOf(xpp.getText());
										} catch (Exception e) {
											tFile.thumbUrl = xpp.getText();
										}
										break;
									}
									case DC_NAMESPACE: {
										tFile.namespace = xpp.getText();
										break;
									}
									case OS_TOTALRESULTS: {
										totalResults = Integer.valueOf(xpp
												.getText());
										LogHelper
												.d("total results extracted for favorite "
														+ totalResults);
										break;
									}
									case DC_ARTIST: {
										tFile.artist = xpp.getText();
										break;
									}
									case DC_NAME: {
										tFile.title = xpp.getText();
										break;
									}
									}
								}
							} else {
								if (cElement.equalsIgnoreCase("os:totalResults")) {
									totalResults = Integer.valueOf(xpp
											.getText());
								}
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							if (xpp.getName().equals("entry")
									&& xpp.getNamespace().equals(
											"http://www.w3.org/2005/Atom")) {
								// Folder entries are dropped and the flag restored; file entries
								// get their display fields and type before being added.
								if (isFile) {
									resolveType(tFile, sql);
									result.add(tFile);
								} else {
									isFile = true;
								}
							}
						}
						eventType = xpp.next();
					}
					sql.setTransactionSuccessful();

				} finally {
					sql.endTransaction();

				}
				sql.close();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogHelper.d("total results extracted for favorite w " + totalResults);
		return result;
	}

	/**
	 * Same flow as extractFilesFromXMLIncludePath, but with no path or cloudPath, no md5 handling,
	 * and extra logging; doc must be non-null because its length is logged first.
	 */
	public ArrayList<CloudFile> extractFilesFromPlaylist(byte[] doc,
			boolean cache) {
		atomEl.put("atom:entry", ATOM_ENTRY);
		atomEl.put("atom:title", ATOM_TITLE);
		atomEl.put("atom:published", ATOM_PUBLISHED);
		atomEl.put("atom:updated", ATOM_UPDATED);
		atomEl.put("atom:link", ATOM_LINK);
		atomEl.put("dc:folder", DC_FOLDER);
		atomEl.put("dc:document", DC_DOCUMENT);
		atomEl.put("dc:thumbnail", DC_THUMBNAIL);
		atomEl.put("dc:root", DC_ROOT);
		atomEl.put("dc:namespace", DC_NAMESPACE);
		atomEl.put("os:totalResults", OS_TOTALRESULTS);
		atomEl.put("dc:videourl", DC_VIDEOURL);
		atomEl.put("dc:duration", DC_DURATION);
		atomEl.put("dc:href", DC_HREF);
		atomEl.put("thumb", THUMB);
		atomEl.put("dc:thumb", DC_THUMB);
		atomEl.put("dc:artist", DC_ARTIST);
		atomEl.put("dc:name", DC_NAME);
		LogHelper.d("Extract files from xml " + doc.length);
		CloudFile tFile = null;
		ArrayList<CloudFile> result = new ArrayList<CloudFile>();
		String cElement = null;

		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(doc)));
			int eventType = xpp.getEventType();
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
				sql.beginTransaction();
				try {
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							cElement = xpp.getPrefix() + ":" + xpp.getName();
							LogHelper.d("start tag gives " + cElement);
							if (cElement.equals("atom:entry")) {
								tFile = new CloudFile();
							} else if (cElement.equals("atom:link")) {
								String mimeName = xpp.getAttributeValue(null,
										"type");
								if (mimeName.contains("charset")) {
									mimeName = mimeName
											.substring(0, mimeName
													.indexOf("; charset"));
								}
								tFile.stringType = mimeName;
								tFile.size = Long.parseLong(xpp
										.getAttributeValue(null, "length"));
								tFile.href = xpp.getAttributeValue(null, "href");
							}
						} else if (eventType == XmlPullParser.TEXT) {
							if (atomEl.containsKey(cElement)) {
								switch (atomEl.get(cElement)) {
								case ATOM_TITLE:
									tFile.name = xpp.getText();
									break;
								case ATOM_PUBLISHED:
									LogHelper.d("crashed messing with published "
											+ xpp.getText());
									tFile.published = xpp.getText();
									break;
								case ATOM_UPDATED:
									tFile.updated = xpp.getText();
									break;
								case DC_ROOT:
									tFile.root = xpp.getText();
									break;
								case DC_DOCUMENT:
									try {
										tFile.id = Long.parseLong(xpp.getText());
									} catch(Exception ex) {
										LogHelper.d("Failed parsing number: " + xpp.getText() + " as a long");
									}
									break;
								case DC_FOLDER:
									LogHelper
											.d("crashed getting folder id "
													+ xpp.getText());
									try {
										tFile.folder = Long.parseLong(xpp
												.getText());
									} catch(Exception ex) {
										LogHelper.d("Failed parsing number: " + xpp.getText() + " as a long");
									}
									break;
								case DC_DURATION:
								case DC_VIDEOURL:
								case DC_HREF: {
									tFile.meta.put(cElement, xpp.getText());
									break;
								}
								case DC_THUMBNAIL:
								case THUMB:
								case DC_THUMB: {
									try {
										tFile.thumbId = Integer.valueOf(xpp
												.getText());
									} catch (Exception e) {
										tFile.thumbUrl = xpp.getText();
									}
									break;
								}
								case DC_NAMESPACE: {
									tFile.namespace = xpp.getText();
									break;
								}
								case OS_TOTALRESULTS: {
									totalResults = Integer.valueOf(xpp
											.getText());
									break;
								}
								case DC_ARTIST: {
									tFile.artist = xpp.getText();
									break;
								}
								case DC_NAME: {
									tFile.title = xpp.getText();
									break;
								}
								}
							}
							// Reset for the same reason as in extractFilesFromXMLIncludePath:
							// trailing whitespace must not be read as the last element's value.
							cElement = "invalid";
						} else if (eventType == XmlPullParser.END_TAG) {
							if (xpp.getName().equals("entry")
									&& xpp.getNamespace().equals(
											"http://www.w3.org/2005/Atom")) {
								resolveType(tFile, sql);
								if (cache) {
									CacheService.cacheFile(tFile.id,
											tFile.typeId, tFile.folder,
											tFile.name, tFile.size, tFile.type,
											tFile.href, tFile.published,
											cacheTime, tFile.thumbId,
											tFile.updated, tFile.namespace,
											tFile.stringType, tFile.root,
											"_id = '"
													+ tFile.id + "'", sql,
											tFile.artist, tFile.title);
								}
								result.add(tFile);
							}
						}
						eventType = xpp.next();
					}
					sql.setTransactionSuccessful();
				} finally {
					sql.endTransaction();
				}
				sql.close();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Looks up the file's type with the same five-step fallback as loadFilesFromDBWithPath, then
	 * sets type to 2, h1 from name, h2 from the formatted published date and h4 from the size. It
	 * uses the caller's database and leaves it open; in this class it is called only while the
	 * SQLiteHelper lock and a transaction are held.
	 */
	void resolveType(CloudFile file, SQLiteDatabase sql) {
		Cursor result = null;
		for (int i = 0; (result == null || result.getCount() == 0) && i < 5; i++) {
			if (result != null) {
				result.close();
			}
			result = sql.query("types",
					CloudFile.typeColumns,
					getTypeSearchStatement(i, file.stringType, file.root,
							file.namespace), null, null, null, null);
			result.moveToFirst();
		}
		file.type = 2;
		file.h1 = file.name;
		String dateString = file.published;
		try{
			dateString = dFormat.parse(file.published).toLocaleString();
		}catch (ParseException e){
			e.printStackTrace();
		}
				
		file.h2 = dateString;
		file.h4 = getFileSize(file.size);
		if (result.getCount() > 0) {
			// When App.icons is null on a match, the icon stays unset but typeId is still taken
			// from the row.
			if(App.icons != null){
				file.icon = App.icons.getIcon(result.getString(2));
			}
			file.typeId = result.getInt(0);
		} else {
			file.icon = App.icons
					.getIcon("icons/applications/32x32/document_plain.png");
		}
		result.close();
	}

	/**
	 * Returns false for the names ws, webshare and about, and for a name equal to the lower-cased
	 * name of any type 1 item. The name argument isn't lower-cased, so "Docs" doesn't match an
	 * item named "docs". Files built by loadFilesFromDBWithPath and resolveType carry type 2 and
	 * never count here.
	 */
	public boolean testFileName(String name, ArrayList<CloudFile> items) {
		if (name.equals("ws") || name.equals("webshare")
				|| name.equals("about")) {
			return false;
		}
		for (CloudFile ci : items) {
			if (ci.name.toLowerCase().equals(name) && ci.type == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends a renameDocument call whose body names the folder, the document and the HTML-encoded
	 * new name, so "a&b" is sent as "a&amp;b" and a null name as the text "null". The reply comes
	 * back through fetchResult or fetchError. listNavigation is overwritten on every call, so
	 * overlapping renames on one handler report to the latest caller.
	 */
	public void renameFile(Folder parent, long file_Id, String name,
			ListNavigation listNav) {
		long folder_Id = parent.folderId;
		listNavigation = listNav;
		LogHelper.d("rename call filelisthandler");
		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		baxideAsync
				.execute(
						"callServer",
						RENAMEFILE,
						"<folder id=\""
								+ folder_Id
								+ "\"/><document id=\""
								+ file_Id
								+ "\"/> <newName>"
								+ (name == null ? null : TextUtils.htmlEncode(name))
								+ "</newName>");
	}

	/**
	 * Same request as the Folder overload, taking the id directly; a null folderId throws
	 * NullPointerException on unboxing before anything is sent.
	 */
	public void renameFile(Long folderId, long file_Id, String name,
			ListNavigation listNav) {
		long folder_Id = folderId;
		listNavigation = listNav;
		LogHelper.d("rename call filelisthandler");
		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		baxideAsync
				.execute(
						"callServer",
						RENAMEFILE,
						"<folder id=\""
								+ folder_Id
								+ "\"/><document id=\""
								+ file_Id
								+ "\"/> <newName>"
								+ (name == null ? null : TextUtils.htmlEncode(name))
								+ "</newName>");
	}

	/**
	 * Any non-null reply counts as success and passes "true" to renameResult, while a null reply
	 * passes null; every renameResult call in this class uses 2 as the second argument.
	 */
	void renameFileResponse(byte[] renameFolderResponse) {
		LogHelper.d("rename call success filelisthandler");
		LogHelper.d("creating folder should bail" + renameFolderResponse);
		if (renameFolderResponse == null) {
			listNavigation.renameResult(null, 2);
		} else {
			listNavigation.renameResult("true", 2);
		}
	}

	/**
	 * Builds a help PDF CloudFile from a list item and writes it to the files table in its own
	 * transaction, without taking the SQLiteHelper lock. published and updated hold the time in
	 * milliseconds as text, so when loadFilesFromDBWithPath reads this row back the date parse
	 * fails and h2 shows that raw number.
	 */
	public CloudFile createFileFromExternal(ListItem item, long folderID) {
		CloudFile cFile = new CloudFile();
		// This local shadows the static cacheTime, so this row gets the current time, not the
		// class-load time.
		long cacheTime = System.currentTimeMillis();

		cFile.h1 = item.h1;
		cFile.path = "xios://help";
		cFile.h3 = item.h3;
		cFile.h4 = item.h4;
		cFile.href = item.h3;
		cFile.stringType = "application/pdf";
		cFile.size = 1L;
		cFile.name = "Help PDF";
		cFile.published = cacheTime + "";
		cFile.updated = cacheTime + "";
		cFile.folder = folderID;
		// Fixed id; the where clause passed to cacheFile is built from this same value.
		cFile.id = 99999999;
		SQLiteDatabase sql = SQLiteHelper.getWriteableDatabase();
		sql.beginTransaction();
		try {
			CacheService.cacheFile(cFile.id, cFile.typeId, cFile.folder, cFile.name,
					cFile.size, cFile.type, cFile.href, cFile.published,
					cacheTime, cFile.thumbId, cFile.updated, cFile.namespace,
					cFile.stringType, cFile.root, "_id = '"
							+ cFile.id + "'", sql, cFile.artist, cFile.title);
			sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}
		sql.close();

		return cFile;
	}

	/**
	 * Only the renameDocument identifier is handled, compared ignoring case; results for any other
	 * identifier are dropped.
	 */
	@Override
	public void fetchResult(String identifier, byte[] result) {
		if (identifier.equalsIgnoreCase(RENAMEFILE)) {
			renameFileResponse(result);
		}
	}

	/**
	 * This callback does nothing, so an error reported through it never reaches listNavigation.
	 */
	@Override
	public void fetchError(BaxideException result) {
	}

	/**
	 * Logs the error and reports a failed rename as a null result, the same signal as a null reply
	 * in renameFileResponse.
	 */
	@Override
	public void fetchError(String identifier, BaxideException result) {
		LogHelper.d("error in baxideCall " + result);
		result.printStackTrace();
		if (identifier.equalsIgnoreCase(RENAMEFILE)) {
			listNavigation.renameResult(null, 2);
		}

	}
}
