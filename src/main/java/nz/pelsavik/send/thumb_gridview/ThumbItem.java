/*
 * Holds one media entry for the thumbnail grid: its store id, file path, grid position and
 * selection state. It also holds the views last bound to it and its cached bitmap. The adapter
 * sets the views on each bind and the loader reads them.
 */
package nz.pelsavik.send.thumb_gridview;

import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.ImageView;

public class ThumbItem {
	private final int id;
	private final String path;
	private int position;
	private boolean selected = false;
	private ImageView imageView;
	private CheckBox checkbox;
	/**
	 * Null until the loader stores a thumbnail, and once set, later binds draw it at once without
	 * a store lookup.
	 */
	private Bitmap bitmap;
	
	public ThumbItem(int id, String path, int position) {
		this.id = id;
		this.path = path;
		this.position = position;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getPath() {
		return this.path;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	
	public ImageView getImageView() {
		return this.imageView;
	}
	
	public void setCheckBox(CheckBox checkbox) {
		this.checkbox = checkbox;
	}
	
	public CheckBox getCheckBox() {
		return this.checkbox;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
