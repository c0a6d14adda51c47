/*
 * Shows a dialog with a grid of either photos or videos from the device's media store and hands
 * the one the user picks to the host activity. The type argument picks the loader id, title and
 * query. When the first load finishes, LoadThumbThread copies the cursor rows into thumbItems and
 * passes the map to ThumbAdapter. Taps on the grid toggle entries in the adapter's tick list, and
 * Select passes the adapter's chosen path to SendActivity.onFileSelected. The host must be a
 * SendActivity, and the adapter is told when the dialog goes away.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.HashMap;

import nz.pelsavik.send.R;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.thumb_gridview.ThumbAdapter;
import nz.pelsavik.send.thumb_gridview.ThumbItem;

public class ThumbPickerFragment extends SherlockDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /*
     * Constants for alias
     */
    public static final int TYPE_PHOTO = 0;
    /**
     * These are the values accepted as newInstance's type argument; any other value leaves TYPE
     * and LOADER as they were, which is 0 on a fresh fragment.
     */
    public static final int TYPE_VIDEO = 1;

    /*
     * Loader for target dialog
     */
    private static final int PHOTO_PICKER_LOADER = 1;
    /**
     * The two loaders have different ids, so the photo and video pickers keep separate loaders in
     * the fragment's LoaderManager.
     */
    private static final int VIDEO_PICKER_LOADER = 2;


    /*
     * Local var
     */
    private int TYPE;
    private int LOADER;
    private ThumbAdapter adapter;
    private GridView grid;
    /**
     * Stays null until the first load finishes. Keys are cursor row positions in sort order, which
     * are also the grid positions the click listener uses.
     */
    private HashMap<Integer, ThumbItem> thumbItems;

    /*
     * Create dialog window with arguments designating the title and the type of dialog
     */
    public static ThumbPickerFragment newInstance(int title, int type) {
        ThumbPickerFragment frag = new ThumbPickerFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The retained instance keeps thumbItems across configuration changes, so the recreated
        // dialog's onLoadFinished takes the refresh branch instead of rebuilding the map.
        setRetainInstance(true);
        // if type photo or video
        switch (getArguments().getInt("type")) {
            case TYPE_PHOTO:
                TYPE = TYPE_PHOTO;
                LOADER = PHOTO_PICKER_LOADER;
                break;
            case TYPE_VIDEO:
                TYPE = TYPE_VIDEO;
                LOADER = VIDEO_PICKER_LOADER;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

        // set title
        switch (TYPE) {
            case TYPE_PHOTO:
                builder.setTitle("Pick photo to send");
                break;
            case TYPE_VIDEO:
                builder.setTitle("Pick video to send");
                break;
        }

        builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With nothing ticked, the dialog only shows a toast and closes, so the activity
                // gets no callback.
                if (!adapter.hasSelectedItems()) {
                    Toast.makeText(getSherlockActivity().getApplicationContext(),
                            "Nothing was picked", Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    ((SendActivity) getSherlockActivity()).onFileSelected(adapter.getSelectedFilePath());
                    dismiss();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dismiss();
            }
        });

        LayoutInflater inflater =
                (LayoutInflater) getSherlockActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.thumb_fragment_layout, null);
        builder.setView(v);

        grid = (GridView) v.findViewById(R.id.gridView);

        // The adapter must exist before the loader starts, because both branches of onLoadFinished
        // call adapter.setThumbItems.
        adapter = new ThumbAdapter(getSherlockActivity().getApplicationContext(),
                TYPE, grid);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new OnGridItemClickListener());

        // Set up loader
        Loader<Cursor> loader = getLoaderManager().getLoader(LOADER);
        // A live loader with this id is restarted so the query runs again; otherwise initLoader
        // creates it. Either way, results come back through this fragment's onCreateLoader and
        // onLoadFinished.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(LOADER, null, this);
        } else {
            getLoaderManager().initLoader(LOADER, null, this);
        }

        AlertDialog dialog = builder.create();
        // Only the two buttons close the dialog; back and touches outside are ignored. The
        // fragment's own flag is set, as onActivityCreated hands it to the dialog.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The no-title style keeps a second title from being drawn above the AlertDialog's own
        // title.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
    }

    @Override
    public void onDetach() {
        // Destroying the loader releases its cursor. LOADER is the same id chosen in
        // onCreateDialog.
        getLoaderManager().destroyLoader(LOADER);
        super.onDetach();
        adapter.onFragmentDismissed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(getDialog());
        adapter.onFragmentDismissed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // The query is chosen by TYPE rather than by the id argument; each TYPE maps to exactly
        // one loader id.
        switch (TYPE) {
            case TYPE_PHOTO:
                String[] projection = {MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_TAKEN};
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // LIKE with % on both sides keeps only images whose file path contains DCIM.
                // Photos are sorted newest first by date taken, while videos are unfiltered and
                // sorted by date added.
                String query = MediaStore.Images.Media.DATA + " LIKE \"%DCIM%\"";

                cursorLoader = new CursorLoader(getSherlockActivity(), uri,
                        projection, query, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
                break;
            case TYPE_VIDEO:
                projection = new String[]{MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DATE_ADDED};
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                cursorLoader = new CursorLoader(getSherlockActivity(), uri,
                        projection, null, null,
                        MediaStore.Video.Media.DATE_ADDED + " DESC");
                break;

        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // If fragment is just created then process
        if (thumbItems == null && cursor != null) {
            new LoadThumbThread(cursor).run();
        } else if (cursor != null && !thumbItems.isEmpty()) {
            // otherwise just refresh adapter

            // Set the thumbitems into the adapter
            adapter.setThumbItems(thumbItems);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Copies the id and path of every cursor row into thumbItems. onLoadFinished runs it on the UI
     * thread, while the loader's cursor is still open and before the adapter reads the map.
     */
    public class LoadThumbThread extends Thread {

        private final Cursor cursor;
        /**
         * Indices come from the projection for the current TYPE; getColumnIndex would return -1
         * for a column the cursor lacks.
         */
        private int id_index;

        private int data_index;

        LoadThumbThread(Cursor ThumbCursor) {

            this.cursor = ThumbCursor;
            // Set the index for cursor after loading is complete
            switch (TYPE) {
                case TYPE_PHOTO:
                    id_index = cursor
                            .getColumnIndex(MediaStore.Images.Media._ID);
                    data_index = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    break;
                case TYPE_VIDEO:
                    id_index = cursor
                            .getColumnIndex(MediaStore.Video.Media._ID);
                    data_index = cursor
                            .getColumnIndex(MediaStore.Video.Media.DATA);
                    break;
            }

            // Load the thumbItems if it's the first time to load the file. This
            // will make the thread for retrieving bitmaps will run only at the
            // beginning. and it will only be executed once every time
            thumbItems = new HashMap<Integer, ThumbItem>();

            // On an empty cursor, moveToFirst fails and isAfterLast is true, so run adds no rows
            // and hands the adapter an empty map.
            cursor.moveToFirst();
        }

        @Override
        public void run() {

            int i = 0;
            while (!cursor.isAfterLast()) {

                int id = cursor.getInt(id_index);
                String path = cursor.getString(data_index);

                // Add new fileItem into hashmap
                thumbItems.put(i, new ThumbItem(id, path, i));
                i++;
                cursor.moveToNext();
            }

            // Set the thumbitems into the adapter
            adapter.setThumbItems(thumbItems);
        }
    }

    private final class OnGridItemClickListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // indexOf turns the position value into its place in tick, so remove takes out that
            // entry rather than whatever sits at index position.
            if (adapter.tick.contains(position)) {
                adapter.tick.remove(adapter.tick.indexOf(position));
                // Selection is kept in two places, the tick list and the item's selected flag, and
                // both are toggled together.
                adapter.thumbItems.get(position).setSelected(false);
            } else {
                adapter.tick.add(position);
                adapter.thumbItems.get(position).setSelected(true);
            }
            // Notify changes
            adapter.notifyDataSetChanged();
        }
    }
}
