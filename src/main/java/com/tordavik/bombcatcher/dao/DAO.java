/*
 * Persists the game's levels, logged stack traces and a single configuration row in a local SQLite
 * database through Android's SQLiteOpenHelper. The helper creates the three tables on first open
 * and runs onUpgrade when DATABASE_VERSION rises. Each public data method opens its own readable
 * or writable database and closes it in a finally block. Writes are wrapped in a transaction that
 * is marked successful only when the write reports success. Private overloads that take an already
 * open database let getGameConfig load the last level and the score total on the same connection.
 * Errors raised while the database is open are logged and returned as false, null or an empty
 * list.
 */
package com.tordavik.bombcatcher.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.Score;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DAO extends SQLiteOpenHelper {

	private static String DATABASE_NAME = "bombsweeper";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored on the
	 * device. onCreate runs only when the database does not exist yet, so a column added to a
	 * CREATE statement below reaches existing installs only through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 56;

	private static final String LEVEL_TABLE_NAME = "level";
	private static final String LEVEL_ID = "id";
	private static final String LEVEL_POSITION = "position";
	private static final String LEVEL_NAME = "name";
	private static final String LEVEL_CONTENT = "content";
	private static final String LEVEL_WIDTH = "width";
	private static final String LEVEL_HEIGHT = "height";
	/**
	 * Holds the value of level.mustBeSent(); getLevelToSend selects every row where this is above
	 * zero.
	 */
	private static final String LEVEL_SENT = "sent";
	/**
	 * Holds level.getLevelType(), not a boolean. getLevelInfoList, getLastLevelUpdate and
	 * getTotalTime filter on its numeric value.
	 */
	private static final String LEVEL_PROTECTED = "protected";
	private static final String LEVEL_NOTE = "note";
	private static final String LEVEL_UID = "uid";
	private static final String LEVEL_DIFFICULTY = "difficulty";
	private static final String LEVEL_PLAYED = "played";
	private static final String LEVEL_BEST_TIME = "bestTime";
	/**
	 * Dates in this table are stored as millisecond timestamps, with 0 written for a missing date.
	 * Readers rebuild a Date only when the stored value is above 0.
	 */
	private static final String LEVEL_CREATION_DATE = "creationDate";
	private static final String LEVEL_BEST_PUBLIC_TIME = "bestPublicTime";
	private static final String LEVEL_PUBLIC_NOTE = "publicNote";
	private static final String LEVEL_CREATOR = "creator";
	private static final String LEVEL_SCENARIO = "scenario";
	private static final String LEVEL_LAST_CHANGE_DATE = "lastChangeDate";
	
	private static final String LEVEL_BEST_NB_MVT = "bestNbMvt";
	private static final String LEVEL_MIN_NB_MVT = "minNbMvt";
	private static final String LEVEL_BEST_PUBLIC_TIME_OWNER = "bestPublicTimeOwner";


	/**
	 * The column order here does not matter to the readers, because every query names its own
	 * projection. The AUTOINCREMENT id is the rowid that addLevel copies back into the Level.
	 */
	private static final String LEVEL_TABLE_CREATE = "CREATE TABLE " + LEVEL_TABLE_NAME + " ("
			+ LEVEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ LEVEL_POSITION + " int, "
			+ LEVEL_WIDTH + " int, "
			+ LEVEL_HEIGHT + " int, "
			+ LEVEL_NAME + " VARCHAR(64), "
			+ LEVEL_CONTENT + " CLOB,"
			+ LEVEL_SENT + " int,"
			+ LEVEL_PROTECTED + " int,"
			+ LEVEL_NOTE + " int,"
			+ LEVEL_UID + " VARCHAR(64),"
			+ LEVEL_DIFFICULTY + " int,"
			+ LEVEL_PLAYED + " int,"
			+ LEVEL_BEST_TIME + " int,"
			+ LEVEL_CREATION_DATE + " int,"
			+ LEVEL_BEST_PUBLIC_TIME + " int,"
			+ LEVEL_PUBLIC_NOTE + " int,"
			+ LEVEL_CREATOR + " VARCHAR(64),"
			+ LEVEL_SCENARIO + " int,"
			+ LEVEL_LAST_CHANGE_DATE + " int,"
			+ LEVEL_BEST_PUBLIC_TIME_OWNER + " VARCHAR(64),"
			+ LEVEL_BEST_NB_MVT + " int,"
			+ LEVEL_MIN_NB_MVT + " int"
			+ ");";

	private static final String EXCEPTION_TABLE_NAME = "exception_manager";
	/**
	 * The trace column is literally called name, and INSERT_EXCEPTION spells that name directly,
	 * so renaming it means changing both strings.
	 */
	private static final String EXCEPTION_CONTENT = "name";

	private static final String EXCEPTION_TABLE_CREATE = "CREATE TABLE " + EXCEPTION_TABLE_NAME + " ("
			+ EXCEPTION_CONTENT + " BLOB "
			+ ");";

	private static final String GAME_CONFIG_TABLE_NAME = "game_config";
	private static final String GAME_CONFIG_LAST_LEVEL = "last_level";
	private static final String GAME_CONFIG_PLAYER_NAME = "player_name";
	private static final String GAME_CONFIG_LAST_CONNECTION = "last_connection";
	private static final String GAME_CONFIG_DEFAULT_LEVEL_WIDTH = "default_level_width";
	private static final String GAME_CONFIG_DEFAULT_LEVEL_HEIGHT = "default_level_height";
	private static final String GAME_CONFIG_DEFAULT_LEVEL_NAME = "default_level_name";
	private static final String GAME_CONFIG_CURRENT_LEVEL_VERSION = "current_level_version";
	private static final String GAME_CONFIG_LAST_DATE_CUSTOM_LEVEL_PLAYED = "last_date_custom_level_played";
	private static final String GAME_CONFIG_NB_CUSTOM_LEVEL_PLAYED = "nb_custom_level_played";
	private static final String GAME_CONFIG_TUTORIAL_DONE = "tutorial_done";



	/**
	 * This table has no key column. updateGameConfig keeps it to one row by updating every row and
	 * inserting only when there is none to update.
	 */
	private static final String GAME_CONFIG_TABLE_CREATE = "CREATE TABLE " + GAME_CONFIG_TABLE_NAME + " ("
			+ GAME_CONFIG_LAST_LEVEL + " VARCHAR(64),"
			+ GAME_CONFIG_PLAYER_NAME + " VARCHAR(64),"
			+ GAME_CONFIG_LAST_CONNECTION + " int,"
			+ GAME_CONFIG_DEFAULT_LEVEL_WIDTH + " int,"
			+ GAME_CONFIG_DEFAULT_LEVEL_HEIGHT + " int,"
			+ GAME_CONFIG_DEFAULT_LEVEL_NAME + " VARCHAR(64),"
			+ GAME_CONFIG_CURRENT_LEVEL_VERSION + " int,"
			+ GAME_CONFIG_LAST_DATE_CUSTOM_LEVEL_PLAYED + " int,"
			+ GAME_CONFIG_NB_CUSTOM_LEVEL_PLAYED + " int,"
			+ GAME_CONFIG_TUTORIAL_DONE + " int"


			+ ");";


	/**
	 * There is no WHERE clause, so every stored trace is removed.
	 */
	private static final String DELETE_ALL_EXCEPTION = "DELETE from " + EXCEPTION_TABLE_NAME;

	private static final String INSERT_EXCEPTION = "INSERT into " + EXCEPTION_TABLE_NAME + " (name) VALUES (?)";


	private static final String LOG_TAG = "DAO";

	public DAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(LOG_TAG, "onCreate");
		// This runs once, when the database file is first created. game_config starts empty and
		// gets its row only from updateGameConfig.
		db.execSQL(LEVEL_TABLE_CREATE);
		db.execSQL(EXCEPTION_TABLE_CREATE);
		db.execSQL(GAME_CONFIG_TABLE_CREATE);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.d(LOG_TAG, "onUpgrade");
		
		// For example, an install stored at version 55 takes this branch, while one already at 56
		// skips it. Only data changes here, and the table definitions are left as they were.
		if(oldVersion < 56) {
			Log.d(LOG_TAG, "onUpgrade oldVersion==" + oldVersion);
			// points the last played level back to a fixed level
			db.execSQL("update game_config set last_level='de59c4f6-845e-450c-a0df-492697e69fa7';");
		}
	}

	/**
	 * Each call builds a new helper. The synchronized methods lock on their own instance, so calls
	 * made through two different instances are not serialized against each other.
	 */
	public static DAO getDAO(Context ctx) {

		return new DAO(ctx);

	}
	
	

	/**
	 * Stores one stack trace as a row and returns true only after the transaction has been marked
	 * successful.
	 */
	public synchronized boolean addException(String stackTrace) {
		SQLiteDatabase db = null;
		SQLiteStatement insertStmt = null;

		Log.d(LOG_TAG, "addException()");

		try {

			Log.d(LOG_TAG, "addException() getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "addException(): getWritableDatabase=null");
				return false;
			}
			db.beginTransaction();

			insertStmt = db.compileStatement(INSERT_EXCEPTION);
			insertStmt.bindString(1, stackTrace);
			long result = insertStmt.executeInsert();
			// executeInsert returns -1 on failure. Returning before setTransactionSuccessful means
			// the endTransaction in finally rolls the insert back.
			if (result == -1) {
				return false;
			}
			Log.d(LOG_TAG, "addException() end");
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "addException(): error=" + e);
		} finally {
			// The compiled statement is released before the transaction is ended and the database
			// is closed.
			if (insertStmt != null) {
				insertStmt.close();
			}
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;

	}

	/**
	 * Returns at most nbException traces, with no ORDER BY applied. The list is empty when the
	 * database cannot be opened or the read fails.
	 */
	public synchronized List<String> getExceptionList(int nbException) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<String> stackList = new ArrayList<String>();

		try {

			db = this.getReadableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "getExceptionList(): getReadableDatabase=null");
				return stackList;
			}

			String where = "";
			// The limit string is offset then count: nbException 20 gives "0, 20", the first 20
			// rows.
			cursor = db.query(EXCEPTION_TABLE_NAME, new String[0], where, null, null, null, null, "" + 0 + ", " + nbException);

			Log.d(LOG_TAG, "getExceptionList(): cursor lenght=" + cursor.getCount());

			if (cursor.moveToFirst()) {
				do {
					// i is reset for each row, so every row reads its trace from column 0.
					int i = 0;
					String stack = cursor.getString(i++);
					stackList.add(stack);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Log.d(LOG_TAG, "getExceptionList(): error=" + e);
			// A list filled partway before the error is discarded, so callers get an empty list on
			// failure, just as when no traces are stored.
			stackList = new ArrayList<String>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
		return stackList;

	}

	public synchronized boolean deleteExceptions() {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;

		try {

			Log.d(LOG_TAG, "deleteExceptions(): getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {

				return false;
			}
			db.beginTransaction();

			stmt = db.compileStatement(DELETE_ALL_EXCEPTION);
			// execute returns no row count, so this reports true even when the table was already
			// empty. Only an exception gives false.
			stmt.execute();

			db.setTransactionSuccessful();
			Log.d(LOG_TAG, "deleteExceptions() end");
			
			
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "deleteExceptions: error=" + e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;


	}

	/**
	 * Assigns a random UUID when the level has no uid and the current time when it has no creation
	 * date. Both are set on the caller's object before the insert, so they stay there even if the
	 * insert fails. Every column is written, including the board encoded by codeContent().
	 */
	private synchronized boolean addLevel(Level level, SQLiteDatabase db) {

		Log.d(LOG_TAG, "addLevel()");

		if (level.getUid() == null) {
			level.setUid(UUID.randomUUID().toString());
		}
		
		if (level.getCreationDate() == null) {
			level.setCreationDate(new Date());
		}
		

		ContentValues values = new ContentValues();
		values.put(LEVEL_POSITION, level.getPosition());
		values.put(LEVEL_WIDTH, level.getWidth());
		values.put(LEVEL_HEIGHT, level.getHeight());
		values.put(LEVEL_NAME, level.getLevelName());
		values.put(LEVEL_CONTENT, level.codeContent());
		values.put(LEVEL_SENT, level.mustBeSent());
		values.put(LEVEL_PROTECTED, level.getLevelType());
		values.put(LEVEL_NOTE, level.getNote());
		values.put(LEVEL_UID, level.getUid());
		values.put(LEVEL_DIFFICULTY, level.getDifficulty());
		values.put(LEVEL_PLAYED, level.getPlayed());
		values.put(LEVEL_BEST_TIME, level.getBestTime());
		values.put(LEVEL_CREATION_DATE, level.getCreationDate() == null ? 0 : level.getCreationDate().getTime());
		values.put(LEVEL_BEST_PUBLIC_TIME, level.getBestPublicTime());
		values.put(LEVEL_PUBLIC_NOTE, level.getPublicNote());
		values.put(LEVEL_CREATOR, level.getCreator());	
		values.put(LEVEL_SCENARIO, level.getScenarioLevel());	
		values.put(LEVEL_LAST_CHANGE_DATE, level.getLastChangeDate() == null ? 0 : level.getLastChangeDate().getTime());
		values.put(LEVEL_BEST_PUBLIC_TIME_OWNER, level.getBestPublicTimeOwner());
		values.put(LEVEL_BEST_NB_MVT, level.getBestNbMvt());
		values.put(LEVEL_MIN_NB_MVT, level.getMinNbMvt());	

		// insert returns the new rowid or -1. The rowid is the AUTOINCREMENT id; it is cast to int
		// and stored on the level so that deleteLevel can find the row later.
		long result = db.insert(LEVEL_TABLE_NAME, null, values);
		Log.d(LOG_TAG, "addLevel(): result=" + result);
		if (result == -1) {
			return false;
		}

		level.setId((int) result);
		return true;

	}

	
	/**
	 * Runs the private insert inside its own transaction. The transaction commits only when the
	 * insert returned a rowid; an exception is logged, rolled back and returned as false.
	 */
	public synchronized boolean addLevel(Level level) {
		SQLiteDatabase db = null;

		try {

			Log.d(LOG_TAG, "addLevel() getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "addLevel(): getWritableDatabase=null");
				return false;
			}
			db.beginTransaction();
			
			boolean ok =  this.addLevel(level, db);
			if(ok) {
				db.setTransactionSuccessful();
			}		
			return ok;
		} catch (Exception e) {
			Log.d(LOG_TAG, "addLevel(): error=" + e);
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;

	}
	

	/**
	 * Finds the row by uid and rewrites every column, including the encoded content. The uid
	 * written is the same one used in the match, so it never changes here.
	 */
	private synchronized boolean updateLevel(Level level, SQLiteDatabase db) {

		Log.d(LOG_TAG, "updateLevel()");

		ContentValues values = new ContentValues();
		values.put(LEVEL_POSITION, level.getPosition());
		values.put(LEVEL_WIDTH, level.getWidth());
		values.put(LEVEL_HEIGHT, level.getHeight());
		values.put(LEVEL_NAME, level.getLevelName());
		values.put(LEVEL_CONTENT, level.codeContent());
		values.put(LEVEL_SENT, level.mustBeSent());
		values.put(LEVEL_PROTECTED, level.getLevelType());
		values.put(LEVEL_NOTE, level.getNote());
		values.put(LEVEL_UID, level.getUid());
		values.put(LEVEL_DIFFICULTY, level.getDifficulty());
		values.put(LEVEL_PLAYED, level.getPlayed());
		values.put(LEVEL_BEST_TIME, level.getBestTime());
		values.put(LEVEL_CREATION_DATE, level.getCreationDate() != null ? level.getCreationDate().getTime() : 0);
		values.put(LEVEL_BEST_PUBLIC_TIME, level.getBestPublicTime());
		values.put(LEVEL_PUBLIC_NOTE, level.getPublicNote());
		values.put(LEVEL_CREATOR, level.getCreator());
		values.put(LEVEL_SCENARIO, level.getScenarioLevel());
		values.put(LEVEL_LAST_CHANGE_DATE, level.getLastChangeDate() != null ? level.getLastChangeDate().getTime() : 0);
		values.put(LEVEL_BEST_PUBLIC_TIME_OWNER, level.getBestPublicTimeOwner());
		values.put(LEVEL_BEST_NB_MVT, level.getBestNbMvt());
		values.put(LEVEL_MIN_NB_MVT, level.getMinNbMvt());



		int result = db.update(LEVEL_TABLE_NAME, values, LEVEL_UID + "=?", new String[] { level.getUid() });
		Log.d(LOG_TAG, "updateLevel(): result=" + result);
		// A count of 0 means no row has this uid. The caller then returns false without
		// committing.
		if (result <= 0) {
			return false;
		}

		return true;


	}

	/**
	 * The uid is the match key, so a level with no uid returns false before any database is
	 * opened. Levels that went through addLevel or getLevel carry one.
	 */
	public synchronized boolean updateLevel(Level level) {
		
		if (level.getUid() == null) {
			Log.d(LOG_TAG, "updateLevel(): getUid()==0");
			return false;
		}

		SQLiteDatabase db = null;

		Log.d(LOG_TAG, "updateLevel()");

		try {

			Log.d(LOG_TAG, "addLevel() getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "updateLevel(): getWritableDatabase=null");
				return false;
			}
			Log.d(LOG_TAG, "updateLevel() beginTransaction");
			db.beginTransaction();

			boolean ok = this.updateLevel(level, db);
			if(ok) {
				db.setTransactionSuccessful();
			}	
			return ok;

		} catch (Exception e) {
			Log.d(LOG_TAG, "updateLevel(): error=" + e);
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;



	}
	
	/**
	 * Matches by uid like updateLevel, but leaves width, height, name, content and uid unchanged.
	 * It writes only position, flags, scores, dates, creator and move counts, so the board is not
	 * re-encoded.
	 */
	public synchronized boolean simpleUpdateLevel(Level level) {
		
		if (level.getUid() == null) {
			Log.d(LOG_TAG, "updateLevel(): getUid()==0");
			return false;
		}

		SQLiteDatabase db = null;

		try {

			Log.d(LOG_TAG, "updateLevel() getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "updateLevel(): getWritableDatabase=null");
				return false;
			}
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put(LEVEL_POSITION, level.getPosition());
			values.put(LEVEL_SENT, level.mustBeSent());
			values.put(LEVEL_PROTECTED, level.getLevelType());
			values.put(LEVEL_NOTE, level.getNote());
			values.put(LEVEL_DIFFICULTY, level.getDifficulty());
			values.put(LEVEL_PLAYED, level.getPlayed());
			values.put(LEVEL_BEST_TIME, level.getBestTime());
			values.put(LEVEL_CREATION_DATE, level.getCreationDate() != null ? level.getCreationDate().getTime() : 0);
			values.put(LEVEL_BEST_PUBLIC_TIME, level.getBestPublicTime());
			values.put(LEVEL_PUBLIC_NOTE, level.getPublicNote());
			values.put(LEVEL_CREATOR, level.getCreator());
			values.put(LEVEL_SCENARIO, level.getScenarioLevel());
			values.put(LEVEL_LAST_CHANGE_DATE, level.getLastChangeDate() != null ? level.getLastChangeDate().getTime() : 0);
			values.put(LEVEL_BEST_PUBLIC_TIME_OWNER, level.getBestPublicTimeOwner());
			values.put(LEVEL_BEST_NB_MVT, level.getBestNbMvt());
			values.put(LEVEL_MIN_NB_MVT, level.getMinNbMvt());



			int result = db.update(LEVEL_TABLE_NAME, values, LEVEL_UID + "=?", new String[] { level.getUid() });
			Log.d(LOG_TAG, "updateLevel(): result=" + result);
			// Returning here skips setTransactionSuccessful, so the finally block rolls the
			// transaction back.
			if (result <= 0) {
				return false;
			}
			
			db.setTransactionSuccessful();

			return true;

		} catch (Exception e) {
			Log.d(LOG_TAG, "updateLevel(): error=" + e);
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;



	}
	
	/**
	 * Deletes by the numeric id, not by uid. Ids of 0 or below are refused before the database is
	 * opened; a positive id comes from addLevel or a read.
	 */
	public synchronized boolean deleteLevel(Level level) {

		if (level.getId() <=0 ) {
			Log.d(LOG_TAG, "deleteLevel(): level.getId()<=0" );
			return false;
		}

		SQLiteDatabase db = null;

		try {

			Log.d(LOG_TAG, "deleteLevel() getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {

				Log.d(LOG_TAG, "deleteLevel(): getWritableDatabase=null");
				return false;
			}
			db.beginTransaction();

			boolean ok = this.deleteLevel(level, db);
			if(ok) {
				db.setTransactionSuccessful();
			}	
			return ok;

		} catch (Exception e) {
			Log.d(LOG_TAG, "deleteLevel(): error=" + e);
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;

	}
	
	private synchronized boolean deleteLevel(Level level, SQLiteDatabase db) {

		Log.d(LOG_TAG, "addException()");


		// The id is passed as a string bind argument. delete returns the number of rows removed,
		// and 0 is reported as false.
		int result = db.delete(LEVEL_TABLE_NAME, LEVEL_ID + "=?", new String[] { level.getId() + "" });
		if (result <= 0) {
			return false;
		}
		return true;

	}

	/**
	 * Returns null when no row has this uid, when the database cannot be opened, or when any error
	 * occurs, including content that fails to decode.
	 */
	public synchronized Level getLevel(String levelUid) {

		SQLiteDatabase db = null;
		Level level = null;

		try {

			db = this.getReadableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "getLevel(): getReadableDatabase=null");
				return null;
			}
			level = this.getLevel(levelUid, db);
			
		} catch (Exception e) {
			Log.d(LOG_TAG, "getLevel(): error=" + e);
		} finally {
			if (db != null) {
				db.close();
			}

		}
		return level;

	}

	
	/**
	 * Works on the caller's open database and does not catch exceptions, so they reach the caller.
	 * Only the first matching row is used. The projection leaves out uid because the argument is
	 * set on the level instead.
	 */
	private synchronized Level getLevel(String levelUid, SQLiteDatabase db) {


		Cursor cursor = null;
		Level level = null;

		try {

			cursor = db.query(LEVEL_TABLE_NAME, new String[] { LEVEL_ID, LEVEL_WIDTH, LEVEL_HEIGHT, LEVEL_CONTENT, LEVEL_SENT, LEVEL_PROTECTED,
					LEVEL_NOTE, LEVEL_DIFFICULTY, LEVEL_PLAYED, LEVEL_BEST_TIME, LEVEL_CREATION_DATE, LEVEL_BEST_PUBLIC_TIME, LEVEL_PUBLIC_NOTE,
					LEVEL_CREATOR, LEVEL_SCENARIO, LEVEL_NAME, LEVEL_POSITION, LEVEL_LAST_CHANGE_DATE, LEVEL_BEST_PUBLIC_TIME_OWNER, 
					LEVEL_BEST_NB_MVT, LEVEL_MIN_NB_MVT }, LEVEL_UID + "=?", new String[] { levelUid }, null, null, null);

			if (cursor.moveToFirst()) {
				// Each read moves i forward, so these reads must stay in the same order as the
				// projection array above. A new column goes at the same place in both.
				int i = 0;

				int id = (int) cursor.getLong(i++);
				int width = (int) cursor.getLong(i++);
				int height = (int) cursor.getLong(i++);
				String content = cursor.getString(i++);
				int mustBeSent = (int) cursor.getLong(i++);
				int levelType = (int) cursor.getLong(i++);
				int note = (int) cursor.getLong(i++);
				int difficulty = (int) cursor.getLong(i++);
				int played = (int) cursor.getLong(i++);
				int bestTime = (int) cursor.getLong(i++);
				long creationDateTime = cursor.getLong(i++);
				int bestPublicTime = (int) cursor.getLong(i++);
				int publicNote = (int) cursor.getLong(i++);
				String creator = cursor.getString(i++);
				int scenarioLevel = (int) cursor.getLong(i++);
				String name = cursor.getString(i++);
				int position = (int) cursor.getLong(i++);
				long lastChangeDateTime = cursor.getLong(i++);
				String bestPublicTimeOwner = cursor.getString(i++);
				int bestNbMvt = (int) cursor.getLong(i++);
				int minNbMvt = (int) cursor.getLong(i++);



				level = new Level();

				// The content is decoded before the other fields are set. A failed decode throws,
				// so the public getLevel returns null and getGameConfig returns null rather than a
				// half-built level.
				boolean result= level.decodeContent(content);
				if(!result) {
					throw new IllegalArgumentException("Content is corrupted.");
				}
				level.setId(id);
				level.setWidth(width);
				level.setHeight(height);
				level.setMustBeSent(mustBeSent);
				level.setLevelType(levelType);	
				level.setNote(note);
				level.setUid(levelUid);
				level.setDifficulty(difficulty);

				level.setPlayed(played);
				level.setBestTime(bestTime);
				// A stored 0, written for a null date, is skipped here, so the Level keeps its own
				// default for that date.
				if(creationDateTime > 0) {
					level.setCreationDate(new Date(creationDateTime));
				}

				level.setBestPublicTime(bestPublicTime);
				level.setPublicNote(publicNote);
				level.setCreator(creator);
				level.setScenarioLevel(scenarioLevel);
				level.setLevelName(name);
				level.setPosition(position);
				if(lastChangeDateTime > 0) {
					level.setLastChangeDate(new Date(lastChangeDateTime));
				}
				level.setBestPublicTimeOwner(bestPublicTimeOwner);
				level.setBestNbMvt(bestNbMvt);
				level.setMinNbMvt(minNbMvt);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return level;
	}
	
	
	/**
	 * Renvoi une liste avec toutes l'info des niveaux sauf le contenu
	 * @param levelCriteria on récupère le niveau de même uid, ou sinon tous les niveaux de même type,
	 * filtrés par nom, créateur et date de création s'ils sont renseignés
	 * @param orderBy 1 : position, 2 : nom, 3 : difficulté, 4 : note, sinon date de création
	 * @return Renvoi une liste avec toutes l'info des niveaux sauf le contenu, ou null en cas d'erreur
	 */
	public synchronized List<Level> getLevelInfoList(Level levelCriteria,  int orderBy) {

		// Besides the content, lastChangeDate is also never read, so those fields stay unset on
		// the returned levels. When the database cannot be opened, an empty list is returned
		// rather than null.
		SQLiteDatabase db = null;
		Cursor cursor = null;

		List<Level> levelInfoList = new ArrayList<Level>();


		// The default is the creation date. No direction is appended, so every ordering is
		// SQLite's ascending default.
		String orderByString = LEVEL_CREATION_DATE;
		if(orderBy == Constants.LEVEL_ORDER_BY_POSITION) {
			orderByString = LEVEL_POSITION;
		} else if(orderBy == Constants.LEVEL_ORDER_BY_DIFFICULTY) {
			orderByString = LEVEL_DIFFICULTY;
		} else if(orderBy == Constants.LEVEL_ORDER_BY_NAME) {
			orderByString = LEVEL_NAME;
		} else if(orderBy == Constants.LEVEL_ORDER_BY_NOTE) {
			orderByString = LEVEL_NOTE;
		} 



		String where = null;
		
		
		
		try {

			db = this.getReadableDatabase();

			if (db == null) {
				Log.d(LOG_TAG, "getLevelInfoList(): getReadableDatabase=null");
				return levelInfoList;
			}

			where = "protected=" + levelCriteria.getLevelType();
			


			// where starts as the level type concatenated into the SQL, not bound. A non-null uid
			// replaces it entirely with uid=?, which drops the type, name, creator and date
			// filters. Example: type 0, name "ice", creator and date null gives "protected=0 and
			// name like ?" with ["%ice%"], matching any name that contains ice.
			List<String> params = new ArrayList<String>();
			if(levelCriteria.getUid() != null) {
				where = LEVEL_UID + "=?";
				params.add(levelCriteria.getUid());
			} else {

				if(levelCriteria.getLevelName() != null) {
					where += " and " + LEVEL_NAME + " like ?";
					params.add("%" + levelCriteria.getLevelName() + "%");
				}
				if(levelCriteria.getCreator() != null) {
					where += " and " + LEVEL_CREATOR + " like ?";
					params.add("%" + levelCriteria.getCreator() + "%");
				}
				if(levelCriteria.getCreationDate() != null) {
					where += " and " + LEVEL_CREATION_DATE + ">=?";
					params.add(levelCriteria.getCreationDate().getTime() + "");
				}

			}


			// Bind values are copied in the same order as the placeholders were appended above.
			String[] paramsArray = new String[params.size()];
			for(int i = 0; i < paramsArray.length; i++) {
				paramsArray[i] = params.get(i);
			}

			// This projection differs from getLevel's: it includes uid and excludes content and
			// lastChangeDate. The i++ reads below must follow this array, not the one in getLevel.
			cursor = db.query(LEVEL_TABLE_NAME, new String[] { LEVEL_ID, LEVEL_WIDTH, LEVEL_HEIGHT, 
					LEVEL_SENT, LEVEL_PROTECTED, LEVEL_NOTE, LEVEL_UID, LEVEL_DIFFICULTY, 
					LEVEL_PLAYED, LEVEL_BEST_TIME, LEVEL_CREATION_DATE, 	LEVEL_BEST_PUBLIC_TIME,
					LEVEL_PUBLIC_NOTE, LEVEL_CREATOR, LEVEL_SCENARIO, LEVEL_NAME, LEVEL_POSITION,
					LEVEL_BEST_PUBLIC_TIME_OWNER, LEVEL_BEST_NB_MVT, LEVEL_MIN_NB_MVT},
					where, paramsArray , null, null, orderByString);

			Log.d(LOG_TAG, "getLevelInfoList(): cursor lenght=" + cursor.getCount());

			if (cursor.moveToFirst()) {
				do {

					Level level = null;
					int i = 0;
					int id = (int) cursor.getLong(i++);
					int width = (int) cursor.getLong(i++);
					int height = (int) cursor.getLong(i++);
					int mustBeSent = (int) cursor.getLong(i++);
					int levelType = (int) cursor.getLong(i++);
					int note = (int) cursor.getLong(i++);
					String levelUid = cursor.getString(i++);
					int difficulty = (int) cursor.getLong(i++);

					int played = (int) cursor.getLong(i++);
					int bestTime = (int) cursor.getLong(i++);
					long creationDateTime = cursor.getLong(i++);
					int bestPublicTime = (int) cursor.getLong(i++);
					int publicNote = (int) cursor.getLong(i++);
					String creator = cursor.getString(i++);
					int scenarioLevel = (int) cursor.getLong(i++);
					String name = cursor.getString(i++);
					int position = (int) cursor.getLong(i++);
					
					String bestPublicTimeOwner = cursor.getString(i++);
					int bestNbMvt = (int) cursor.getLong(i++);
					int minNbMvt = (int) cursor.getLong(i++);


					level = new Level();
					level.setId(id);
					level.setWidth(width);
					level.setHeight(height);
					level.setMustBeSent(mustBeSent);
					level.setLevelType(levelType);	
					level.setNote(note);
					level.setUid(levelUid);
					level.setDifficulty(difficulty);

					level.setPlayed(played);
					level.setBestTime(bestTime);
					if(creationDateTime > 0) {
						level.setCreationDate(new Date(creationDateTime));
					}

					level.setBestPublicTime(bestPublicTime);
					level.setPublicNote(publicNote);
					level.setCreator(creator);
					level.setScenarioLevel(scenarioLevel);
					level.setLevelName(name);
					level.setPosition(position);
					level.setBestPublicTimeOwner(bestPublicTimeOwner);
					level.setBestNbMvt(bestNbMvt);
					level.setMinNbMvt(minNbMvt);


					levelInfoList.add(level);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "getLevel(): error=" + e);
			// An error returns null instead of the list filled so far.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
		return levelInfoList;
	}


	/**
	 * Finds the newest lastChangeDate among levels of type 1 or 2. Returns Date(0) when none match
	 * or the database cannot be opened, and null on error.
	 */
	public synchronized Date getLastLevelUpdate() {

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			db = this.getReadableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "getLastLevelUpdate(): getReadableDatabase=null");
				return new Date(0);
			}

			String where = LEVEL_PROTECTED + "=1 or " + LEVEL_PROTECTED + "=2";

			// Descending order with limit "0,1" keeps only the newest row. For example, stored
			// values 1000 and 5000 give Date(5000).
			cursor = db.query(LEVEL_TABLE_NAME, new String[] {LEVEL_LAST_CHANGE_DATE}, 
					where, null, null, null, LEVEL_LAST_CHANGE_DATE + " desc", 
					"" + 0 + ","+ 1);

			Log.d(LOG_TAG, "getLastLevelUpdate(): cursor lenght=" + cursor.getCount());

			long lastLevelUpdateTime = 0;


			if (cursor.moveToFirst()) {
				lastLevelUpdateTime = cursor.getLong(0);
			}


			return new Date(lastLevelUpdateTime);

		} catch (Exception e) {
			Log.e(LOG_TAG, "getLastLevelUpdate(): error=" + e);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
		return null;
	}

	/**
	 * Sums best times over levels of type 2 whose best time and played count are both above 0. For
	 * example, best times 30 and 45 give a total of 75 with a count of 2. The cursor is closed
	 * here, but the caller's database is left open, and exceptions propagate to the caller.
	 */
	private synchronized Score getTotalTime(SQLiteDatabase db) {


		Cursor cursor = null;

		try {

			String where = LEVEL_PROTECTED + "=2 and " + LEVEL_BEST_TIME + ">0 and " + LEVEL_PLAYED + ">0";


			cursor = db.query(LEVEL_TABLE_NAME, new String[] {LEVEL_BEST_TIME}, where, null, null, null, null);

			Log.d(LOG_TAG, "getLastLevelUpdate(): cursor lenght=" + cursor.getCount());

			long totalTime = 0;
			int nbLevelPlayed = 0;


			if (cursor.moveToFirst()) {
				do {

					long bestTime = cursor.getLong(0);
					totalTime += bestTime;
					nbLevelPlayed++;
				} while (cursor.moveToNext());
			}


			// The count and the sum are passed as the second and third arguments; the others are 0
			// and two nulls.
			return new Score(0, nbLevelPlayed, totalTime, null, null);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds partial levels that hold only uid, note, difficulty, best time and the sent flag;
	 * every other field keeps the Level default. Returns an empty list when nothing is flagged or
	 * the database cannot be opened, and null on error.
	 */
	public synchronized List<Level> getLevelToSend() {

		List<Level> levelToSend = new ArrayList<Level>();
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {

			db = this.getReadableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "getLevelToSend(): getReadableDatabase=null");
				return levelToSend;
			}

			String where = LEVEL_SENT + ">0";

			cursor = db.query(LEVEL_TABLE_NAME, new String[] {LEVEL_UID, LEVEL_NOTE, LEVEL_DIFFICULTY, LEVEL_BEST_TIME, LEVEL_SENT}, where, null, null, null, null);

			Log.d(LOG_TAG, "getLevelToSend(): cursor lenght=" + cursor.getCount());

			if (cursor.moveToFirst()) {
				do {

					int i = 0;

					String uid = cursor.getString(i++);
					long note = cursor.getLong(i++);
					long difficulty = cursor.getLong(i++);
					long bestTime = cursor.getLong(i++);
					long sent = cursor.getLong(i++);

					Level level = new Level();
					level.setUid(uid);
					level.setNote((int) note);
					level.setDifficulty((int) difficulty);
					level.setBestTime((int) bestTime);	
					level.setMustBeSent((int) sent);


					levelToSend.add(level);

				} while (cursor.moveToNext());
			}


		} catch (Exception e) {
			Log.d(LOG_TAG, "getLevelToSend(): error=" + e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
		return levelToSend;

	}

	public synchronized boolean updateGameConfig(GameConfig gameConfig) {
		SQLiteDatabase db = null;

		try {

			Log.d(LOG_TAG, "updateGameConfig() getWritableDatabase");
			db = this.getWritableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "updateGameConfig(): getWritableDatabase=null");
				return false;
			}
			db.beginTransaction();


			ContentValues values = new ContentValues();
			values.put(GAME_CONFIG_LAST_LEVEL, gameConfig.getLastLevel());
			values.put(GAME_CONFIG_PLAYER_NAME, gameConfig.getPlayerName());
			// A null date is stored as 0, which getGameConfig turns back into null because it only
			// builds a Date from values above 0.
			values.put(GAME_CONFIG_LAST_CONNECTION, gameConfig.getLastConnection() != null ? gameConfig.getLastConnection().getTime() : 0);
			values.put(GAME_CONFIG_DEFAULT_LEVEL_WIDTH, gameConfig.getDefaultLevelWidth());
			values.put(GAME_CONFIG_DEFAULT_LEVEL_HEIGHT, gameConfig.getDefaultLevelHeight());
			values.put(GAME_CONFIG_DEFAULT_LEVEL_NAME, gameConfig.getDefaultLevelName());
			values.put(GAME_CONFIG_CURRENT_LEVEL_VERSION, gameConfig.getCurrentLevelVersion());
			values.put(GAME_CONFIG_LAST_DATE_CUSTOM_LEVEL_PLAYED, gameConfig.getLastDateCustomLevelPlayed() != null ? gameConfig.getLastDateCustomLevelPlayed().getTime() : 0);
			values.put(GAME_CONFIG_NB_CUSTOM_LEVEL_PLAYED, gameConfig.getNbCustomLevelPlayed());
			// The tutorial flag is stored as 1 or 0 and read back by comparing with 1.
			values.put(GAME_CONFIG_TUTORIAL_DONE, gameConfig.isTutorialDone() ? 1 : 0);


			// A null WHERE rewrites every row. On a fresh database this updates nothing, so the
			// insert below creates the single row that later calls update. insert returns -1 on
			// failure, which fails the <=0 check and rolls back.
			int result = db.update(GAME_CONFIG_TABLE_NAME, values, null, null);
			Log.d(LOG_TAG, "updateGameConfig(): result=" + result);
			if (result <= 0) {
				if(db.insert(GAME_CONFIG_TABLE_NAME, null, values) <= 0) {				
					return false;
				}
			}
			
			db.setTransactionSuccessful();
			
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "updateGameConfig(): error=" + e);
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}

		}
		return false;

	}

	/**
	 * Reads only the first row. Returns null when the table is still empty, when the database
	 * cannot be opened, or on any error.
	 */
	public synchronized GameConfig getGameConfig() {
		SQLiteDatabase db = null;
		
		Cursor cursor = null;
		
		try {

			db = this.getReadableDatabase();
			if (db == null) {
				Log.d(LOG_TAG, "getGameConfig(): getReadableDatabase=null");
				return null;
			}
			cursor = db.query(GAME_CONFIG_TABLE_NAME, new String[] {GAME_CONFIG_LAST_LEVEL, GAME_CONFIG_PLAYER_NAME, GAME_CONFIG_LAST_CONNECTION, GAME_CONFIG_DEFAULT_LEVEL_WIDTH,
				GAME_CONFIG_DEFAULT_LEVEL_HEIGHT, GAME_CONFIG_DEFAULT_LEVEL_NAME, GAME_CONFIG_CURRENT_LEVEL_VERSION, GAME_CONFIG_LAST_DATE_CUSTOM_LEVEL_PLAYED
				, GAME_CONFIG_NB_CUSTOM_LEVEL_PLAYED, GAME_CONFIG_TUTORIAL_DONE}, null, null, null, null, null);

			Log.d(LOG_TAG, "getGameConfig(): cursor lenght=" + cursor.getCount());

			if (cursor.moveToFirst()) {
				int i =0;
				String lastLevel = cursor.getString(i++);
				String playerName = cursor.getString(i++);
				long lastConnectionTime = cursor.getLong(i++);
				Date lastConnection = null;
				if(lastConnectionTime > 0) {
					lastConnection = new Date(lastConnectionTime);
				}
				int width = (int) cursor.getLong(i++);
				int height = (int) cursor.getLong(i++);
				String name = cursor.getString(i++);
				int currentVersion = (int) cursor.getLong(i++);
				long lastDateCustomLevelTime = cursor.getLong(i++);
				Date lastDateCustomLevel = null;
				if(lastDateCustomLevelTime > 0) {
					lastDateCustomLevel = new Date(lastDateCustomLevelTime);
				}
				int customLevelPlayed = (int) cursor.getLong(i++);
				
				// Any stored value other than 1 reads as false.
				boolean isTutorialDone = cursor.getLong(i++) == 1;

				GameConfig gameConfig = new GameConfig(lastLevel, playerName, lastConnection, name, width, height, currentVersion, lastDateCustomLevel, customLevelPlayed, isTutorialDone);
				
				// The last level is loaded on the same open database before finally closes it. An
				// unknown uid leaves the level object null, while content that fails to decode
				// makes the whole method return null.
				if(lastLevel != null) {
					gameConfig.setLastLevelObject(this.getLevel(lastLevel, db));
					
				}				
				
				// The score is computed on the same connection, and the player name from the
				// config row is copied onto it.
				gameConfig.setScore(this.getTotalTime(db));
				gameConfig.getScore().setPlayerName(playerName);
				return gameConfig;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "getGameConfig(): error=" + e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
		return null;
	}

}
