/*
 * Binds HistoryDatabase's table to the history content URI. TableProvider does all querying,
 * inserting and deleting.
 */
package nz.pelsavik.send.databases;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import nz.pelsavik.send.Send;

/**
 * Serves the history table of HistoryDatabase: one row per received file (path, Sender, job).
 */
public class HistoryProvider extends TableProvider {

	/**
	 * Read when the class is first initialised, which is when the system creates this provider
	 * (after Send.attachBaseContext has set IS_LITE) or later, when app code first uses it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ Send.getAuthority(Send.HISTORY_AUTHORITY));

	/**
	 * Android builds providers through a public no-argument constructor.
	 */
	public HistoryProvider() {
		super(CONTENT_URI, HistoryDatabase.TABLE);
	}

	@Override
	SQLiteOpenHelper openDatabase() {
		// Called once, from TableProvider.onCreate.
		return new HistoryDatabase(getContext());
	}
}
