/*
 * Opens the app's one SQLite cache database file and rebuilds its schema whenever the stored
 * version is below DATABASE_VERSION. Below Android Q the file sits under external storage; from Q
 * on it sits in the cache directory given by App.core. Callers use the two static getters, which
 * both go through openDatabase. If the first open fails, openDatabase creates the folder and the
 * file instead. Every upgrade drops the tables and recreates them empty through onCreate. The
 * singleton instance carries no state, since every other member is static.
 */
package com.qualerel.android.helpers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;

import com.qualerel.android.App;

import java.io.File;

public class SQLiteHelper {

	private static SQLiteHelper instance;

	private SQLiteHelper() {};
	public static SQLiteHelper getInstance(){
		if(instance == null){
			instance = new SQLiteHelper();
		}
		return instance;
	}

	// Database creation sql statement
	private static final String CREATE_FOLDERS = "CREATE TABLE folders (owner TEXT"
			+ " NOT NULL, folder_id INTEGER NOT NULL, name TEXT, parent INTEGER,"
			+ " type TEXT , server_loaded TEXT , content TEXT , icon TEXT , is_root"
			+ " BOOLEAN NOT NULL, is_empty TEXT , cached DATETIME NOT NULL, path TEXT "
			+ ", totalResults INTEGER , sort INTEGER ,encrypted INTEGER , PRIMARY KEY (owner, folder_id))";

	private static final String CREATE_DRIVES = "CREATE TABLE drives (_id INTEGER"
			+ " PRIMARY KEY, folder_id INTEGER NOT NULL, sysname TEXT NOT NULL,"
			+ " name TEXT , system TEXT , owner_id INTEGER NOT NULL, current_size INTEGER"
			+ " NOT NULL, quota_limit INTEGER NOT NULL, read_locked BOOLEAN, write_locked"
			+ " BOOLEAN, owner TEXT )";

	private static final String CREATE_FILES= "CREATE TABLE files (_id INTEGER"
			+ " PRIMARY KEY, type_id INTEGER , name TEXT NOT NULL, folder_id INTEGER NOT NULL, cached"
			+ " DATETIME NOT NULL, size INTEGER NOT NULL, type TEXT NOT NULL, href"
			+ " TEXT NOT NULL, published TEXT NOT NULL, updated TEXT , owner TEXT"
			+ " , thumb BLOB, thumbId INTEGER , namespace TEXT , root TEXT , mime TEXT"
			+ " ,artist TEXT , title TEXT )";

	private static final String CREATE_USERS = "CREATE TABLE users (_id INTEGER"
			+ " PRIMARY KEY, username TEXT NOT NULL, home INTEGER NOT NULL,"
			+ " contacts INTEGER NOT NULL)";


	/**
	 * Generic row shape, a numeric type plus three text and three integer slots, so different
	 * kinds of small records can share one table.
	 */
	private static final String CREATE_RDC 				= "CREATE TABLE random_data_cache (_id INTEGER PRIMARY KEY, owner TEXT , type INTEGER NOT NULL, str_value1 TEXT , str_value2 TEXT , str_value3 TEXT , int_value1 INTEGER , int_value2 INTEGER , int_value3 INTEGER )";
	private static final String CREATE_MEDIA			= "CREATE TABLE media_data_cache (_id INTEGER PRIMARY KEY, owner TEXT NULL, type INTEGER NOT NULL, str_value1 TEXT NULL, str_value2 TEXT NULL, str_value3 TEXT NULL, int_value1 INTEGER NULL, int_value2 INTEGER NULL, int_value3 INTEGER NULL)";

	private static final String CREATE_TYPES = 	"CREATE TABLE types( _id INTEGER PRIMARY KEY, name TEXT , mime TEXT " +
						", element TEXT , namespace TEXT , icon TEXT , description TEXT " +
						", flag TEXT , h1 TEXT , h2 TEXT , h3 TEXT , h4 TEXT " +
						", cached DATETIME NOT NULL, owner TEXT NOT NULL)";

