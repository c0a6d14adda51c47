/*
 * Binds PairDatabase's table to the pairs content URI. TableProvider does all querying, inserting
 * and deleting.
 */
package nz.pelsavik.send.databases;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import nz.pelsavik.send.Send;

/**
 * Serves the pairs table of PairDatabase. Inserting a row whose Bluetooth_MAC is already stored
 * replaces that row (the column is UNIQUE ON CONFLICT REPLACE).
 */
public class PairProvider extends TableProvider {

	/**
	 * Read when the class is first initialised, which is when the system creates this provider
	 * (after Send.attachBaseContext has set IS_LITE) or later, when app code first uses it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ Send.getAuthority(Send.PAIR_AUTHORITY));

	/**
	 * Android builds providers through a public no-argument constructor.
	 */
	public PairProvider() {
		super(CONTENT_URI, PairDatabase.TABLE);
	}

	@Override
	SQLiteOpenHelper openDatabase() {
		// Called once, from TableProvider.onCreate.
		return new PairDatabase(getContext());
	}
}
