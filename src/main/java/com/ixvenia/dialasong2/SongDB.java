/*
 * Keeps a local SQLite store with two tables: songs, keyed by SongID, and settings, a key/value
 * table that holds a generated guid. Each instance method opens the database from the helper, runs
 * one query, insert, update or delete, and closes its cursor and the database before it returns.
 * The static overloads that take a Context build a new SongDB and call the matching instance
 * method. addSong calls songExists before inserting, and returns false for an id that is already
 * stored.
 */
package com.ixvenia.dialasong2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Class for managing the local song database
public class SongDB extends SQLiteOpenHelper
{
	/**
	 * The database is opened lazily: only getReadableDatabase or getWritableDatabase opens it, and
	 * onCreate runs on the first open.
	 */
	SongDB(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	// OnCreate is called by System when it's time to create the database
	public void onCreate(SQLiteDatabase db)
	{
		// Both tables are created together, because uuid and generateUuid query the settings table
		// whenever it is used.
		db.execSQL(DB_CREATE);
		db.execSQL(SETTING_DB_CREATE);
	}

	/**
	 * Raising DB_VERSION calls this with the old and new numbers, and as written it leaves the
	 * existing tables unchanged.
	 */
	@Override
	// This is called if you need to change the database version number
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
	
	// Add a song record
	public boolean addSong(Song song)
	{
		Log.i("SongDB::addSong", "Song ID is " + String.valueOf(song.ID()));

		// Make sure song doesn't already exist
		if(songExists(song.ID()))
		{
			Log.i("SongDB::addSong", "Song already exists. Not adding to db.");
			return false;
		}
		
		// The writable database is opened only after songExists has opened and closed its own.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newSongValue = new ContentValues();
		// LocalSongLocation is not set, so a new row has a null local file until setLocal stores a
		// name.
		newSongValue.put(ID_COL_NAME,     song.ID());
		newSongValue.put(TIME_COL_NAME,   song.startTime());
		newSongValue.put(TITLE_COL_NAME,  song.name());
		newSongValue.put(ITUNES_COL_NAME, song.purchaseURI());
		newSongValue.put(STREAM_COL_NAME, song.stream());
		newSongValue.put(PLAY_COL_NAME,   song.playCount());
		newSongValue.put(SKIP_COL_NAME,   song.skipCount());
		
		// The row id returned by insert is not checked, so true only means the existence check
		// passed.
		db.insert(DB_TABLE, null, newSongValue);

		db.close();
		
		return true;
	}
	
	// Delete a song record
	public void deleteSong(int id)
	{
		SQLiteDatabase db = getWritableDatabase();
		// An id that matches no row deletes nothing and reports nothing.
		db.delete(DB_TABLE, ID_COL_NAME + "=?", new String[] { String.valueOf(id) });
		db.close();
	}
	
	// Convenience Method
	public static Song getSong(Context c, int id)
	{
		SongDB db = new SongDB(c);
		return db.getSong(id);
	}
	
	public Song getSong(int id)
	{
		SQLiteDatabase db = getReadableDatabase();

		// The projection order fixes the cursor indices used below: time 0, title 1, link 2,
		// stream 3, local 4, play 5, skip 6.
		Cursor curs = db.query(DB_TABLE, new String[] {TIME_COL_NAME,
				                                   TITLE_COL_NAME,
				                                   ITUNES_COL_NAME, 
				                                   STREAM_COL_NAME,
				                                   LOCAL_COL_NAME,
				                                   PLAY_COL_NAME,
				                                   SKIP_COL_NAME},
				                                   ID_COL_NAME + "=?",
				                                   new String[] {String.valueOf(id)},
				                                   null, null, null);	
		// An unknown id yields null, not an empty Song.
		if(curs == null)
			return null;
		
		if(curs.moveToFirst() == false) {
			curs.close();
			db.close();
			return null;
		}
		
		Song s = new Song();
		// The id is taken from the argument, not read back from the row.
		s.setID(String.valueOf(id));
		s.setStartTime(curs.getString(0));
		s.setName(curs.getString(1));
		s.setPurchaseURI(curs.getString(2));
		s.setStream(curs.getString(3));
		// The counters are read from indices 5 and 6, past the local file at 4, which is read on
		// its own below.
		s.setPlayCount(curs.getInt(5));
		s.setSkipCount(curs.getInt(6));
		
		String offline = curs.getString(4);
		// setLocalFile is called only for a non-null value, so otherwise the Song keeps its own
		// default.
		if(offline != null)
			s.setLocalFile(offline);
		
		curs.close();
		db.close();
		
		return s;		
	}
	
	/**
	 * Returns every song, sorted by ActivateAfterUnixTime in ascending order, and returns an empty
	 * list when the table is empty.
	 */
	List<Song> getSongs()
	{
		List<Song> songList = new ArrayList<Song>();
		SQLiteDatabase db = getReadableDatabase();

		// A null projection returns the columns in DB_CREATE order (SongID 0 through SkipCount 7),
		// so the indices below depend on that order.
		Cursor curs = db.query(DB_TABLE, null, null, null, null, null, TIME_COL_NAME);
		
		if(curs == null)
			return null;
		
		if(curs.moveToFirst() == false) {
			curs.close();
			db.close();
			return songList;
		}
		
		// A do-while is safe here because moveToFirst has already found a row.
		do
		{
			Song s = new Song();
			s.setID(curs.getString(0));
			s.setStartTime(curs.getString(1));
			s.setName(curs.getString(2));
			s.setPurchaseURI(curs.getString(3));
			s.setStream(curs.getString(4));
			s.setPlayCount(curs.getInt(6));
			s.setSkipCount(curs.getInt(7));
			
			String offline = curs.getString(5);
			if(offline != null)
				s.setLocalFile(offline);

			songList.add(s);
		} while(curs.moveToNext());
		
		curs.close();
		db.close();
		
		return songList;
	}
	
	// Check if a song exists in the db
	public boolean songExists(int id)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor curs = db.query(DB_TABLE,
				new String[] {ID_COL_NAME},
				ID_COL_NAME + "=?",
				new String[] {String.valueOf(id)},
				null, null, null);
		
		// A matching row whose SongID reads back as null still counts as absent.
		if(curs.moveToFirst()) {
			String id_str = curs.getString(0);
			curs.close();
			db.close();
			if(id_str != null)
				return true;
		}
		
		curs.close();
		db.close();
		
		return false;
	}

