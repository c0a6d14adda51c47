/*
 * Shows a dialog that browses external storage. The item listener calls open() for folders and
 * toggles files in the adapter's ticked set. open() lists and sorts a folder, then hands it to
 * FileAdapter. The ticked set outlives folder changes, so files from several folders can be
 * picked. Select gives them to the host SendActivity in tick order, and only Select or Cancel
 * closes the dialog.
 */
package nz.pelsavik.send.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import nz.pelsavik.send.R;
import nz.pelsavik.send.activities.SendActivity;

/**
 * Dialog for browsing external storage. Folders open on tap, files are ticked on tap, and Select
 * passes the ticked files to the host SendActivity.
 */
public class FilePickerFragment extends SherlockDialogFragment {

	/**
	 * Top of browsing; no ".." row is shown here, so the user cannot climb above it.
	 */
	private File root;
	/**
	 * The folder on screen, used by the ".." row to find its parent.
	 */
	private File current;
	private FileAdapter adapter;

	/**
	 * The title argument is stored but the dialog sets its own fixed title.
	 */
	public static FilePickerFragment newInstance(int title) {
		FilePickerFragment frag = new FilePickerFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ContextThemeWrapper ctw = new ContextThemeWrapper(getSherlockActivity(), R.style.Theme_Sherlock_Light_Dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctw)
			.setTitle("Pick files to send")
			.setPositiveButton("Select", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Checked first, so an empty pick never reaches SendActivity.
					if (adapter.ticked.isEmpty()) {
						Toast.makeText(getSherlockActivity().getApplicationContext(), "Nothing was picked", Toast.LENGTH_SHORT).show();
						dismiss();
						return;
					}
					((SendActivity) getSherlockActivity()).onFileSelected(new ArrayList<File>(adapter.ticked));
					dismiss();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismiss();
				}
			});

		View v = LayoutInflater.from(ctw).inflate(R.layout.file_fragment_layout, null);
		builder.setView(v);

		// Must be set before open(root), which compares each folder with it to decide on the ".."
		// row.
		root = Environment.getExternalStorageDirectory();
		adapter = new FileAdapter(ctw);
		ListView list = (ListView) v.findViewById(R.id.file_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = adapter.getItem(position);
				if (file == null) {
					// the ".." row
					open(current.getParentFile());
				} else if (file.isDirectory()) {
					open(file);
				} else {
					// Set.remove returns false when the file was not ticked, so one tap ticks an
					// unticked file and unticks a ticked one.
					if (!adapter.ticked.remove(file))
						adapter.ticked.add(file);
					adapter.notifyDataSetChanged();
				}
			}
		});
		// Needs adapter and the click listener in place first.
		open(root);

		AlertDialog dialog = builder.create();
		// Only Select or Cancel closes the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** Lists a folder: sub-folders first, then files, each by name. */
	private void open(File dir) {
		// A folder with no parent gives null here, and the view stays where it is.
		if (dir == null)
			return;
		current = dir;
		File[] files = dir.listFiles();
		// listFiles returns null for an unreadable folder; it is shown as empty.
		if (files == null)
			files = new File[0];
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				// Folders sort before files, then by name ignoring case, e.g. b/, C/, a.txt,
				// B.txt.
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// The ".." row appears everywhere except at root.
		adapter.setFiles(files, !dir.equals(root));
	}

	/**
	 * Lists one folder, with an optional leading ".." row, and keeps the ticked files across
	 * folders.
	 */
	private static class FileAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private File[] files = new File[0];
		private boolean hasUp;
		/** Ticked files, kept while browsing other folders. */
		final Set<File> ticked = new LinkedHashSet<File>();

		FileAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		void setFiles(File[] files, boolean hasUp) {
			this.files = files;
			this.hasUp = hasUp;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// With ".." shown, a folder of 3 entries gives 4 rows.
			return files.length + (hasUp ? 1 : 0);
		}

		/** Returns null for the ".." row. */
		@Override
		public File getItem(int position) {
			if (hasUp)
				return position == 0 ? null : files[position - 1];
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = inflater.inflate(R.layout.file_list_item, parent, false);
			TextView name = (TextView) view.findViewById(R.id.file_name);
			CheckBox box = (CheckBox) view.findViewById(R.id.file_checkbox);
			File file = getItem(position);
			if (file == null) {
				name.setText("..");
				// Only plain files can be ticked; ".." and folders hide the box.
				box.setVisibility(View.GONE);
			} else if (file.isDirectory()) {
				name.setText(file.getName() + "/");
				box.setVisibility(View.GONE);
			} else {
				name.setText(file.getName());
				box.setVisibility(View.VISIBLE);
				box.setChecked(ticked.contains(file));
			}
			return view;
		}
	}
}
