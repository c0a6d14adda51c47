/*
 * Runs the screen for sending files: the user fills the shared file list, either by tapping four
 * regions of a ring to open picker fragments or by sharing content into the activity from another
 * app, and then starts a send. The file list (`Send.mSendFileManager`) and the connection service
 * (`Send.mSendConnectionManager`) live in static fields of `Send`, so they outlast this activity
 * across rotation and restarts. Sending goes through managed dialogs in order: `DIALOG_SEND`
 * starts the connection search, then `DIALOG_WAITING` waits for the receiver to accept, and
 * `showTransferDialog` builds the progress dialog that the file manager updates. Lifecycle
 * callbacks register the Bluetooth pairing receiver, tell the connection service when the screen
 * leaves, and save and restore transfer progress.
 */
package nz.pelsavik.send.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.AnimatorSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendConnectionManager.CONN_TYPE;
import nz.pelsavik.send.connections.SendConnectionManager.SendListener;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.fragments.FilePickerFragment;
import nz.pelsavik.send.fragments.MusicPickerFragment;
import nz.pelsavik.send.fragments.ThumbPickerFragment;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.EmailHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiHelper;

/* Main activity when sending files */
@SuppressWarnings("deprecation")
public class SendActivity extends SherlockFragmentActivity {
    private final String TAG = SendActivity.class.getSimpleName();
    /**
     * Sets the ready button's side to 40% of the ring's width, and the ring's inner dead zone to
     * 40% of its half-width. Both give the same radius. For a 500 px frame, the button is 200 px
     * wide (radius 100) and touches closer than 100 px to the centre are ignored by
     * `flowListener`.
     */
    private final float SEND_BUTTON_RATIO = 0.4f;
    /**
     * Region codes read by `buttonListener` to choose which highlighted ring background to show.
     */
    private final int PHOTO = 0, MUSIC = 1, VIDEO = 2, BROWSE = 3;

    /**
     * `sendPressed` stops `onWindowFocusChanged` from resizing the ready button once a send has
     * started. `readyOn` records whether the button is currently faded in, so the fade animations
     * run only on a state change.
     */
    private boolean BEAM_MODE, orientationChange, sendPressed, readyOn,
            toPicker;

    /**
     * Set true in `onResume` and false in `onPause`, so other code can tell whether this screen is
     * visible.
     */
    public boolean foreground = true;

    private SendFileManager fileManager;
    private ActionBar actionBar;
    private BroadcastReceiver pairingRequestReceiver;

    /**
     * Public dialog ids for Bluetooth enabling. Only `DIALOG_ENABLE_BT` is shown here, through
     * `enableBt`, and `onCreateDialog` has no case for any of these ids.
     */
    public final int DIALOG_ENABLE_BT = 0, DIALOG_ENABLE_BT_WAIT = 1,
            DIALOG_ENABLE_BT_ERROR = 2;

    /**
     * Kept only so they can be written into the saved instance state.
     */
    private int wifiStatus, btStatus;
    /**
     * Ids for the managed dialogs built in `onCreateDialog`. `showDialog` builds each one once and
     * caches it until `removeDialog` is called for that id.
     */
    private final int DIALOG_WAITING = 3, DIALOG_TRANSFER_PROGRESS = 4,
            DIALOG_GET_PRO = 5, DIALOG_SEND_ACTION = 6, DIALOG_SEND = 7, DIALOG_TIMEOUT = 8;

    public ProgressDialog transferDialog;
    /**
     * `shownDialog` and the dialog widget fields below are reassigned by whichever dialog's show
     * listener ran last. The connection callbacks write through them, so they always refer to the
     * most recently shown dialog.
     */
    private AlertDialog shownDialog;
    private ImageButton readyButton;
    private ImageView flowFrame, dialogIconType, dialogIconBackground;
    private Animator readyAnimator;
    private AnimatorSet btAnimator, wifiAnimator;

    private Context context;
    private TextView dialogTitle;
    private Button sendButton;

    /**
     * True when the activity was started by another app sharing content. In that case no ring
     * layout is inflated, so every use of `flowFrame` or `readyButton` is guarded by this flag.
     */
    private boolean DIRECT_MODE;

    /**
     * `mItem` shows the file count. `mDelete` is created only when `onCreateOptionsMenu` runs with
     * at least one file already in the list.
     */
    private MenuItem mItem, mDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is set and the progress feature requested before any content view is
        // set, because `requestWindowFeature` must come before `setContentView`.
        ScreenOrientationHelper.setScreenOrientation(this);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Publishes this instance so that other code reached through `Send` can call back into it.
        // `onDestroy` clears the reference.
        Send.mSendActivity = SendActivity.this;

