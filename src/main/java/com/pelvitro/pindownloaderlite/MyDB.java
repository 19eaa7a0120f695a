/*
 * Stores boards and their downloaded pins in an SQLite database and hands rows back as string
 * arrays. Boards live in tblBoards, keyed by an autoincrement _id with a unique url. Pins live in
 * tblPins and point to their board through _idboard. The insert and update methods each open the
 * writable database and run one statement. The list selects size a String[][] from a separate
 * count query and then fill it from a cursor in a fixed column order, while lookups by id or url
 * return a single row whose cells stay null when nothing matches.
 */
package com.pelvitro.pindownloaderlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDB extends SQLiteOpenHelper {

	private static final String TAG = "!!!!!!!!!!!!!";
	public static final boolean Debug = false;

	/**
	 * SQLiteOpenHelper calls onUpgrade only when this number is higher than the version stored in
	 * the database file, and onUpgrade does nothing, so raising it leaves existing tables
	 * unchanged.
	 */
	public static final int DB_VERS = 1;
	public static final String DB_NAME = "pindownloaderlite.db";
	public static final String DATABASE_BOARDS_name = "tblBoards";
	public static final String DATABASE_PINS_name = "tblPins";
	public static final String DATABASE_USERS_name = "tblUsers";
	public Context _context;
	/**
	 * Holds the row id from the most recent insertBoard or insertPin call on this instance, and
	 * both methods return it.
	 */
	long id;

	public MyDB(Context context) {
		super(context, DB_NAME, null, DB_VERS);
		_context = context;
	}

	// --------------------------------------------------
	public Cursor query(SQLiteDatabase db, String query) {
		// Runs the SQL with no bound arguments; the caller reads and closes the cursor, as every
		// select here does once it has copied the rows.
		Cursor cursor = db.rawQuery(query, null);
		return cursor;
	}

	// --------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// url is UNIQUE, so the same board cannot be stored twice and a second insertBoard for
			// it is refused.
			db.execSQL("CREATE TABLE " + DATABASE_BOARDS_name + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // Board ID
					"url TEXT UNIQUE, " + // URL board
					"name TEXT, " + // Board Title
					"countpins INTEGER, " + // Count pins
					"image TEXT, " + // path to image
					"countnewpins INTEGER, " + // New pins
					"dateupdate TEXT, " + // Date upd board
					"upd BOOLEAN" + // variable, indicating whether the board status update
					");");

			// idpin and url are UNIQUE across the whole table, not per board, so a pin already
			// saved under one board cannot be inserted again under another.
			db.execSQL("CREATE TABLE " + DATABASE_PINS_name + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // Pin ID
					"_idboard INTEGER, " + // Board ID in DATABASE_BOARDS_name
					"idpin TEXT UNIQUE, " + // ID Pin in Pinterest
					"url TEXT UNIQUE, " + // URL pin
					"desc TEXT, " + // Description pin
					"resurl TEXT, " + // URL res file
					"indatetime TEXT" + // Date add in DB pin
					");");
		} catch (SQLiteException e) {
		}
	}


	@SuppressLint("SimpleDateFormat")
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// --------------------------------------------------
	// BOARDS
	// --------------------------------------------------

	/**
	 * Insert board
	 */
	public long insertBoard(String url, String name, String countpins, String image) {
		// dateupdate is local time to the minute in yyyy-MM-dd HH:mm form, where text order
		// matches time order.
		Date defDate = Calendar.getInstance().getTime();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String formatteddefDate = simpleDateFormat.format(defDate);
		
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("url", url);
		values.put("name", name);
		// countpins arrives as text; the INTEGER column affinity stores numeric text such as "12"
		// as the number 12.
		values.put("countpins", countpins);
		values.put("image", image);
		// A new board starts with no new pins and its update flag off.
		values.put("countnewpins", 0);
		values.put("dateupdate", formatteddefDate);
		values.put("upd", false);

		try {
			// db.insert gives the new row id, or -1 when the row is refused, for example when the
			// url is already present.
			id = db.insert(DATABASE_BOARDS_name, null, values);
		} catch (SQLiteException e) {
		}
		return id;
	}

	/**
	 * Delete board and its pins
	 */
	public void deleteBoard_id(Integer _id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Pins are matched by _idboard, which holds the board's _id, so the same value removes
			// the board row and every pin that belongs to it.
			db.delete(DATABASE_BOARDS_name, "_id = ?", new String[] { String.valueOf(_id) });
			db.delete(DATABASE_PINS_name, "_idboard = ?", new String[] { String.valueOf(_id) });
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Update pin counters and update date of board
	 */
	public void updateBoard(Integer _id, Integer countpins, Integer countnewpins, String dateupdate) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Only dateupdate is bound as a parameter; the two counters and _id are written into
			// the SQL text.
			db.execSQL(	"UPDATE "+DATABASE_BOARDS_name+" " +
						"SET countpins=\""+countpins+"\", " +
						"countnewpins=\""+countnewpins+"\", " +
						"dateupdate=? " +
						"WHERE (_id=\"" + _id + "\");", new Object[] { dateupdate });
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Sets update flag of board
	 */
	public void updateBoard_upd(Integer _id, Boolean upd) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Concatenating a Boolean writes the text true or false into upd, which SampleData
			// reads back with Boolean.valueOf; a board just inserted holds 0 there, which reads as
			// false.
			db.execSQL("UPDATE "+DATABASE_BOARDS_name+" SET upd=\""+upd+"\" WHERE (_id=\"" + _id + "\");");
		} catch (SQLiteException e) {
		}

	}

	/**
	 * Sets pin count of board
	 */
	public void updateBoard_countpins(Integer _id, Integer countpins) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL("UPDATE "+DATABASE_BOARDS_name+" SET countpins=\""+countpins+"\" WHERE (_id=\"" + _id + "\");");
		} catch (SQLiteException e) {
		}

	}

	/**
	 * Returns number of boards
	 */
	public int getBoardCount() {
		String countQuery = "SELECT * FROM " + DATABASE_BOARDS_name + ";";
		SQLiteDatabase db = this.getReadableDatabase();
		// Every row is fetched only so getCount can count it; selectBoardAll uses this number to
		// size its array.
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns all boards
	 */
	public String[][] selectBoardAll() {
		// The array is sized before the rows are read, so the count and the select must see the
		// same rows; with no boards it has length 0 and the loop never runs.
		String[][] markers = new String[getBoardCount()][8];
		String selectQuery = "";
		int p = 0;
		SQLiteDatabase db = this.getReadableDatabase();

		// Each row holds 0 _id, 1 url, 2 name, 3 countpins, 4 image, 5 countnewpins, 6 dateupdate
		// and 7 upd, newest board first because autoincrement _id only grows; SampleData reads
		// these positions.
		selectQuery = "SELECT _id, url, name, countpins, image, countnewpins, dateupdate, upd FROM " + DATABASE_BOARDS_name + " ORDER BY _id DESC;";
		Cursor cursor = query(db, selectQuery);

		cursor.moveToFirst();
		if (cursor.moveToFirst()) {
			do {
				markers[p][0] = cursor.getString(cursor.getColumnIndex("_id"));
				markers[p][1] = cursor.getString(cursor.getColumnIndex("url"));
				markers[p][2] = cursor.getString(cursor.getColumnIndex("name"));
				markers[p][3] = cursor.getString(cursor.getColumnIndex("countpins"));
				markers[p][4] = cursor.getString(cursor.getColumnIndex("image"));
				markers[p][5] = cursor.getString(cursor.getColumnIndex("countnewpins"));
				markers[p][6] = cursor.getString(cursor.getColumnIndex("dateupdate"));
				markers[p][7] = cursor.getString(cursor.getColumnIndex("upd"));

				p = p + 1;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return markers;
	}

	/**
	 * Return data boards by _id
	 */
	public String[][] selectBoard_id(Integer _id) {
		String selectQuery = "";
		SQLiteDatabase db = this.getReadableDatabase();

		selectQuery = "SELECT " +
				"_id, url, name, countpins, image, countnewpins, dateupdate, upd " +
				"FROM " + DATABASE_BOARDS_name + " " +
				"WHERE (_id = \"" + _id + "\") LIMIT 1;";
		Cursor cursor = query(db, selectQuery);

		// LIMIT 1 lets the loop run at most once; when no board has this _id every cell stays
		// null, so callers can test marker[0][0].
		String[][] marker = new String[1][8];
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			marker[0][0] = cursor.getString(cursor.getColumnIndex("_id"));
			marker[0][1] = cursor.getString(cursor.getColumnIndex("url"));
			marker[0][2] = cursor.getString(cursor.getColumnIndex("name"));
			marker[0][3] = cursor.getString(cursor.getColumnIndex("countpins"));
			marker[0][4] = cursor.getString(cursor.getColumnIndex("image"));
			marker[0][5] = cursor.getString(cursor.getColumnIndex("countnewpins"));
			marker[0][6] = cursor.getString(cursor.getColumnIndex("dateupdate"));
			marker[0][7] = cursor.getString(cursor.getColumnIndex("upd"));

			cursor.moveToNext();
		}
		cursor.close();
		return marker;
	}

	/**
	 * Return data of board by url
	 */
	public String[][] selectBoard_url(String url) {
		String selectQuery = "";
		SQLiteDatabase db = this.getReadableDatabase();

		selectQuery = "SELECT " +
				"_id, url, name, countpins, image, countnewpins, dateupdate, upd " +
				"FROM " + DATABASE_BOARDS_name + " " +
				"WHERE (url = ?) LIMIT 1;";
		// The url is bound as an argument rather than written into the SQL.
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(url) });

		// As in selectBoard_id, an unknown url leaves all eight cells null.
		String[][] marker = new String[1][8];
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			marker[0][0] = cursor.getString(cursor.getColumnIndex("_id"));
			marker[0][1] = cursor.getString(cursor.getColumnIndex("url"));
			marker[0][2] = cursor.getString(cursor.getColumnIndex("name"));
			marker[0][3] = cursor.getString(cursor.getColumnIndex("countpins"));
			marker[0][4] = cursor.getString(cursor.getColumnIndex("image"));
			marker[0][5] = cursor.getString(cursor.getColumnIndex("countnewpins"));
			marker[0][6] = cursor.getString(cursor.getColumnIndex("dateupdate"));
			marker[0][7] = cursor.getString(cursor.getColumnIndex("upd"));

			cursor.moveToNext();
		}
		cursor.close();
		return marker;
	}

	/**
	 * Resets pin counters of board
	 */
	public void cleanBoard(Integer _id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Only the counters on the board row are zeroed; the board's rows in tblPins stay
			// where they are.
			db.execSQL("UPDATE "+DATABASE_BOARDS_name+" SET countpins=\"0\", countnewpins=\"0\" WHERE (_id=\"" + _id + "\");");
		} catch (SQLiteException e) {
		}

	}
	
	// --------------------------------------------------
	// PINS
	// --------------------------------------------------

	/**
	 * Insert pin
	 */
	public long insertPin(Integer _idboard, String idpin, String url, String desc, String resurl, String indatetime) {
		SQLiteDatabase db = this.getWritableDatabase();

		// A repeated idpin or url makes insert return -1. SQLite lets many NULL urls share the
		// UNIQUE column.
		ContentValues values = new ContentValues();

		// _idboard is expected to be a board's _id, because deleteBoard_id and getPinsCount find
		// pins by this value.
		values.put("_idboard", _idboard);
		values.put("idpin", idpin);
		values.put("url", url);
		values.put("desc", desc);
		values.put("resurl", resurl);
		// indatetime is stored exactly as the caller formats it; no date format is applied here.
		values.put("indatetime", indatetime);

		try {
			id = db.insert(DATABASE_PINS_name, null, values);
		} catch (SQLiteException e) {
		}
		return id;
	}

	/**
	 * Returns number of pins in board
	 */
	public int getPinsCount(Integer _idboard) {

		// Counts one board's pins so that selectAllPins_idboard can size its array before reading
		// them.
		String countQuery = "SELECT * FROM " + DATABASE_PINS_name + " WHERE (_idboard=\"" + _idboard + "\");";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * return all pins of current board
	 */
	public String[][] selectAllPins_idboard(Integer _idboard) {
		// Columns: 0 _id, 1 _idboard, 2 idpin, 3 url, 4 desc, 5 resurl, 6 indatetime, newest pin
		// first.
		String[][] markers = new String[getPinsCount(_idboard)][7];
		String selectQuery = "";
		int p = 0;
		SQLiteDatabase db = this.getReadableDatabase();

		selectQuery = "SELECT " +
				"_id, _idboard, idpin, url, desc, resurl, indatetime " +
				"FROM " + DATABASE_PINS_name + " " +
				"WHERE (_idboard=\"" + _idboard + "\") " +
				"ORDER BY _id DESC;";
		Cursor cursor = query(db, selectQuery);

		cursor.moveToFirst();
		if (cursor.moveToFirst()) {
			do {
				markers[p][0] = cursor.getString(cursor.getColumnIndex("_id"));
				markers[p][1] = cursor.getString(cursor.getColumnIndex("_idboard"));
				markers[p][2] = cursor.getString(cursor.getColumnIndex("idpin"));
				markers[p][3] = cursor.getString(cursor.getColumnIndex("url"));
				markers[p][4] = cursor.getString(cursor.getColumnIndex("desc"));
				markers[p][5] = cursor.getString(cursor.getColumnIndex("resurl"));
				markers[p][6] = cursor.getString(cursor.getColumnIndex("indatetime"));
				p = p + 1;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return markers;
	}

	/**
	 * return pin from Pins by ID
	 */
	public String[][] selectPin_id(Integer _id) {
		String selectQuery = "";
		SQLiteDatabase db = this.getReadableDatabase();

		selectQuery = "SELECT " +
				"_id, _idboard, idpin, url, desc, resurl, indatetime " +
				"FROM " + DATABASE_PINS_name + " " +
				"WHERE (_id = \"" + _id + "\") LIMIT 1;";
		Cursor cursor = query(db, selectQuery);

		// As with boards, at most one row is read, and an unknown _id leaves all seven cells null.
		String[][] marker = new String[1][7];
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			marker[0][0] = cursor.getString(cursor.getColumnIndex("_id"));
			marker[0][1] = cursor.getString(cursor.getColumnIndex("_idboard"));
			marker[0][2] = cursor.getString(cursor.getColumnIndex("idpin"));
			marker[0][3] = cursor.getString(cursor.getColumnIndex("url"));
			marker[0][4] = cursor.getString(cursor.getColumnIndex("desc"));
			marker[0][5] = cursor.getString(cursor.getColumnIndex("resurl"));
			marker[0][6] = cursor.getString(cursor.getColumnIndex("indatetime"));

			cursor.moveToNext();
		}
		cursor.close();
		return marker;
	}
	
}
