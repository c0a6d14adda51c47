/*
 * Loads grid thumbnails one task at a time: each bind queues a task, and isRunning keeps a second
 * one from starting. When a task finishes on the UI thread, it draws its bitmap if its position is
 * still on screen. It then drops queued tasks that have scrolled away and starts the next visible
 * one, or clears isRunning if none are left. Bitmaps are cached on each ThumbItem, so a row shown
 * again is drawn at once. After stop, nothing new is queued and the queue is emptied.
 */
package nz.pelsavik.send.thumb_gridview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.LinkedList;

public class ThumbLoader {
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	
	private Context context;
	private GridView grid;
	private BaseAdapter adapter;
	/**
	 * Set only by stop and never reset; while it is set, loadThumb queues nothing and tasks skip
	 * the store lookup.
	 */
	private boolean stop;
	private ThumbItem thumbItem;
	
	private LinkedList<ThumbLoadTask> taskQueue; 
	private boolean isRunning = false;
	private final int TYPE;
	
	public ThumbLoader(Context context, GridView grid, BaseAdapter adapter, int TYPE) {
		this.context = context;
		this.grid = grid;
		this.adapter = adapter;
		this.TYPE = TYPE;
		this.taskQueue = new LinkedList<ThumbLoadTask>();
		this.stop = false;
	}
	
	public void loadThumb(ThumbItem thumbItem) {
		if (!this.stop) {
			thumbItem.getCheckBox().setChecked(thumbItem.isSelected());
			// The view is hidden first so a recycled row doesn't show the previous item's picture
			// before this item's bitmap is in place.
			thumbItem.getImageView().setVisibility(View.INVISIBLE);			
			boolean image_done = false;
			if (thumbItem.getBitmap() != null) {
				thumbItem.getImageView().setImageBitmap(thumbItem.getBitmap());
				image_done = true;
				thumbItem.getImageView().setVisibility(View.VISIBLE);
			}
			// A task is queued even when the bitmap was cached; it then only moves the queue on,
			// since image_done stops onPostExecute from drawing again.
			taskQueue.add(new ThumbLoadTask(thumbItem, image_done));
		}
		
		if (!isRunning && !taskQueue.isEmpty()) {
			isRunning = true;
			taskQueue.poll().execute();
		}
	}	
	
	public void stop() {
		this.stop = true;
		taskQueue.clear();		
	}
	
	public class ThumbLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private ThumbItem thumbItem;
		private ImageView imageView;
		private volatile int position;
		private boolean selected;
		private CheckBox checkbox;
		private boolean image_done;
		public ThumbLoadTask(ThumbItem thumbItem, boolean image_done) {
			this.thumbItem = thumbItem;
			this.position = thumbItem.getPosition();
			this.image_done = image_done;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			ThumbItem item = this.thumbItem;
			imageView = item.getImageView();
			position = item.getPosition();
			selected = item.isSelected();
			checkbox = item.getCheckBox();
			if (!stop && !image_done) {
				// An id of zero gets no store lookup, so that item keeps a null bitmap.
				if (item.getBitmap() == null && item.getId() != 0) {
					if (TYPE == TYPE_PHOTO) {						
						item.setBitmap(MediaStore.Images.Thumbnails.getThumbnail(
								context.getContentResolver(),
								item.getId(), 
								MediaStore.Images.Thumbnails.MICRO_KIND, 
								null));
					} else if (TYPE == TYPE_VIDEO) {
						item.setBitmap(MediaStore.Video.Thumbnails.getThumbnail(
								context.getContentResolver(),
								item.getId(), 
								MediaStore.Video.Thumbnails.MICRO_KIND, 
								null));
					}
				}
			}
			return item.getBitmap();
		}
		
		@SuppressLint("NewApi") 
		@Override
	    protected void onPostExecute(Bitmap bitmap) {
	        super.onPostExecute(bitmap);	       
	        // The position was fixed when the ThumbItem was built; for example, with rows 12 to 23
	        // visible, a task for position 30 is not drawn.
	        if (grid.getFirstVisiblePosition() <= position 
					&& grid.getLastVisiblePosition() >= position && !image_done) {				
				imageView.setImageBitmap(bitmap);
				thumbItem.getImageView().setVisibility(View.VISIBLE);	
			}
	        // Skip queued tasks whose positions have scrolled out of view
	        ThumbLoadTask nextTask = taskQueue.poll();
	        while (nextTask != null) {
	        	if (grid.getFirstVisiblePosition() <= nextTask.getPosition() 
						&& grid.getLastVisiblePosition() >= nextTask.getPosition()) {
	        		break;
	        	} else {
	        		nextTask = taskQueue.poll();
	        	}
	        }
	        if (nextTask != null) {
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        		nextTask.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void) null);
		        } else {
		        	nextTask.execute();
		        }
	        } else {
	        	isRunning = false;
	        }
	    }
		
		public int getPosition() {
			return position;
		}
	}
}