        context = this;
        this.fileManager = Send.mSendFileManager;

        // Get intent, action and MIME type
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        BEAM_MODE = intent.getBooleanExtra("Beam Mode", false);

        // The connection service is started only if it is not already running. The incoming intent
        // is retargeted with `setClass`, so its action, type and extras reach the service
        // unchanged.
        if (Send.mSendConnectionManager == null) {
            intent.setClass(this, SendConnectionManager.class);
            startService(intent);
        }

        DIRECT_MODE = false;

        // Direct Sharing
        if (((type != null) && Intent.ACTION_SEND.equals(action))
                || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            DIRECT_MODE = true;
            if (this.fileManager.getSize() == 0) {
                onDirectModeStarted(intent, action, type);
            }
        }

        if (!DIRECT_MODE) {
            setContentView(R.layout.send_screen);

            flowFrame = (ImageView) findViewById(R.id.flow_frame);
            flowFrame.setBackgroundResource(R.drawable.flow_background);
            flowFrame.setOnTouchListener(new flowListener());

            readyButton = (ImageButton) findViewById(R.id.button_send);
            readyButton.setAlpha(0);
            readyButton.setClickable(false);

            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (Send.RECEIVE_NAME != null) {
                actionBar.setTitle("Connecting to " + Send.RECEIVE_NAME);
            }
        } else {
            // In direct mode the activity shows a transparent empty layout, and only its dialogs
            // are visible over the sharing app.
            setTheme(R.style.Theme_Transparent);
            setContentView(R.layout.empty_layout);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Sizes the ready button square and centred in the ring, using the frame's width once
        // layout has measured it. Before the first layout pass the width is 0, so the button is
        // also 0 px wide.
        if (!DIRECT_MODE && !sendPressed) {
            int setMeasurement = (int) (flowFrame.getWidth() * SEND_BUTTON_RATIO);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    setMeasurement, setMeasurement, Gravity.CENTER);
            readyButton.setLayoutParams(params);
        }
        // The title-bar spinner is switched on at every focus change and is never turned off in
        // this class.
        setProgressBarIndeterminateVisibility(Boolean.TRUE);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // `onCreateOptionsMenu` returns false in direct mode, which keeps the menu hidden,
        // although the items are still added to it.
        boolean showMenu = true;
        mItem = menu.add("");

        mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // With an empty list only the prompt item exists. With files present, a clear item is also
        // added that wipes the list through `onCounterClick`.
        if (fileManager.getSize() == 0) {
            mItem.setTitle("Pick files to send");
        } else {
            mDelete = menu.add("Clear files").setIcon(
                    R.drawable.discard);

            mDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mDelete.setOnMenuItemClickListener(new onCounterClick());
        }

