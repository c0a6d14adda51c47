/*
 * Lists stored pairs from PairProvider. Tapping a pair connects to it; in delete mode, rows can be
 * checked and then deleted. onActivityCreated starts the loader and attaches the adapter, and
 * onLoadFinished gives the cursor to the adapter and keeps it in mCursor for taps. The Delete menu
 * item sets deleteMode and starts an action mode, during which rows use a selectable layout and
 * taps toggle positions in the adapter's tick list. A normal tap copies the row's name, addresses
 * and Wi-Fi Direct flag into static fields on Send, starts SendActivity and finishes this
 * activity.
 */
package nz.pelsavik.send.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.databases.PairDatabase;
import nz.pelsavik.send.databases.PairProvider;

public class PairPickerFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {
	
	private Cursor mCursor;
	private PairAdapter adapter; 
	Context context;
	Activity activity;
	private PairDatabase pairDatabase;
	private String bluetooth_address,pair_name;
	private static final int PAIR_PICKER_LOADER = 1;
	/**
	 * Read by the click handler and by newView, bindView and getView. It is set by onDeleteAction
	 * and cleared in onDestroyActionMode.
	 */
	private boolean deleteMode = false;
	private ActionMode mMode;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Send.clearStatus();
		activity = getSherlockActivity();
		context = getSherlockActivity().getApplicationContext();
		getLoaderManager().initLoader(PAIR_PICKER_LOADER, null, this);
		setHasOptionsMenu(true);
		
		// The content observer, with the notification URI set in onLoadFinished, lets deletes on
		// CONTENT_URI refresh the list.
		adapter = new PairAdapter(getSherlockActivity().getApplicationContext(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new onItemClick());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A single menu item that appears in the action bar with its text when there is room.
		menu.add("Delete").setIcon(R.drawable.discard).setOnMenuItemClickListener(new onDeleteAction()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pair_fragment_layout, null);
		
	}
	