	private static final String DATABASE_NAME = "db.sdb";
	/**
	 * Stored in the file's user_version, and any file reporting a lower number is wiped and
	 * rebuilt on open, so raising this discards all cached rows; for example a file at 28 has its
	 * six tables dropped, recreated and is stamped 29.
	 */
	private static final int DATABASE_VERSION = 29;

	public static SQLiteDatabase getWriteableDatabase(){
		return openDatabase(SQLiteDatabase.OPEN_READWRITE);
	}

	public static SQLiteDatabase getReadableDatabase(){
		return openDatabase(SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * The requested mode applies only to the first attempt; the fallback path always opens with
	 * CREATE_IF_NECESSARY.
	 */
	private static SQLiteDatabase openDatabase(int mode){
		SQLiteDatabase db = null;
		try{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory()
						+ "/Android/data/com.qualerel.android/cache/" + "/" + DATABASE_NAME, null, mode);
			}else{
				db = SQLiteDatabase.openDatabase( App.core.getCacheDir()
						+ "/" + DATABASE_NAME, null, mode);
			}
			db.setLockingEnabled(true);
			// Runs even on a read-only handle; onUpgrade then does the rebuild through a separate
			// writable open.
			if(db.getVersion() < DATABASE_VERSION){
				onUpgrade(db, db.getVersion(), DATABASE_VERSION);
			}
			return db;
		}catch(SQLiteException ex){
			// Reached when the file cannot be opened in the requested mode, for example when it
			// does not exist yet; the folder is made first so the create-mode open below has
			// somewhere to write.
			File f;

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
				f = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.qualerel.android/cache//");
			}else{
				f = new File(App.core.getCacheDir() + "");
			}

			SDCardHelper.cacheDirExistsElseCreate(f);

			LogHelper.d("SQLiteHeloer getDB", ex + "");

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory()
						+ "/Android/data/com.qualerel.android/cache/" + "/" + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}else{

				db = SQLiteDatabase.openDatabase( App.core.getCacheDir()
						+ "/" + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			}

			// Passing 0 forces the full rebuild: any of the six tables that exist are dropped, all
			// are recreated and the version is set.
			SQLiteHelper.onUpgrade(db, 0, DATABASE_VERSION);

			return db;
		}
	}


	/**
	 * Creates six tables and stamps DATABASE_VERSION. On a read-only handle it instead opens and
	 * closes a writable one, whose own open path performs the creation.
	 */
	private static void onCreate(SQLiteDatabase database) {
		if(database.isReadOnly()){
			SQLiteDatabase dbw = SQLiteHelper.getWriteableDatabase();
			dbw.close();
		}else{
			database.execSQL(CREATE_FOLDERS);
			database.execSQL(CREATE_DRIVES);
			database.execSQL(CREATE_FILES);
			database.execSQL(CREATE_USERS);

			database.execSQL(CREATE_RDC);
			database.execSQL(CREATE_TYPES);

			database.setVersion(DATABASE_VERSION);
		}
	}

	/**
	 * Ignores both version numbers, so every upgrade drops the six tables and recreates them
	 * through onCreate, losing their rows. On a read-only handle it opens a writable handle, whose
	 * openDatabase call sees the old version and upgrades the file, then closes it.
	 */
	private static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(db.isReadOnly()){
			SQLiteDatabase dbw = SQLiteHelper.getWriteableDatabase();
			dbw.close();
		}else{
			db.execSQL("DROP TABLE IF EXISTS folders;");
			db.execSQL("DROP TABLE IF EXISTS drives;");
			db.execSQL("DROP TABLE IF EXISTS files;");
			db.execSQL("DROP TABLE IF EXISTS users;");

			db.execSQL("DROP TABLE IF EXISTS random_data_cache;");
			db.execSQL("DROP TABLE IF EXISTS types;");
			onCreate(db);
		}
	}

	/**
	 * Empties only folders and files, keeping the schema, the version and the other tables' rows;
	 * the handle must be writable.
	 */
	public static void cleanDatabaseCache(SQLiteDatabase db){
		db.execSQL("DELETE FROM folders;");
		db.execSQL("DELETE FROM files;");
	}

}