        if (DIRECT_MODE)
            showMenu = false;
        return showMenu;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rewrites the counter title each time the menu is prepared. For example, one file gives
        // "1 file selected (…)" and three give "3 files selected (…)", with the size text coming
        // from `getTotalSize`. With an empty list nothing changes, so the title set in
        // `onCreateOptionsMenu` stays.
        if (fileManager.getSize() == 1) {
            mItem.setTitle(fileManager.getSize() + " file selected ("
                    + fileManager.getTotalSize() + ")");
            mDelete.setVisible(true);
        } else if (fileManager.getSize() > 0) {
            mItem.setTitle(fileManager.getSize() + " files selected ("
                    + fileManager.getTotalSize() + ")");
            mDelete.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Tapping the action bar home button cancels any connection work, then returns to
            // `LaunchPad`. `FLAG_ACTIVITY_CLEAR_TOP` closes the activities stacked above an
            // existing `LaunchPad` instead of adding a new one.
            case android.R.id.home:
                Send.mSendConnectionManager.cancel();
                Intent intent = new Intent(this, LaunchPad.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onSendClick(View v) {
        // `v` may be null when direct mode calls this. A real button is disabled so it cannot open
        // a second send dialog. With an empty list only a toast is shown, so a share that resolved
        // to no usable files ends there.
        if (fileManager.getSize() == 0) {
            Toast.makeText(getApplicationContext(),
                    "There is nothing to send!", Toast.LENGTH_SHORT).show();
        } else {
            if (v != null) v.setEnabled(false);
            sendPressed = true;
            showDialog(DIALOG_SEND);
        }

    }

    /**
     * Turns the shared content into files, then either opens the send dialog straight away or, for
     * shared text, shows a spinner first.
     */
    public void onDirectModeStarted(Intent intent, String action, String type) {
        List<File> files = new ArrayList<File>();

        // Shared plain text has no file behind it, so it is written to a private file in the app's
        // files directory and that file is queued. This path skips the `isInAppDataDir` check used
        // for streams.
        if (type.equals("text/plain") && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null) {
                try {
                    FileOutputStream fOut = openFileOutput("Shared_Text.txt",
                            MODE_PRIVATE);
                    OutputStreamWriter osw = new OutputStreamWriter(
                            fOut);
                    osw.write(sharedText);
                    osw.flush();
                    osw.close();

                    File file = new File(getFilesDir().toString() + File.separator + "Shared_Text.txt");
                    files.add(file);
                    fileManager.addFiles(files);
                    // Shows the connecting spinner, then hands off to a worker thread that waits
                    // briefly for Wi-Fi before calling `onSendClick`.
                    showDialog(DIALOG_SEND_ACTION);
                    new onDirectModeConnected().start();
                } catch (IOException e) {
                }
            }
        } else {
            // A single share carries one URI in `EXTRA_STREAM`, and a multiple share carries a
            // list under the same key. Only the read that matches the action is used.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            ArrayList<Uri> uriList = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (Intent.ACTION_SEND.equals(action) && uri != null) {
                File file = null;
                if (uri.toString().contains("content://")) {
                    String path = getRealPathFromURI(uri);
                    if (path != null) file = new File(path);
                } else {
                    try {
                        file = new File(new URI(uri.toString()));
                    } catch (URISyntaxException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
                // Files that resolve to a location inside this app's own data directory are never
                // queued, and neither are files whose canonical path cannot be computed.
                if (file != null && !isInAppDataDir(file)) {
                    files.add(file);
                }
                fileManager.addFiles(files);
                onSendClick(null);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                    && uriList != null) {
                File file = null;
                // Resets `file` on every pass, so a URI that fails to resolve cannot re-add the
                // previous entry.
                for (Uri mUri : uriList) {
                    file = null;
                    if (mUri.toString().contains("content://")) {
                        String path = getRealPathFromURI(mUri);
                        if (path != null) file = new File(path);
                    } else {
                        try {
                            file = new File(new URI(mUri.toString()));
                        } catch (URISyntaxException e) {
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    if (file != null && !isInAppDataDir(file)) {
                        files.add(file);
                    }
                }
                fileManager.addFiles(files);
                onSendClick(null);
            }
        }
    }

    /**
     * Compares canonical paths, so `..` segments and symbolic links are resolved before the
     * comparison. The separator suffix matters. With a data dir of `/data/data/app`, the path
     * `/data/data/app/files/x` matches, but `/data/data/app2/x` does not. An `IOException` returns
     * true, so any file whose location cannot be checked counts as inside.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the media store's `DATA` column from the first row. It returns null if the query gives
     * no cursor, the column is absent or the cursor is empty. The cursor is closed on every path,
     * including when an exception is thrown.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null,
                null, null);
        if (cursor == null) return null;
        try {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } finally {
            cursor.close();
        }
    }

    public void onPickClick(View v) {
        // The general file browser is available only outside the lite build. The lite build shows
        // the upgrade prompt instead.
        if (!Send.IS_LITE) {
            // Any earlier picker with the same tag is removed in the same transaction that shows
            // the new one, so repeated taps never stack two copies of a picker.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("Pick_Files");
            if (prev != null) {
                ft.remove(prev);
            }
            FilePickerFragment.newInstance(1).show(ft, "Pick_Files");
        } else {
            showDialog(DIALOG_GET_PRO);
        }
    }

    public void onClickPhoto(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("Pick_Photo");
        if (prev != null) {
            ft.remove(prev);
        }
        ThumbPickerFragment.newInstance(1, ThumbPickerFragment.TYPE_PHOTO).show(ft, "Pick_Photo");
    }

    public void onClickVideo(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("Pick_Video");
        if (prev != null) {
            ft.remove(prev);
        }
        ThumbPickerFragment.newInstance(2, ThumbPickerFragment.TYPE_VIDEO).show(ft, "Pick_Video");
    }

    public void onClickMusic(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("Pick_Music");
        if (prev != null) {
            ft.remove(prev);
        }
        MusicPickerFragment.newInstance(1).show(ft, "Pick_Music");
    }
    
    /**
     * Adds the chosen files to the shared list, then refreshes the menu counter and fades in the
     * ready button if it was hidden.
     */
    public void onFileSelected(List<File> files) {
        this.fileManager.addFiles(files);
        invalidateOptionsMenu();
        readyButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Marks a configuration change so that `onPause` does not report the screen as paused to
        // the connection service. The flag is never reset in this class.
        orientationChange = true;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("btStatus", btStatus);
        savedInstanceState.putInt("wifiStatus", wifiStatus);

        // Transfer progress is saved only while a transfer dialog exists. Otherwise "max" and
        // "progress" are absent and read back as 0.
        if (transferDialog != null) {
            savedInstanceState.putInt("max", transferDialog.getMax());
            savedInstanceState.putInt("progress", transferDialog.getProgress());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        invalidateOptionsMenu();
        readyButton();
        // While a transfer is running and has not been cancelled, the progress dialog is rebuilt
        // with the saved values and handed to the file manager, so later progress updates reach
        // the new dialog instead of the destroyed one.
        if (Send.Transferring && !Send.Cancel) {
            transferDialog = showTransferDialog(savedInstanceState.getInt("max"),
                    savedInstanceState.getInt("progress"));
            Send.mSendFileManager.swapTransferDialog(transferDialog);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        foreground = true;

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        // Pairing request and cancel are matched by their action strings. Bond-state changes use
        // the framework constant. A new `BluetoothHelper` receiver is made on every resume and
        // unregistered in `onPause`.
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        pairingRequestReceiver = new BluetoothHelper();
        registerReceiver(pairingRequestReceiver, filter);

        // The transfer dialog is dismissed in `onPause` and shown again here, so it stays tied to
        // the visible window.
        if (transferDialog != null) {
            transferDialog.show();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(pairingRequestReceiver);
        foreground = false;
        // The connection service is told the screen went away only for a real departure. Leaving
        // for a picker, rotating, or pausing after a cancel does not count.
        if (Send.mSendConnectionManager != null && !toPicker
                && !orientationChange && !Send.Cancel) {
            Send.mSendConnectionManager.sendActivityPaused();
        }
        if (transferDialog != null) {
            transferDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before Eclair the framework does not call `onBackPressed` by itself, so the back key is
        // routed there by hand to make sure the connection is cancelled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Send.mSendConnectionManager.cancel();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // During a transfer the file manager's dialog reference is cleared, so it stops updating a
        // dialog that belongs to this destroyed window.
        if (Send.Transferring) {
            transferDialog = null;
            Send.mSendFileManager.swapTransferDialog(null);
        }
        Send.mSendActivity = null;
        // Only the full layout has drawables to release. Clearing drawable callbacks down the view
        // tree lets the views and the activity be collected.
        if (!DIRECT_MODE) {
            flowFrame.setBackgroundResource(0);
            unbindDrawables(findViewById(R.id.SendView));
            System.gc();
        }
        super.onDestroy();
    }

    public void enableBt() {
        showDialog(DIALOG_ENABLE_BT);
    }

    /**
     * Fades the ready button in when files exist and fades it out when the list becomes empty.
     * Nothing changes while a transfer is pending or running, or in direct mode. On older
     * platforms the fade-in is skipped and the alpha jumps straight to 255 (opaque on the
     * `ImageView` 0–255 scale). The fade-out animator always runs.
     */
    public void readyButton() {
        if (!DIRECT_MODE) {
            if (!Send.pendingTransfer && !Send.Transferring) {
                if (fileManager.getSize() > 0) {
                    if (!readyOn) {
                        if (Send.API >= Send.HONEYCOMB) {
                            readyAnimator = AnimatorInflater.loadAnimator(this,
                                    R.anim.fade_in);
                            readyAnimator.setTarget(readyButton);
                            readyAnimator.start();
                        }
                        readyButton.setAlpha(255);
                        readyButton.setClickable(true);
                        readyOn = true;
                    }
                } else if (readyOn) {
                    readyAnimator = AnimatorInflater.loadAnimator(this,
                            R.anim.fade_out);
                    readyAnimator.setTarget(readyButton);
                    readyAnimator.start();
                    readyButton.setClickable(false);
                    readyOn = false;
                }
            }
        }
    }

    /**
     * Highlights the ring segment for its `TYPE` while a finger is down and restores the plain
     * background on release. It returns false so the view still handles the touch itself.
     */
    public class buttonListener implements View.OnTouchListener {
        private final int TYPE;
        private boolean inside;

        public buttonListener(int type) {
            TYPE = type;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                inside = true;
                switch (TYPE) {
                    case PHOTO:
                        flowFrame.setBackgroundResource(R.drawable.flow_photo_left);
                        break;

                    case MUSIC:
                        flowFrame.setBackgroundResource(R.drawable.flow_music_top);
                        break;

                    case VIDEO:
                        flowFrame.setBackgroundResource(R.drawable.flow_video_right);
                        break;

                    case BROWSE:
                        flowFrame.setBackgroundResource(R.drawable.flow_browse_bottom);
                        break;

                    default:
                        break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                inside = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                flowFrame.setBackgroundResource(R.drawable.flow_background);
            }
            return false;
        }
    }

    /**
     * Maps a touch to a ring segment using polar coordinates around the view's centre, with y
     * flipped so that up is positive. `N` is sin 45° ≈ 0.707, so `s >= N` means an angle between
     * 45° and 135°, which is the top quarter. For example, touching the top-centre pixel gives `xV
     * = 0` and `yV = h/2`, so t = π/2 and s = 1, which selects music.
     */
    public class flowListener implements View.OnTouchListener {
        final double N = 1 / Math.sqrt(2);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float xV = event.getX() - v.getWidth() / 2;
            float yV = v.getHeight() / 2 - event.getY();
            double r = Math.sqrt(xV * xV + yV * yV);
            double t = Math.atan2(yV, xV);
            double s = Math.sin(t);
            double c = Math.cos(t);

            // Only touches in the ring count: closer to the centre than half the width, but
            // farther than the ready button's radius. With a 500 px width, that means 100 < r ≤
            // 250. The sin tests come before the cos tests, so a point exactly on a diagonal goes
            // to top or bottom.
            if (r <= v.getWidth() / 2
                    && r > (v.getWidth() / 2) * SEND_BUTTON_RATIO) {
                if (s >= N) {
                    flowFrame.setBackgroundResource(R.drawable.flow_music_top);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onClickMusic(v);
                    }
                } else if (s <= -N) {
                    flowFrame.setBackgroundResource(R.drawable.flow_browse_bottom);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onPickClick(v);
                    }
                } else if (c > N) {
                    flowFrame.setBackgroundResource(R.drawable.flow_video_right);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onClickVideo(v);
                    }
                } else if (c < -N) {
                    flowFrame.setBackgroundResource(R.drawable.flow_photo_left);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onClickPhoto(v);
                    }
                }
            } else {
                flowFrame.setBackgroundResource(R.drawable.flow_background);
            }
            // The plain background is restored on every release. Returning true keeps the move and
            // up events coming to this listener, so the highlight can follow the finger until
            // release, when a picker opens.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                flowFrame.setBackgroundResource(R.drawable.flow_background);
            }
            return true;
        }
    }

    /**
     * Clears the shared file list, hides the clear item and fades out the ready button. It returns
     * false, so the click is not marked as consumed.
     */
    public class onCounterClick implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            fileManager.clearFiles();
            Toast.makeText(context, "Files cleared", Toast.LENGTH_SHORT).show();
            mDelete.setVisible(false);
            invalidateOptionsMenu();
            readyButton();
            return false;
        }

    }

