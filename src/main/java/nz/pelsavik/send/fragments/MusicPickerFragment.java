/*
 * Shows a modal dialog that lists the device's music tracks from the media store and passes the
 * checked tracks' files to the hosting send activity. onCreateDialog builds the dialog, starts or
 * restarts a cursor loader and attaches the adapter. onCreateLoader queries external audio rows
 * flagged as music, and onLoadFinished swaps the resulting cursor into the adapter. Tapping a row
 * toggles its entry in the adapter's position-to-File map, which bindView reads to set each
 * checkbox. Select hands the map's files on, and onDetach destroys the loader.
 */
package nz.pelsavik.send.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.activities.SendActivity;

public class MusicPickerFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private int count;
	private ListView list;
	private Cursor mCursor;
	private MusicAdapter adapter;
	/**
	 * Loader ID used by initLoader or restartLoader in onCreateDialog and by destroyLoader in
	 * onDetach, so all three calls address the same loader.
	 */
	private final static int MUSIC_PICKER_LOADER = 3;
	
	public static MusicPickerFragment newInstance(int title) {
		MusicPickerFragment frag = new MusicPickerFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        final ContextThemeWrapper ctw = new ContextThemeWrapper( getSherlockActivity(), R.style.Theme_Sherlock_Light_Dialog );
        
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw)
        	.setTitle("Pick music to send")
        	.setPositiveButton("Select", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// With nothing checked, the dialog shows a toast and closes without calling
        			// the activity.
        			if(!adapter.hasSelectedItems()) {
        				Toast.makeText(getSherlockActivity().getApplicationContext(), "Nothing was picked", Toast.LENGTH_SHORT).show();
        				dismiss();
        				return;
        			}
        			
               	 	((SendActivity) getSherlockActivity()).onFileSelected(adapter.getSelectedFilePath());
               	 	dismiss();       	 	         	 	
        		}
        	})
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dismiss();
                }
            });
        
        
       LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
       // An existing loader that is not reset is restarted so the query runs again. Otherwise a
       // new one is created. Either way, callbacks go to this fragment.
       Loader<Cursor> loader = getLoaderManager().getLoader(MUSIC_PICKER_LOADER);
       if (loader != null && !loader.isReset()) {
       	getLoaderManager().restartLoader(MUSIC_PICKER_LOADER, null, this);
       } else {
       	getLoaderManager().initLoader(MUSIC_PICKER_LOADER, null, this);
       }
       // The adapter starts with no cursor, so rows appear only once onLoadFinished swaps one in.
       adapter = new MusicAdapter(getSherlockActivity().getApplicationContext(), null,
               CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
       View v = inflater.inflate(R.layout.music_fragment_layout, null);
       builder.setView(v);
       
       list = (ListView)v.findViewById(R.id.music_list);
       list.setAdapter(adapter);
       list.setOnItemClickListener(new OnListItemClickListener());
       
       AlertDialog dialog = builder.create();
	   // Back and outside taps are ignored, so only Select or Cancel closes the dialog. The
	   // fragment's own flag is set, as onActivityCreated hands it to the dialog.
	   setCancelable(false);
       dialog.setCanceledOnTouchOutside(false);
      
       return dialog;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}
	
	@Override
	public void onDetach() {
		getLoaderManager().destroyLoader(MUSIC_PICKER_LOADER);
		super.onDetach();
	}
	
	/**
	 * Toggles the tapped position in tick. A position already present is removed; otherwise the
	 * File from getItem is stored. notifyDataSetChanged then makes bindView redraw the checkboxes.
	 */
	private final class OnListItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(adapter.tick.containsKey(position)) {
				adapter.tick.remove(position);
			} else {
				adapter.tick.put(position, adapter.getItem(position));
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// DATA holds the path that getItem turns into a File. _ID is the column CursorAdapter
		// requires.
		String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME , MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.DATA};
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The selection keeps only rows whose IS_MUSIC flag is 1. No sort order is given, so rows
		// come in the provider's default order.
		String query =  MediaStore.Audio.Media.IS_MUSIC + " = 1";
		return new CursorLoader(getSherlockActivity(), uri, projection, query, null, null);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mCursor = cursor;
		adapter.swapCursor(cursor);
	
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor so it stops reading the one the loader is releasing.
		adapter.swapCursor(null);
	}
	
	/**
	 * Binds each cursor row to a music_list_item view. Checked rows are kept in tick, keyed by
	 * cursor position, with the track's File as the value.
	 */
	public class MusicAdapter extends CursorAdapter {
		private LayoutInflater inflater=null;
		private boolean shouldLoadImages = true;
		private int SelectedPosition;
		public HashMap<Integer, File> tick;
		private int dataIndex;
		private Context context;
		
		public MusicAdapter(Context context, Cursor c, int flags){
			super(context, c, flags);
			this.context = context;
			inflater = LayoutInflater.from(context);
			tick = new HashMap<Integer, File>();
		}
		
		public boolean hasSelectedItems() {
			if(tick.size() > 0) {
				return true;
			} else {
				return false;
			}
		}
		
		public int getSelectedItemsCount() {
			return tick.size();
		}
		
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = (TextView) view.findViewById(R.id.song_name);
			int nameCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
			name.setText(cursor.getString(nameCol));
			
			TextView artist = (TextView) view.findViewById(R.id.artist);
			int artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			artist.setText(cursor.getString(artistCol));
			
			CheckBox checkbox = (CheckBox)view.findViewById(R.id.song_checkbox);
			
			// The checkbox is set in both directions because a recycled view may still show the
			// previous row's state.
			if(tick.containsKey(cursor.getPosition())) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.music_list_item, parent, false);
		}
		
		/**
		 * Copies tick's values into a new list. An empty map gives an empty list.
		 */
		public ArrayList<File> getSelectedFilePath() {
			ArrayList<File> music = new ArrayList<File>();
			Iterator<File> iterator = tick.values().iterator();
			while(iterator.hasNext()) {
				music.add(iterator.next());
			}
			return music;
		}
		
		@Override
		public File getItem(int position) {
		 	// Moves the adapter's own cursor to the position as a side effect, then builds a File
		 	// from that row's DATA path.
		 	Cursor cursor = getCursor();
		 	dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			cursor.moveToPosition(position);
			return new File(cursor.getString(dataIndex));
		}
		
	}
	
}