	/**
	 * Stores the file's base name in LocalSongLocation, and returns false when no row has that id.
	 */
	public boolean setLocal(int id, String bname)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LOCAL_COL_NAME, bname);

		int numrows = db.update(DB_TABLE, values, ID_COL_NAME + "=?", new String[] {String.valueOf(id)});
		db.close();
		
		if(numrows == 0) {
			Log.e("SongDB::setLocal", "Update failed on song " + String.valueOf(id));
			return false;
		}

		return true;
	}

	/**
	 * The private instance methods and the public static ones differ only by the trailing Context
	 * parameter.
	 */
	private boolean setPlayCount(int id, int playCount)
	{
		return updateCounter(id, playCount, PLAY_COL_NAME);
	}
	
	public static boolean setPlayCount(int id, int playCount, Context context)
	{
		SongDB db = new SongDB(context);
		return db.setPlayCount(id, playCount);
	}

	private boolean setSkipCount(int id, int skipCount)
	{
		return updateCounter(id, skipCount, SKIP_COL_NAME);
	}
	
	public static boolean setSkipCount(int id, int skipCount, Context context)
	{
		SongDB db = new SongDB(context);
		return db.setSkipCount(id, skipCount);
	}
	
	/**
	 * Writes an absolute value, not an increment: setPlayCount(7, 3, ctx) sets PlayCount of song 7
	 * to 3.
	 */
	private boolean updateCounter(int id, int count, String countCol)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(countCol, count);

		int numrows = db.update(DB_TABLE, values, ID_COL_NAME + "=?", new String[] {String.valueOf(id)});
		db.close();
		
		if(numrows == 0) {
			Log.e("SongDB::updateCounter", "Update failed on song " + String.valueOf(id));
			return false;
		}
		
		return true;		
	}
	
	public String getLocal(int id)
	{
		String offline = null;
		SQLiteDatabase db = getReadableDatabase();

		Cursor curs = db.query(DB_TABLE,
				new String[] {LOCAL_COL_NAME},
				ID_COL_NAME + "=?",
				new String[] {String.valueOf(id)},
				null, null, null);		
		
		if(curs == null)
			return null;
		
		// When no row matches, null is returned, the same as a row with no local file.
		if(curs.moveToFirst()) {
			offline = curs.getString(0);			
		}
		curs.close();
		db.close();
		
		return offline;
	}
	
	// Check if the db contains any local file names.
	public boolean hasLocal()
	{
		// Scans every row and returns true at the first non-empty local name; a table with no rows
		// gives false.
		SQLiteDatabase db = getReadableDatabase();

		Cursor curs = db.query(DB_TABLE,
				new String[] {LOCAL_COL_NAME},
				null, null, null, null, null);		
		
		if(curs == null) {
			db.close();
			return false;
		}
		
		if(curs.moveToFirst() == false) {
			curs.close();
			db.close();
			return false;
		}

		if(curs.moveToFirst() == false) {
			db.close();
			return false;
		}
		
		do {
			String offline = curs.getString(0);
			// Null and empty names are both skipped, and continue in a do-while jumps to
			// moveToNext, so the scan still advances.
			if(offline == null || offline.length() <= 0)
				continue;
			
			curs.close();
			db.close();
			return true;
		} while(curs.moveToNext());

		curs.close();
		db.close();
		
		return false;
	}

	public static boolean generateUuid(Context context)
	{
		SongDB db = new SongDB(context);
		return db.generateUuid();
	}
	
	// Store a new UUID if none exists yet; always returns false
	private boolean generateUuid()
	{
		// uuid() opens and closes its own database, so the guid row is inserted only when no value
		// is found.
		if(uuid() == null) {
			String uuid = UUID.randomUUID().toString();
			
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_COL_NAME, SETTING_GUID);
			values.put(VALUE_COL_NAME, uuid);
			
			db.insert(SETTING_DB_TABLE, null, values);
			
			db.close();
		}

		return false;
	}
	
	public static String uuid(Context context)
	{
		SongDB db = new SongDB(context);
		return db.uuid();
	}
	
	/**
	 * Returns the Value of the first settings row whose Key is the guid key, or null when there is
	 * none.
	 */
	private String uuid()
	{
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor curs = db.query(SETTING_DB_TABLE, new String[] {VALUE_COL_NAME}, KEY_COL_NAME + "=?",
				new String[] {SETTING_GUID}, null, null, null);
		
		if(curs.moveToFirst()) {
			String uuid = curs.getString(0);
			curs.close();
			db.close();
			return uuid;
		}
		
		curs.close();
		db.close();
		
		return null;
	}
	
	// Misc DB variables
	private static final String DB_NAME    = "tmbg";
	private static final String DB_TABLE   = "songs";
	private static final String SETTING_DB_TABLE = "settings";
	private static final String KEY_COL_NAME = "Key";
	/**
	 * Under SQLite's affinity rules the declared type STRING gets NUMERIC affinity, not TEXT.
	 */
	private static final String KEY_COL_TYPE = "STRING";
	private static final String VALUE_COL_NAME = "Value";
	private static final String VALUE_COL_TYPE = "STRING";
	private static final int    DB_VERSION = 1;
	
	/**
	 * Settings key under which the generated UUID is stored.
	 */
	private static final String SETTING_GUID = "guid";
	
	// Song-related column names
	private static final String ID_COL_NAME         =  "SongID";
	private static final String ID_COL_TYPE         =  "INT";
	private static final String TIME_COL_NAME       =  "ActivateAfterUnixTime";
	private static final String TIME_COL_TYPE       =  "INT";
	private static final String TITLE_COL_NAME      =  "SongTitle";
	private static final String TITLE_COL_TYPE      =  "TEXT";
	private static final String ITUNES_COL_NAME     =  "ITMSLink";
	private static final String ITUNES_COL_TYPE     =  "TEXT";
	private static final String STREAM_COL_NAME     =  "RemoteSongLocation";
	private static final String STREAM_COL_TYPE     =  "TEXT";
	private static final String LOCAL_COL_NAME      =  "LocalSongLocation";
	private static final String LOCAL_COL_TYPE      =  "TEXT";
	private static final String PLAY_COL_NAME       =  "PlayCount";
	private static final String PLAY_COL_TYPE       =  "INT";
	private static final String SKIP_COL_NAME       =  "SkipCount";
	private static final String SKIP_COL_TYPE       =  "INT";
	
    /**
     * UNIQUE on SongID lets SQLite reject a second row with the same id, and so backs up addSong's
     * own check.
     */
    private static final String DB_CREATE =
    		"CREATE TABLE " +
    		DB_TABLE +
    		" (" +
    		ID_COL_NAME     +   " "  + ID_COL_TYPE     + ", " +
    		TIME_COL_NAME   +   " "  + TIME_COL_TYPE   + ", " +
    		TITLE_COL_NAME  +   " "  + TITLE_COL_TYPE  + ", " +
    		ITUNES_COL_NAME +   " "  + ITUNES_COL_TYPE + ", " +
    		STREAM_COL_NAME + " "    + STREAM_COL_TYPE + ", " +
    		LOCAL_COL_NAME  + " "    + LOCAL_COL_TYPE  + ", " +
    		PLAY_COL_NAME   + " "    + PLAY_COL_TYPE   + ", " +
    		SKIP_COL_NAME   + " "    + SKIP_COL_TYPE   + ", " +
    		"UNIQUE (" + ID_COL_NAME + ")"
    		+ ");";
    
    /**
     * The settings table has no uniqueness constraint, so only generateUuid's check keeps a single
     * guid row.
     */
    private static final String SETTING_DB_CREATE =
    		"CREATE TABLE " +
    		SETTING_DB_TABLE + 
    		" (" +
    		KEY_COL_NAME   + " " + KEY_COL_TYPE   + ", " +
    		VALUE_COL_NAME + " " + VALUE_COL_TYPE +
    		");";
}
