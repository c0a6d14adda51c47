/*
 * Gives each subclass a content provider over a single table. The subclass supplies a table name
 * and a URI, and returns its open helper from openDatabase(). The path of a request's URI is
 * ignored: every call reaches the whole table, filtered only by the selection. Queries, inserts
 * and deletes are supported; update throws, so callers must delete and re-insert instead.
 */
package nz.pelsavik.send.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves one table of a database on a content URI. Every change notifies that URI, and query
 * cursors watch it, so loader lists refresh.
 */
abstract class TableProvider extends ContentProvider {

	private final Uri contentUri;
	private final String table;
	/**
	 * Null until onCreate runs; every operation assumes onCreate has already been called.
	 */
	private SQLiteOpenHelper mDatabase;

	TableProvider(Uri contentUri, String table) {
		this.contentUri = contentUri;
		this.table = table;
	}

	abstract SQLiteOpenHelper openDatabase();

	@Override
	public boolean onCreate() {
		mDatabase = openDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The uri argument is not consulted, and no grouping or having clause is applied.
		Cursor cursor = mDatabase.getReadableDatabase().query(table, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registering on contentUri, not on the request URI, lets a notifyChange from insert or
		// delete reach every open cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDatabase.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, such as a NOT NULL or other constraint
		// violation; observers are then not notified.
		if (id == -1)
			return null;
		getContext().getContentResolver().notifyChange(contentUri, null);
		return ContentUris.withAppendedId(contentUri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDatabase.getWritableDatabase().delete(table, selection, selectionArgs);
		// A delete that matched nothing leaves observers undisturbed.
		if (count > 0)
			getContext().getContentResolver().notifyChange(contentUri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Any caller of update gets this exception, whichever table the provider serves.
		throw new UnsupportedOperationException("update is not supported");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