	public class onItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(deleteMode) {
				// tick holds Integer positions. remove(new Integer(position)) removes by value,
				// because remove(int) would remove by index. For example, tapping row 5 in a
				// two-item list removes the value 5 instead of failing on index 5.
				if(adapter.tick.contains(position)) {
					adapter.tick.remove(new Integer(position));
				} else {
					adapter.tick.add(position);
				}
				// The title shows the current count, so two checked rows give "2 selected".
				mMode.setTitle(adapter.tick.size() + " selected");
				adapter.notifyDataSetChanged();
			} else {
				// The tapped row is read from mCursor by position. Wifi_Direct is stored as an
				// int, where 1 means available.
				mCursor.moveToPosition(position);
				
				int bt = 	mCursor.getColumnIndex("Bluetooth_MAC");
				int name = 	mCursor.getColumnIndex("Name");
				int wifi = mCursor.getColumnIndex("Wifi_MAC");
				int wifi_direct = mCursor.getColumnIndex("Wifi_Direct");
				Send.RECEIVE_NAME = mCursor.getString(name);
				Send.remote_wifi_direct_available = mCursor.getInt(wifi_direct) == 1;
				Send.BT_REMOTE_ADDRESS = mCursor.getString(bt); 
				Send.WIFI_REMOTE_MAC_ADDRESS = mCursor.getString(wifi);
				
				connect();
				
				getSherlockActivity().finish();
			}
		}
		
	}
	
	public class onDeleteAction implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// No action mode starts on an empty list. Returning false means the click is not
			// reported as consumed.
			if(adapter.getCount() != 0) {
				deleteMode = true;
				mMode = getSherlockActivity().startActionMode(new DeleteActionMode());
				// invalidate runs onPrepareActionMode, which stores the mode and refreshes the
				// list so rows are rebuilt with checkboxes.
				mMode.invalidate();
			}
			return false;
		}
	}

	private final class DeleteActionMode implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The item is matched by its title, so the text must equal the string added in
			// onCreateActionMode.
			if(item.getTitle().toString().equals("Delete")) {
				// All _id values are read from the current cursor before any delete runs. One
				// toast is shown per delete, so three checked pairs give three toasts.
				int[] id = adapter.getSelectedPairs();
				if(id.length != 0) {
					ContentResolver cr = activity.getContentResolver();
				  	Uri uri = PairProvider.CONTENT_URI;
				  	for(int i=0;i<id.length;i++) {
						// The row id is concatenated into the selection string.
						cr.delete(uri, "_id = " + id[i], null);
					    Toast.makeText(context, "Pair deleted", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "Nothing was selected", Toast.LENGTH_SHORT).show();
				}
			}
			// Finishing the mode in every case runs onDestroyActionMode, which leaves delete mode
			// and clears the selection.
			mode.finish();
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Delete");
			mode.setTitle("0 selected");
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			deleteMode = false;
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
			mMode = null;
			
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mMode = mode;
			adapter.notifyDataSetChanged();
			// Returning false reports that the menu was not changed.
			return false;
		}
		
		
	};
	
	/**
	 * Builds an intent for SendActivity that copies this activity's intent action, type and
	 * extras. It then sets the boolean field toSendActivity on Send.PairPickerClass through
	 * reflection before starting SendActivity.
	 */
	private void connect() {
		new SendFileManager();
		Intent sendIntent = new Intent(getActivity(),SendActivity.class);
		Intent intent =  getSherlockActivity().getIntent();
		sendIntent.setAction(intent.getAction());
		sendIntent.setType(intent.getType());
		sendIntent.putExtras(intent);
		
		try {
			Field toSendActivity = Send.PairPickerClass.getDeclaredField("toSendActivity");
			// For a static field, Field.setBoolean ignores the object argument.
			toSendActivity.setBoolean(Send.PairPickerClass.getClass(), true);
		} catch (NoSuchFieldException e) {
			// Reflection exceptions are only printed, so SendActivity still starts.
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		startActivity(sendIntent);
		
			
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// _id is needed by CursorAdapter and getId. The other names must match the columns read in
		// onItemClick and bindView.
		String[] projection = {"_id", "Name", "Device_Name", "Device_Type", "Bluetooth_MAC", "Wifi_Direct", "Wifi_MAC"};
		return new CursorLoader(getActivity(), PairProvider.CONTENT_URI, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mCursor = cursor;
		mCursor.setNotificationUri(context.getContentResolver(), PairProvider.CONTENT_URI);
		adapter.swapCursor(cursor);		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
		
	}
	
	/**
	 * tick holds the list positions of checked rows. Toggling in onItemClick keeps duplicates out.
	 */
	public class PairAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;
		public ArrayList<Integer> tick;
		
	     public PairAdapter(Context context, Cursor c, int flags) {
	         super(context, c, flags);
	         mInflater = LayoutInflater.from(context);
	         tick = new ArrayList<Integer>();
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
	 	
	 	/**
	 	 * Maps each checked position to its _id through getId, in the order the rows were checked.
	 	 * For example, tick [4, 1] yields the ids at rows 4 and then 1.
	 	 */
	 	public int[] getSelectedPairs() {
	 		int[] id = new int[tick.size()];
	 		Iterator<Integer> itr = tick.iterator();
	 		int i=0;
	 		while(itr.hasNext()) {
	 			id[i] = getId(itr.next());
	 			i++;
	 		}
	 		
	 		return id;
	 	}
	 	
	 	
	 	public void clearSelection() {
	 		tick.clear();
	 	}

	     @Override
	     public void bindView(View view, Context context, Cursor cursor) {
	    	 TextView Name = (TextView) view.findViewById(R.id.Name);
	         Name.setText(cursor.getString( cursor.getColumnIndex( "Name")));
	         
	         TextView Device = (TextView) view.findViewById(R.id.Device);
	         Device.setText(cursor.getString( cursor.getColumnIndex( "Device_Name")));
	         
	         ImageView Icon = (ImageView) view.findViewById(R.id.device_icon);
	         // Only "android" has an icon; other types are cleared, as the view may be a recycled
	         // android row.
	         if(cursor.getString( cursor.getColumnIndex( "Device_Type")).equals("android")) {
	        	 Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.android);
	         	 Icon.setImageBitmap(bm);
	         } else Icon.setImageDrawable(null);
	         
	         // Checkboxes are only touched in delete mode, when rows come from the selectable
	         // layout.
	         if(deleteMode) {
	        	 CheckBox checkbox = (CheckBox)view.findViewById(R.id.pair_checkbox);
		 			
		 			if(tick.contains(cursor.getPosition())) {
		 				checkbox.setChecked(true);
		 			} else if (checkbox != null){
		 				checkbox.setChecked(false);
		 			}
	         }
	     }

	     @Override
	     public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    	 View view;
	    	 
	    	 // The layout depends on the mode at inflation time. getView discards recycled views
	    	 // of the wrong kind.
	    	 if(deleteMode) {
	    		 view = mInflater.inflate(R.layout.pair_list_item_selectable, parent, false);
	    	 } else {
	    		 view = mInflater.inflate(R.layout.pair_list_item, parent, false);
	    	 }
	    	 
	         return view;
	     }
	     
		 public int getId(int position) {
			 // Moves the adapter's cursor, which is also the one bindView and getView use.
			 Cursor cursor = getCursor();
			 int idIndex = cursor.getColumnIndex("_id");
			 cursor.moveToPosition(position);
			 return cursor.getInt(idIndex);
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
		     // Inside this inner class, mDataValid and mCursor are CursorAdapter's inherited
		     // fields, not the fragment's. The method follows CursorAdapter's own getView but adds
		     // the layout check.
		     if (!mDataValid) {
		         throw new IllegalStateException("this should only be called when the cursor is valid");
		     }
		     if (!mCursor.moveToPosition(position)) {
		         throw new IllegalStateException("couldn't move cursor to position " + position);
		     }

		     // Recycled rows are only reused when their layout matches the current mode
		     View v = convertView;
		     if (convertView == null) {
		         v = newView(mContext, mCursor, parent);
		     } else if(deleteMode) {
		    	 // The presence of pair_checkbox identifies the selectable layout. In delete mode
		    	 // a recycled plain row is replaced, and outside it a recycled selectable row is
		    	 // replaced.
		    	 if(convertView.findViewById(R.id.pair_checkbox) == null) {
		    		 v = newView(mContext, mCursor, parent);
		    	 }
		     } else if(convertView.findViewById(R.id.pair_checkbox) != null) {
		    	 v = newView(mContext, mCursor, parent);
		     }
		     bindView(v, mContext, mCursor);
		     return v;
		 }
		 
	 }
}
