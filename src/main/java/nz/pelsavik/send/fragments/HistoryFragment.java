/*
 * Shows the received-file history as a loader-backed list that refreshes when HistoryProvider
 * notifies. A tap opens the file through an ACTION_VIEW intent. In delete mode, a tap instead
 * toggles the row's _id in the adapter's tick set. Delete mode is an action mode: starting it sets
 * deleteMode and stores mMode, and ending it clears both and the ticks. Rows are rebuilt with the
 * matching layout because getView discards recycled views of the other layout. The fragment
 * registers itself in Send.mHistoryFragment so outside code can reach onDeleteAction and
 * exitActionMode.
 */
package nz.pelsavik.send.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.databases.HistoryProvider;

/**
 * LaunchPad's RECEIVED page: lists received files from HistoryProvider, newest job first.
 * Tapping a row opens the file; LaunchPad's Delete menu calls onDeleteAction, which switches
 * to multi-select delete of history rows (the files stay on disk).
 */
public class HistoryFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id, unique within this fragment's LoaderManager.
	 */
	private static final int HISTORY_LOADER = 4;
	private HistoryAdapter adapter;
	private Context context;
	/**
	 * Decides both the click behaviour and the row layout; it is true only while an action mode is
	 * running.
	 */
	private boolean deleteMode = false;
	/**
	 * Non-null while the delete action mode runs; it blocks a second mode from starting.
	 */
	private ActionMode mMode;

	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Send.mHistoryFragment = this;
		// The application context outlives the activity, for the toast and delete made when the
		// mode ends.
		context = getSherlockActivity().getApplicationContext();
		adapter = new HistoryAdapter(getSherlockActivity(), null, 0);
		setListAdapter(adapter);
		// The loader watches HistoryProvider.CONTENT_URI and reloads when rows change.
		getLoaderManager().initLoader(HISTORY_LOADER, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A custom layout for a list fragment needs a ListView with id android.R.id.list.
		return inflater.inflate(R.layout.history_fragment_layout, container, false);
	}

	@Override
	public void onDestroy() {
		// The check keeps a newer fragment's registration when an older one is destroyed later.
		if (Send.mHistoryFragment == this)
			Send.mHistoryFragment = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (deleteMode) {
			// Rows are ticked by _id, so a reload during the mode keeps the selection right.
			if (!adapter.tick.remove(id))
				adapter.tick.add(id);
			// Ticking and unticking rows 7 and 9 and then row 7 again leaves 1 ticked, and the
			// title shows "1 selected".
			mMode.setTitle(adapter.tick.size() + " selected");
			adapter.notifyDataSetChanged();
		} else {
			Cursor cursor = adapter.getCursor();
			// The list position equals the cursor position because the adapter shows every cursor
			// row.
			cursor.moveToPosition(position);
			openFile(new File(cursor.getString(cursor.getColumnIndex("path"))));
		}
	}

	private void openFile(File file) {
		String name = file.getName();
		String type = null;
		int dot = name.lastIndexOf('.');
		if (dot != -1)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase(Locale.US));
		if (type == null)
			type = "*/*";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	/**
	 * Called by LaunchPad's Delete menu item: starts the delete action mode when there are rows.
	 */
	public void onDeleteAction() {
		// adapter is null until onActivityCreated, and an empty list gives nothing to delete.
		if (mMode == null && adapter != null && adapter.getCount() != 0) {
			getSherlockActivity().startActionMode(new DeleteActionMode());
		}
	}

	/**
	 * Ends a running delete action mode; does nothing otherwise.
	 */
	public void exitActionMode() {
		if (mMode != null)
			mMode.finish();
	}

	private final class DeleteActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mMode = mode;
			menu.add("Delete");
			mode.setTitle("0 selected");
			// With deleteMode true, getView swaps rows to the selectable layout.
			deleteMode = true;
			adapter.notifyDataSetChanged();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the action mode that the menu is unchanged.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The only item was added with the title "Delete", so the title identifies it.
			if (item.getTitle().toString().equals("Delete")) {
				int count = adapter.tick.size();
				if (count != 0) {
					// One delete for all ticked rows: "_id IN (?,?,...)".
					StringBuilder selection = new StringBuilder("_id IN (");
					String[] args = new String[count];
					int i = 0;
					for (Long id : adapter.tick) {
						selection.append(i == 0 ? "?" : ",?");
						args[i++] = String.valueOf(id);
					}
					selection.append(")");
					// The provider notifies its URI, so the loader reloads and the deleted rows
					// disappear; the files themselves are untouched.
					context.getContentResolver().delete(HistoryProvider.CONTENT_URI,
							selection.toString(), args);
					Toast.makeText(context, count == 1 ? "File deleted from history"
							: count + " files deleted from history", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "Nothing was selected", Toast.LENGTH_SHORT).show();
				}
			}
			// Finishing runs onDestroyActionMode, which clears the selection.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// With deleteMode false, getView swaps rows back to the plain layout.
			deleteMode = false;
			// Ticks are cleared on every exit, so a new mode starts with none.
			adapter.tick.clear();
			adapter.notifyDataSetChanged();
			mMode = null;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// CursorAdapter needs the _id column.
		String[] projection = {"_id", "path", "Sender", "job"};
		// "job DESC" puts the newest transfer first; "_id DESC" orders the files within one
		// transfer.
		return new CursorLoader(getActivity(), HistoryProvider.CONTENT_URI, projection, null, null,
				"job DESC, _id DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursors, so swapCursor is used instead of changeCursor, which would
		// close the old one.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Binds history rows and keeps the ticked row ids for delete mode.
	 */
	private class HistoryAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		/**
		 * Holds the _id values of ticked rows.
		 */
		final HashSet<Long> tick = new HashSet<Long>();

		HistoryAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView fileName = (TextView) view.findViewById(R.id.file_name);
			fileName.setText(new File(cursor.getString(cursor.getColumnIndex("path"))).getName());

			TextView sender = (TextView) view.findViewById(R.id.sender);
			sender.setText(cursor.getString(cursor.getColumnIndex("Sender")));

			// Only the selectable layout has history_checkbox.
			if (deleteMode) {
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.history_checkbox);
				checkbox.setChecked(tick.contains(cursor.getLong(cursor.getColumnIndex("_id"))));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only newly built views take the current mode's layout; getView below makes sure old
			// ones are not reused across a mode change.
			return mInflater.inflate(deleteMode ? R.layout.history_list_item_selectable
					: R.layout.history_list_item, parent, false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when its layout matches the current mode; the
			// presence of history_checkbox marks the selectable layout.
			if (convertView != null
					&& (convertView.findViewById(R.id.history_checkbox) != null) != deleteMode)
				convertView = null;
			return super.getView(position, convertView, parent);
		}
	}
}
