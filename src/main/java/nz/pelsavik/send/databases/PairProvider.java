package nz.pelsavik.send.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import nz.pelsavik.send.Send;

/**
 * Serves the pairs table of PairDatabase on CONTENT_URI. Every change notifies CONTENT_URI,
 * and query cursors watch it, so loader lists refresh. Inserting a row whose Bluetooth_MAC is
 * already stored replaces that row (the column is UNIQUE ON CONFLICT REPLACE).
 */
public class PairProvider extends ContentProvider {

	/**
	 * Read when the class is first initialised, which is when the system creates this provider
	 * (after Send.attachBaseContext has set IS_LITE) or later, when app code first uses it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ Send.getAuthority(Send.PAIR_AUTHORITY));

	private PairDatabase mDatabase;

	@Override
	public boolean onCreate() {
		mDatabase = new PairDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor = db.query(PairDatabase.TABLE, projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabase.getWritableDatabase().insert(PairDatabase.TABLE, null, values);
		if (id == -1)
			return null;
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				if (db.insert(PairDatabase.TABLE, null, cv) != -1)
					count++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDatabase.getWritableDatabase().delete(PairDatabase.TABLE,
				selection, selectionArgs);
		if (count > 0)
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not supported");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
