/*
 * Feeds a grid of media thumbnails from a map keyed by grid position, and tracks ticked positions.
 * Each bound row hands its image view and check box to the matching ThumbItem, which then goes to
 * a ThumbLoader. The loader is built here with the grid and this adapter so it can check which
 * positions are still on screen. getCount reports zero until the map posted by setThumbItems is
 * swapped in.
 */
package nz.pelsavik.send.thumb_gridview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import nz.pelsavik.send.R;

public class ThumbAdapter extends BaseAdapter {
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	
	private Context context;
	private LayoutInflater inflater = null;
	private int SelectedPosition;
	private ThumbLoader thumbLoader;
	private boolean shouldLoadImages = true;
	private int dataIndex;
	/**
	 * Public list of selected positions that nothing here adds to; each entry must be a key in
	 * thumbItems for getSelectedFilePath to resolve it.
	 */
	public ArrayList<Integer> tick;	
	public HashMap<Integer, ThumbItem> thumbItems;	
	private Handler mHandler;
    private ViewHolder holder;
	
	// Constructor
	public ThumbAdapter(Context context, int TYPE, GridView grid) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		tick = new ArrayList<Integer>();
		
		// Bound to the main looper, so setThumbItems may be called from any thread.
		mHandler = new Handler(Looper.getMainLooper());
		holder = new ViewHolder();
		this.thumbLoader = new ThumbLoader(this.context, grid, this, TYPE);
	}

	public void setThumbItems(final HashMap<Integer, ThumbItem> thumbItems) {
		// The map is kept by reference, so later changes to it show up in the grid on the next
		// refresh. It is swapped in on the UI thread, with the refresh, so a layout before the
		// refresh still reads the map its count came from.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ThumbAdapter.this.thumbItems = thumbItems;
				notifyDataSetChanged();
			}			
		});
	}
	
	/**
	 * Stopping is one-way, as the loader offers no way to restart.
	 */
	public void onFragmentDismissed() {
		thumbLoader.stop();
	}
	
	public boolean hasSelectedItems() {
		return tick.size() > 0;
	}
	
	public int getSelectedItemsCount() {
		return tick.size();
	}
	
	public ArrayList<File> getSelectedFilePath() {
		ArrayList<File> photos = new ArrayList<>();
		for (int position : tick) {
			photos.add(getItem(position));
		}
		return photos;
	}
	
	@Override
	public int getCount() {		
		return (thumbItems != null) ? thumbItems.size() : 0;
	}

	@Override
	public File getItem(int position) {
		// A new File is built on each call, and position must be a key in the map.
		return new File(thumbItems.get(position).getPath());
	}
	
	@Override
	public long getItemId(int position) {
		return thumbItems.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbItem thumbItem = this.thumbItems.get(position);
		if (convertView == null && this.thumbItems != null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.photo_grid_item, null);			
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewThumb);		
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.imageTick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows are recycled, so the item is rebound to this row's views before loading, and the
		// loader writes into whichever views the item holds when it runs.
		thumbItem.setImageView(holder.imageView);
		thumbItem.setCheckBox(holder.checkbox);
		this.thumbLoader.loadThumb(thumbItem);		
		return convertView;
	}
	
	public class ViewHolder {
		public ImageView imageView;
		public CheckBox checkbox;
	}
}
