/*
 * Creates the SQLite file behind PairProvider. Each row describes one paired device, and its
 * Bluetooth address is the unique key.
 */
package nz.pelsavik.send.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the pairs table: one row per device, keyed by its Bluetooth address. Inserting a known
 * address replaces the old row, so the newest values win.
 */
public class PairDatabase extends SQLiteOpenHelper {

	static final String TABLE = "pairs";
	private static final String NAME = "pairs.db";
	/**
	 * Raising this makes SQLite call onUpgrade, which leaves the schema unchanged.
	 */
	private static final int VERSION = 1;

	public PairDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Bluetooth_MAC is NOT NULL, so an insert without it fails, and the provider's insert then
		// returns null. Wifi_Direct is stored as 0 when omitted.
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "Name TEXT, "
				+ "Device_Name TEXT, "
				+ "Device_Type TEXT, "
				+ "Bluetooth_MAC TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
				+ "Wifi_Direct INTEGER NOT NULL DEFAULT 0, "
				+ "Wifi_MAC TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