    /**
     * Walks the view tree depth-first. For each view it detaches that view's background drawable
     * callback, and for each group it removes all children after visiting them.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog mDialog = null;
        // Returns null for ids without a case here, including `DIALOG_TRANSFER_PROGRESS` and the
        // Bluetooth ids.
        switch (id) {
            // Waiting dialog shown after a connection is made, until the receiver accepts. Its
            // Cancel button dismisses it and cancels the connection. `pendingCancel` also
            // dismisses it from outside.
            case DIALOG_WAITING:
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View mView = mInflater.inflate(R.layout.send_dialog_title, null);

                AlertDialog.Builder waitDialogBuilder = new AlertDialog.Builder(this);
                waitDialogBuilder
                        .setCustomTitle(mView)
                        .setMessage("Waiting for " + Send.mSendConnectionManager.RECEIVE_NAME + " to accept")
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Send.mSendConnectionManager.cancel();
                                    }
                                }).setCancelable(false);
                AlertDialog waitDialog = waitDialogBuilder.create();
                // The custom-title widgets exist only once the dialog is shown, so they are looked
                // up in the show listener. The icon is chosen from the connection type currently
                // in use. If that type has no matching case, the icon id stays -1.
                waitDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        shownDialog = (AlertDialog) dialog;
                        dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
                        dialogTitle.setText("Waiting for receiver");

                        dialogIconType = (ImageView) shownDialog.findViewById(R.id.connect_type);
                        int type_id = -1;
                        switch (Send.mSendConnectionManager.USE) {
                            case BLUETOOTH:
                                type_id = R.drawable.bluetooth_on;
                                break;
                            case WIFI:
                                type_id = R.drawable.wifi_on;
                                break;
                            case WIFI_DIRECT:
                                type_id = R.drawable.wifi_direct_on;
                                break;
                            default:
                                break;
                        }

                        dialogIconType.setImageResource(type_id);
                        dialogIconBackground = (ImageView) shownDialog
                                .findViewById(R.id.loading_background);
                        dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
                        Animation animate = AnimationUtils.loadAnimation(SendActivity.this, R.anim.rotate_animation);
                        dialogIconBackground.startAnimation(animate);
                    }
                });
                mDialog = waitDialog;
                break;

            case DIALOG_TRANSFER_PROGRESS:
                break;

            // Upgrade prompt for the lite build. Backing out of it cancels the connection. "Go
            // Pro!" opens the store listing through an `ACTION_VIEW` intent.
            case DIALOG_GET_PRO:
                AlertDialog.Builder proDialogBuilder = new AlertDialog.Builder(this);
                proDialogBuilder.setTitle("Go Pro!")
                        .setIcon(R.drawable.icon_play_store)
                        .setMessage(
                                "Send any files you like with Pro! \n\nGet Send! Pro from Play Store?")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Send.mSendConnectionManager.cancel();
                            }
                        })
                        .setNegativeButton("Later",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton("Go Pro!",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW);
                                        intent.setData(Uri
                                                .parse("market://details?id=nz.pelsavik.send.pro"));
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                mDialog = proDialogBuilder.create();
                break;

            // Spinner used only in direct mode while the worker thread waits for Wi-Fi. Cancel
            // sets the global cancel flag before dismissing, so the resulting pause does not
            // notify the connection service.
            case DIALOG_SEND_ACTION:
                ProgressDialog sendActionDialog = new ProgressDialog(this);
                sendActionDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                sendActionDialog.setMessage("Connecting...");
                sendActionDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Send.Cancel = true;
                                sendActionDialog.dismiss();
                                Send.mSendConnectionManager.cancel();
                            }
                        });
                sendActionDialog.setCancelable(false);
                mDialog = sendActionDialog;
                break;

            // Main send dialog. Showing it starts the connection search, and the listener below
            // updates its title, icon, message and positive button as connection events arrive.
            case DIALOG_SEND:
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View titleView = inflater.inflate(R.layout.send_dialog_title, null);

                AlertDialog.Builder sendDialogBuilder = new AlertDialog.Builder(this);
                sendDialogBuilder
                        .setCustomTitle(titleView)
                        .setMessage("")
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Send.mSendConnectionManager.cancel();
                                    }
                                })
                        .setPositiveButton("Send Now",
                                new DialogInterface.OnClickListener() {
                                    // "Send Now" sends the file list over whatever socket
                                    // `BestSocket` returns, so the user does not have to wait for
                                    // a faster connection.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Send.mSendFileManager.sendFileList(Send.mSendConnectionManager.BestSocket());
                                        showDialog(DIALOG_WAITING);
                                    }
                                }).setCancelable(false);
                AlertDialog sendDialog = sendDialogBuilder.create();
                // The dialog is cached by `showDialog`, so this listener runs on every display and
                // starts a new `send` each time.
                sendDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        shownDialog = (AlertDialog) dialog;
                        dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
                        dialogIconBackground = (ImageView) shownDialog
                                .findViewById(R.id.loading_background);
                        dialogIconType = (ImageView) shownDialog
                                .findViewById(R.id.connect_type);
                        dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
                        Animation animate = AnimationUtils.loadAnimation(SendActivity.this, R.anim.rotate_animation);
                        dialogIconBackground.startAnimation(animate);

                        // "Send Now" stays hidden and disabled until `onBackupReady` reports a
                        // slower connection that is usable.
                        sendButton = shownDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        sendButton.setVisibility(View.GONE);
                        sendButton.setEnabled(false);
                        String msg = "<p><i>Tip: Please make sure the receiver is listening on the Receive Screen.</i></p>";
                        TextView tv = (TextView) sendDialog.findViewById(android.R.id.message);
                        tv.setText(Html.fromHtml(msg));

                        Send.mSendConnectionManager.send(new SendListener() {
                            private boolean wifiDirect, wifiDirectConnecting, backupReady;
                            private final String wifiDirectMsg = "<p>Make sure both devices have Wifi Direct enabled. If it doesn't work try turning Wifi off and on again on both devices.</p>";
                            private final String defaultMsg = "<p><i>Tip: Click Receive on the other device</i></p>";
                            private final String wifiDirectConnMsg = "<p><b>Please accept the Wifi Direct invitation request.</b></p><p><i>Wifi Direct is an experimental feature and is not 100% reliable yet.</i></p>";
                            private final String backupReadyMsg = "<p><i>Tip: If you don't want to wait you can click Send Now using a slower connection.</i></p>";

                            // Builds the message from four parts in a fixed order, each included
                            // or left empty by its flag. For example, when connecting over Wi-Fi
                            // Direct with no backup ready, the message is the Wi-Fi Direct hint
                            // followed by the default tip. Once `backupReady` is set, the default
                            // tip is dropped and the backup tip is added.
                            private void updateDialogMessage() {
                                String[] message = new String[]{wifiDirect ? wifiDirectMsg : "",
                                        !wifiDirectConnecting && !backupReady ? defaultMsg : "",
                                        wifiDirectConnecting ? wifiDirectConnMsg : "",
                                        backupReady ? backupReadyMsg : ""};

                                TextView tv = (TextView) shownDialog.findViewById(android.R.id.message);
                                tv.setText(Html.fromHtml(message[0] + message[1] + message[2] + message[3]));
                            }

                            // Swaps the send dialog for the timeout report dialog.
                            @Override
                            public void onTimeout() {
                                sendDialog.dismiss();
                                showDialog(DIALOG_TIMEOUT);
                            }

                            @Override
                            public void onConnecting(CONN_TYPE type) {
                                // Shows the type as "off" while it is still connecting. The "on"
                                // icons are used only once a connection is in use.
                                dialogTitle.setText("Connecting via " + type.toReadable());

                                switch (type) {
                                    case BLUETOOTH:
                                        dialogIconType.setImageResource(R.drawable.bluetooth_off);
                                        break;
                                    case WIFI:
                                        dialogIconType.setImageResource(R.drawable.wifi_off);
                                        break;
                                    case WIFI_DIRECT:
                                        dialogIconType.setImageResource(R.drawable.wifi_direct_off);
                                        break;
                                    default:
                                        break;
                                }

                                // Show wifi direct warning
                                wifiDirect = type == CONN_TYPE.WIFI_DIRECT;

                                // If the service is already inviting a Wi-Fi Direct peer, the
                                // invitation notice replaces the general Wi-Fi Direct hint.
                                // `wifiDirectConnecting` is never cleared, so the notice stays for
                                // the life of this listener.
                                if (type == CONN_TYPE.WIFI_DIRECT && Send.mSendConnectionManager.wifi_direct_connecting) {
                                    wifiDirectConnecting = true;
                                    wifiDirect = false;
                                }
                                updateDialogMessage();
                            }

                            @Override
                            public void onBackupReady(CONN_TYPE type) {
                                sendButton.setVisibility(View.VISIBLE);
                                sendButton.setEnabled(true);
                                // The button is tagged with the backup's connection type so
                                // `onDisconnected` can tell whether the lost link is the one this
                                // button would use.
                                sendButton.setTag(type);
                                sendButton.setText("Send Now via " + type.toReadable());
                                backupReady = true;
                                updateDialogMessage();
                            }

                            @Override
                            public void onReady(CONN_TYPE type) {
                                // A connection is ready, so the send dialog is dismissed and the
                                // waiting dialog takes its place.
                                sendDialog.dismiss();
                                showDialog(DIALOG_WAITING);
                            }

                            @Override
                            public void onDisconnected(CONN_TYPE type) {
                                // The button is hidden only when the connection that dropped is
                                // the one it offers. Dropping some other connection leaves it
                                // alone.
                                if (sendButton.isEnabled()
                                        && sendButton.getTag() == type) {
                                    sendButton.setVisibility(View.GONE);
                                    sendButton.setTag(null);
                                    sendButton.setEnabled(false);
                                    backupReady = false;
                                    updateDialogMessage();
                                }
                            }
                        });
                    }

                });
                mDialog = sendDialog;
                break;

            // Offered after a connection timeout. The Cancel button and "Send Email" both call
            // `dialog.cancel()`, so both also cancel the connection through the cancel listener.
            // "Send Email" opens a prefilled feedback email first.
            case DIALOG_TIMEOUT:
                AlertDialog.Builder timeoutDialogBuilder = new AlertDialog.Builder(this);
                timeoutDialogBuilder
                        .setIcon(R.drawable.error)
                        .setTitle("Oops! It's taking a while to connect")
                        .setMessage("It would be great if you can help me know what went wrong!\n\n"
                                + "An Email will be generated and you will have a chance to edit the message before sending. Thank you!")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Send.mSendConnectionManager.cancel();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EmailHelper.sendEmail(SendActivity.this,
                                        "Send! Feedback: Cannot send file",
                                        "Please put any additional comments below");
                                dialog.cancel();
                            }
                        });
                mDialog = timeoutDialogBuilder.create();
                break;
        }
        return mDialog;
    }

    /**
     * Builds a new horizontal progress dialog each time it is called, starting at the given `max`
     * and `progress`, and stores it in `transferDialog` as well as returning it. The caller must
     * pass the returned dialog to the file manager so that updates reach it.
     */
    public ProgressDialog showTransferDialog(int max, int progress) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.send_dialog_title, null);

        transferDialog = new ProgressDialog(SendActivity.this);
        transferDialog.setCustomTitle(view);
        transferDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        transferDialog.setCancelable(false);
        transferDialog.setMessage("Sending ...");

        transferDialog.setMax(max);
        transferDialog.setProgress(progress);

        transferDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Send.Cancel = true;
                        transferDialog.dismiss();
                        Send.mSendConnectionManager.cancel();
                    }
                });

        // "Hide" sends the whole task to the background without dismissing or cancelling anything,
        // so the transfer keeps running.
        transferDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                "Hide", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveTaskToBack(true);
                    }
                });

        // `ProgressDialog` is a subclass of `AlertDialog`, so the cast is valid. The title and
        // icon show the connection type the service is using when the dialog appears.
        transferDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                shownDialog = (AlertDialog) dialog;
                dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
                dialogTitle.setText("Sending with " + Send.mSendConnectionManager.USE.toReadable());
                dialogIconBackground = (ImageView) shownDialog.findViewById(R.id.loading_background);
                dialogIconType = (ImageView) shownDialog.findViewById(R.id.connect_type);

                int type_id = -1;
                switch (Send.mSendConnectionManager.USE) {
                    case BLUETOOTH:
                        type_id = R.drawable.bluetooth_on;
                        break;
                    case WIFI:
                        type_id = R.drawable.wifi_on;
                        break;
                    case WIFI_DIRECT:
                        type_id = R.drawable.wifi_direct_on;
                        break;
                    default:
                        break;
                }

                dialogIconType.setImageResource(type_id);
                dialogIconBackground.setBackgroundResource(R.drawable.connection_loading);
                Animation animate = AnimationUtils.loadAnimation(SendActivity.this,
                        R.anim.rotate_animation);
                dialogIconBackground.startAnimation(animate);
            }
        });
        transferDialog.show();
        return transferDialog;
    }

    public void pendingCancel() {
        dismissDialog(DIALOG_WAITING);
    }

    /**
     * Used after shared text is queued. If the device has Wi-Fi but the connection service has not
     * yet reported Wi-Fi as connected, this thread polls five times at 500 ms, which is at most
     * 2.5 s, so the send can start with Wi-Fi available. Without device Wi-Fi it does not wait at
     * all.
     */
    public class onDirectModeConnected extends Thread {

        @Override
        public void run() {
            if (WifiHelper.getInstance().isConnected()
                    && (Send.mSendConnectionManager == null || !Send.mSendConnectionManager.wifi_connected)) {
                int timeout = 0;
                while ((Send.mSendConnectionManager == null || !Send.mSendConnectionManager.wifi_connected)
                        && timeout < 5) {
                    try {
                        Thread.sleep(500);
                        timeout++;
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Dialog and view work must run on the UI thread. `removeDialog` discards the cached
            // spinner, so a later direct share builds it fresh.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_SEND_ACTION);
                    onSendClick(null);
                }

            });
        }
    }
}
