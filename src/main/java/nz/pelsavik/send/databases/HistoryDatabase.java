/*
 * Creates the SQLite file behind HistoryProvider. Each received file is one row holding its path,
 * the sender's name and the transfer's job value.
 */
package nz.pelsavik.send.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the history table: one row per received file, rows of one transfer share a job value
 * (seconds since the epoch).
 */
public class HistoryDatabase extends SQLiteOpenHelper {

	static final String TABLE = "history";
	private static final String NAME = "history.db";
	/**
	 * Raising this makes SQLite call onUpgrade, which leaves the schema unchanged.
	 */
	private static final int VERSION = 1;

	public HistoryDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only _id is constrained; receiving the same path twice gives two rows.
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "path TEXT, "
				+ "Sender TEXT, "
				+ "job INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
