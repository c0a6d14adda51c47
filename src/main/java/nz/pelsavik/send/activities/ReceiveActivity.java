/*
 * Runs the receiving phone's screen. It makes sure Bluetooth is on, then starts
 * ReceiveConnectionManager unless Send already holds one, and draws a QR code holding this phone's
 * Bluetooth and Wi-Fi addresses. Other code reaches this screen through the static
 * Send.mReceiveActivity: receiveInitiate asks the user about an offered FileListPacket, and the
 * dialog's buttons call back into the manager singletons. showTransferDialog builds the progress
 * dialog that is handed to ReceiveFileManager through swapTransferDialog. The managers and Send's
 * static flags (Transferring, Cancel, toReceive) outlive this activity, so on save and restore
 * only the dialog's max and progress are kept, and a new dialog is swapped in.
 */
package nz.pelsavik.send.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.ReceiveFileManager;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.FileSizeHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

/**
 * Receive screen: listens on all links through ReceiveConnectionManager, shows this phone's QR
 * code for the sender to scan and asks whether to accept the announced files.
 */
public class ReceiveActivity extends SherlockActivity {
	private final String TAG = "ReceiveActivity";

	/**
	 * Set in onResume and cleared in onPause; it is public so code holding Send.mReceiveActivity
	 * can tell whether the screen is in front.
	 */
	public boolean foreground = false;
	/**
	 * A new BluetoothHelper is registered in each onResume and unregistered in onPause, so the
	 * pairing broadcasts are handled only while the screen is in front.
	 */
	private BroadcastReceiver pairingRequestReceiver;

	/**
	 * Null until showTransferDialog builds it. onDestroy sets it to null while a transfer runs, so
	 * no dialog of a dead activity is kept.
	 */
	public ProgressDialog transferDialog;
	/**
	 * These are filled in the progress dialog's OnShowListener, once the dialog's custom title
	 * views exist.
	 */
	private AlertDialog shownDialog;
	private TextView dialogTitle;
	private ImageView dialogIconBackground, dialogIconType;

	/**
	 * Set by onConfigurationChanged so that onPause does not report a rotation handled in place to
	 * the connection manager.
	 */
	private boolean orientationChange;
	/** True while waiting for Bluetooth to come on after enableWithRecord. */
	private boolean enablingBt;
	/** True once this screen has started (or found) ReceiveConnectionManager. */
	private boolean receiving;
	/**
	 * This is the id passed to showDialog; onCreateDialog and onPrepareDialog both match on it.
	 */
	private final int DIALOG_ACCEPT_FILE = 3;
	/** The QR code takes this share of the shorter screen side. */
	private final float QR_SIZE = 0.7f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before anything else. onDestroy clears it only while it still points at this
		// instance.
		Send.mReceiveActivity = this;
		ScreenOrientationHelper.setScreenOrientation(this);
		setContentView(R.layout.receive_screen);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Receive");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// ReceiveConnectionManager ends itself when Bluetooth is off, so it is started only once
		// Bluetooth is on.
		if (BluetoothHelper.isEnabledWithRecord()) {
			startReceiving();
		} else {
			((TextView) findViewById(R.id.receive_hint)).setText("Turning on Bluetooth...");
			// enableWithRecord returns whether it could begin turning Bluetooth on. The listener
			// clears the flag and starts receiving only if the screen is not finishing by then. A
			// false return closes the screen with a toast.
			enablingBt = BluetoothHelper.enableWithRecord(this,
					new BluetoothHelper.onConnectedListener() {
						@Override
						public void onConnected() {
							enablingBt = false;
							if (!isFinishing())
								startReceiving();
						}
					});
			if (!enablingBt) {
				Toast.makeText(getApplicationContext(),
						"Cannot start Bluetooth, make sure you are not on Airplane mode.",
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * receiving is set before the service starts. The service is started only when Send holds no
	 * manager, so an existing manager is reused instead of started again.
	 */
	private void startReceiving() {
		((TextView) findViewById(R.id.receive_hint))
				.setText("Scan this code on the sending phone, or pick this phone from its pairs");
		showQrCode();
		receiving = true;
		if (Send.mReceiveConnectionManager == null)
			startService(new Intent(this, ReceiveConnectionManager.class));
	}

	/**
	 * Shows "btMac/wifiMac/ip/flag/port", the text QRActivity reads on the sending phone.
	 */
	private void showQrCode() {
		// The flag is "1" only when Wi-Fi Direct is on and Send.ENABLE_WIFI_DIRECT allows it.
		String flag = (WifiDirectHelper.isEnabled && Send.ENABLE_WIFI_DIRECT) ? "1" : "0";
		String text = BluetoothHelper.getAddress() + "/"
				+ WifiHelper.getInstance().getMac() + "/"
				+ WifiHelper.getInstance().getIP() + "/" + flag + "/"
				+ Send.WIFI_PORT;
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// For example, a 1080x1920 screen gives round(1080 * 0.7) = 756, so the code is 756 px
		// square; Math.max keeps the size at least 1.
		int size = Math.max(1, Math.round(Math.min(width, height) * QR_SIZE));
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text,
					BarcodeFormat.QR_CODE, size, size);
			// The bitmap takes the matrix's own width and height, not the requested size.
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			// The pixels are stored row by row: module (x, y) goes to index y * w + x, dark
			// modules become black and the rest white.
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			((ImageView) findViewById(R.id.qr_code)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			// On an encoding failure the ImageView keeps whatever it showed and the screen stays
			// open.
			Log.e(TAG, "cannot encode QR code", e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up cancels the manager, then goes back to LaunchPad and clears the activities above
			// it.
			if (Send.mReceiveConnectionManager != null)
				Send.mReceiveConnectionManager.cancel();
			Intent intent = new Intent(this, LaunchPad.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaving by Back cancels the manager the same way Up does.
		if (Send.mReceiveConnectionManager != null)
			Send.mReceiveConnectionManager.cancel();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		orientationChange = true;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		foreground = true;
		// A transfer that is still running and not cancelled gets its progress dialog shown again
		// on return.
		if (Send.Transferring && !Send.Cancel && transferDialog != null)
			transferDialog.show();
		IntentFilter bondingIntent = new IntentFilter();
		bondingIntent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		bondingIntent.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
		bondingIntent.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		pairingRequestReceiver = new BluetoothHelper();
		registerReceiver(pairingRequestReceiver, bondingIntent);
		super.onResume();
	}

	@Override
	protected void onPause() {
		foreground = false;
		unregisterReceiver(pairingRequestReceiver);
		// The manager hears of a pause only when it is not a rotation, the manager still exists
		// and the transfer was not cancelled.
		if (!orientationChange
				&& Send.mReceiveConnectionManager != null
				&& !Send.Cancel)
			Send.mReceiveConnectionManager.receiveActivityPaused();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// The dialog belongs to this activity instance, so it is dismissed here and its numbers
		// are kept. For example, max 5000 and progress 1200 come back as a new dialog at 1200 of
		// 5000.
		if (transferDialog != null) {
			bundle.putInt("max", transferDialog.getMax());
			bundle.putInt("progress", transferDialog.getProgress());
			transferDialog.dismiss();
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// The dialog is rebuilt only while a transfer runs, is not cancelled and a file manager
		// exists; missing keys read as 0.
		if (Send.Transferring && !Send.Cancel && Send.mReceiveFileManager != null) {
			transferDialog = showTransferDialog(bundle.getInt("max"),
					bundle.getInt("progress"));
			Send.mReceiveFileManager.swapTransferDialog(transferDialog);
		}
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onDestroy() {
		// If Bluetooth was still being turned on, the receiver registered by enableWithRecord is
		// dropped, so its callback has nothing left to reach.
		if (enablingBt) {
			enablingBt = false;
			try {
				BluetoothHelper.cancelReceiver(this);
			} catch (IllegalArgumentException e) {
				// already unregistered
			}
		}
		// The file manager is given null so that it stops holding this destroyed activity's
		// dialog.
		if (Send.Transferring && Send.mReceiveFileManager != null) {
			transferDialog = null;
			Send.mReceiveFileManager.swapTransferDialog(null);
		}
		if (Send.mReceiveActivity == this)
			Send.mReceiveActivity = null;
		// A receive that ran clears this in ReceiveConnectionManager.terminate(); one that never
		// started must not leave LaunchPad reopening this screen.
		if (!receiving)
			Send.toReceive = false;
		super.onDestroy();
	}

	public void receiveInitiate(FileListPacket fileList) {
		// The new object is not stored here; the Yes button reaches a file manager through
		// Send.mReceiveFileManager.
		new ReceiveFileManager(fileList, false);
		Bundle bundle = new Bundle();
		int files = fileList.number;
		long size = fileList.total_size;
		String fileSize = FileSizeHelper.readableFileSize(size);
		String message;
		// For example, 3 files give "receive 3 files (...)"; any count of 1 or less takes the
		// singular wording.
		if (files > 1)
			message = "Do you want to receive " + files + " files ("
					+ fileSize + ") from "
					+ Send.mReceiveConnectionManager.SEND_NAME + "?";
		else
			message = "Do you want to receive " + files + " file (" + fileSize
					+ ") from " + Send.mReceiveConnectionManager.SEND_NAME
					+ "?";
		bundle.putString("message", message);
		// Passing the bundle lets onCreateDialog build the dialog and onPrepareDialog put this
		// offer's text into it.
		showDialog(DIALOG_ACCEPT_FILE, bundle);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ACCEPT_FILE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so the only way out is an answer of Yes or No.
			builder.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Transferring is set before the connection manager and then
									// the file manager are told to receive, so onResume and
									// onRestoreInstanceState see a running transfer.
									Send.Transferring = true;
									Send.mReceiveConnectionManager.receive();
									Send.mReceiveFileManager.receive();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// No refuses the offer through the connection manager's
									// cancelResponse.
									Send.mReceiveConnectionManager
											.cancelResponse();
								}
							})
					.setMessage(bundle != null ? bundle.getString("message") : "");
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		// showDialog keeps the dialog it built first, so the message of this offer is set here.
		if (id == DIALOG_ACCEPT_FILE && bundle != null)
			((AlertDialog) dialog).setMessage(bundle.getString("message"));
		super.onPrepareDialog(id, dialog, bundle);
	}

	/**
	 * Builds and shows a progress dialog that cannot be cancelled, starting at the given max and
	 * progress. It stores the dialog in transferDialog and also returns it for the caller to hand
	 * on.
	 */
	public ProgressDialog showTransferDialog(int max, int progress) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.send_dialog_title, null);
		transferDialog = new ProgressDialog(this);
		transferDialog.setCustomTitle(view);
		transferDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		transferDialog.setCancelable(false);
		transferDialog.setMessage("Receiving...");
		transferDialog.setMax(max);
		transferDialog.setProgress(progress);
		transferDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel is set first, so onResume, onPause and onRestoreInstanceState
						// treat the transfer as cancelled; then the dialog closes and the manager
						// is cancelled.
						Send.Cancel = true;
						transferDialog.dismiss();
						Send.mReceiveConnectionManager.cancel();
					}
				});
		transferDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Hide",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hide leaves the transfer and the dialog alone and only sends the task to
						// the back.
						moveTaskToBack(true);
					}
				});
		transferDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				shownDialog = (AlertDialog) dialog;
				dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
				// The title and icon follow the link the manager uses at the moment the dialog
				// shows.
				dialogTitle.setText("Receiving with "
						+ Send.mReceiveConnectionManager.USE.toReadable());
				dialogIconBackground = (ImageView) shownDialog
						.findViewById(R.id.loading_background);
				dialogIconType = (ImageView) shownDialog
						.findViewById(R.id.connect_type);
				int type_id = -1;
				switch (Send.mReceiveConnectionManager.USE) {
				case BLUETOOTH:
					type_id = R.drawable.bluetooth_on;
					break;
				case WIFI:
					type_id = R.drawable.wifi_on;
					break;
				case WIFI_DIRECT:
					type_id = R.drawable.wifi_direct_on;
					break;
				}
				dialogIconType.setImageResource(type_id);
				dialogIconBackground
						.setBackgroundResource(R.drawable.connection_loading);
				Animation animate = AnimationUtils.loadAnimation(
						ReceiveActivity.this, R.anim.rotate_animation);
				// The background spins while the type icon stays still on top of it.
				dialogIconBackground.startAnimation(animate);
			}
		});
		transferDialog.show();
		return transferDialog;
	}
}
