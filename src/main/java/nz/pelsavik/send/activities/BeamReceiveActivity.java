/*
 * Runs on NFC discovery, or in the case where a beam receive service is already running. It reads
 * the sender's connection details from the NFC payload and starts ReceiveConnectionManager in beam
 * mode with those details. While it waits it shows a spinner. When the connection manager calls
 * receiveInitiate with the file list, it starts receiving straight away. Transfer progress is
 * shown in a ProgressDialog that is shared with the ReceiveFileManager, and the lifecycle methods
 * save, rebuild and swap that dialog across recreation.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.ReceiveFileManager;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.FileSizeHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;

/**
 * Receives files announced over NFC via Bluetooth or Wi-Fi.
 */
public class BeamReceiveActivity extends SherlockActivity {
	private final String TAG = "BeamReceiveActivity";

	public boolean foreground = false;
	private BroadcastReceiver pairingRequestReceiver;

	private String btMAC, wifiMAC, wifiIP;
	private boolean wifi_direct;
	private int wifiPort;
	/**
	 * Static, so the file list outlives a recreated activity instance.
	 */
	private static FileListPacket mFileList;

	public ProgressDialog transferDialog;
	private AlertDialog shownDialog;
	private TextView dialogTitle;
	private ImageView dialogIconBackground, dialogIconType;

	private boolean orientationChange;
	/**
	 * Ids passed to showDialog and dismissDialog, which onCreateDialog maps to dialogs.
	 */
	private final int DIALOG_ACCEPT_FILE = 3, DIALOG_TRANSFER_PROGRESS = 4,
			DIALOG_WAITING = 5;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_layout);
		Send.mBeamReceiveActivity = this;
        ScreenOrientationHelper.setScreenOrientation(this);
		// If a receive service already exists, a non-beam one is terminated. A beam one is left
		// running, and no payload is parsed in either case.
		if (Send.mReceiveConnectionManager != null) {
			if (!Send.mReceiveConnectionManager.BEAM_MODE)
				Send.mReceiveConnectionManager.terminate();
		} else {
			Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(
					NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			// The first record holds a serialized string array with the
			// sender's connection details.
			byte[] payload = msg.getRecords()[0].getPayload();
			String[] data = null;
			try {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						payload);
				ObjectInputStream objectStream = new ObjectInputStream(
						byteStream) {
					// Deserialization is limited to String and String[]. Any other class named in
					// the stream raises InvalidClassException before it is resolved, and the catch
					// below then leaves data as null.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!String[].class.getName().equals(name)
								&& !String.class.getName().equals(name))
							throw new InvalidClassException(name,
									"Unexpected class in NFC payload");
						return super.resolveClass(desc);
					}
				};
				Object received = objectStream.readObject();
				// A stream that holds some other object, such as a lone String, also leaves data
				// as null.
				if (received instanceof String[])
					data = (String[]) received;
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// Any failure in reading the payload ends the activity without starting a connection.
			if (data == null) {
				finish();
				return;
			}
			// Expected layout: [0] Bluetooth MAC, [1] Wi-Fi MAC, [2] "true"/"false" for Wi-Fi
			// Direct, [3] Wi-Fi IP, [4] decimal port.
			btMAC = data[0];
			// The Bluetooth address has to pass BluetoothHelper.checkAddress before anything is
			// started.
			if (btMAC == null || !BluetoothHelper.checkAddress(btMAC)) {
				finish();
				return;
			}
			wifiMAC = data[1];
			wifi_direct = Boolean.parseBoolean(data[2]);
			wifiIP = data[3];
			wifiPort = Integer.parseInt(data[4]);
			initiate();
		}
	}

	/**
	 * Both static managers must be set before this is called, and the connection manager is
	 * started before the file manager.
	 */
	public void receive() {
		Send.mReceiveConnectionManager.receive();
		Send.mReceiveFileManager.receive();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Marks a rotation so that onPause does not report this pause to the connection manager.
		orientationChange = true;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		// Shows the transfer dialog again only while a transfer is running and has not been
		// cancelled.
		if (Send.Transferring && !Send.Cancel && transferDialog != null)
			transferDialog.show();
		IntentFilter bondingIntent = new IntentFilter();
		bondingIntent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		bondingIntent.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
		bondingIntent.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// A new BluetoothHelper receiver handles pairing broadcasts on each resume and is
		// unregistered in the matching onPause.
		pairingRequestReceiver = new BluetoothHelper();
		registerReceiver(pairingRequestReceiver, bondingIntent);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(pairingRequestReceiver);
		// Reports the pause only when it is not a rotation, a connection exists and the user has
		// not cancelled.
		if (!orientationChange
				&& Send.mReceiveConnectionManager != null
				&& !Send.Cancel)
			Send.mReceiveConnectionManager.receiveActivityPaused();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Saves the bar's max and progress, then dismisses the dialog so it is not tied to the old
		// window. onRestoreInstanceState rebuilds it from these values.
		if (transferDialog != null) {
			bundle.putInt("max", transferDialog.getMax());
			bundle.putInt("progress", transferDialog.getProgress());
			transferDialog.dismiss();
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// Rebuilds the dialog at the saved position, for example max 100 and progress 40, and
		// passes it to the file manager so later updates go to the new dialog.
		if (Send.Transferring && !Send.Cancel) {
			transferDialog = showTransferDialog(bundle.getInt("max"),
					bundle.getInt("progress"));
			Send.mReceiveFileManager.swapTransferDialog(transferDialog);
		}
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onDestroy() {
		// Detaches the dialog from the file manager so it does not update a destroyed window. The
		// static reference is always cleared.
		if (Send.Transferring) {
			transferDialog = null;
			Send.mReceiveFileManager.swapTransferDialog(null);
		}
		Send.mBeamReceiveActivity = null;
		super.onDestroy();
	}

	public void initiate() {
		// The service is started only once. Its extras carry the parsed NFC details and the beam
		// flag. The waiting spinner is shown either way.
		if (Send.mReceiveConnectionManager == null) {
			Intent mIntent = new Intent(this, ReceiveConnectionManager.class);
			mIntent.putExtra("Beam Mode", true);
			mIntent.putExtra("btMAC", btMAC);
			mIntent.putExtra("wifiMAC", wifiMAC);
			mIntent.putExtra("wifi_direct", wifi_direct);
			mIntent.putExtra("wifiIP", wifiIP);
			mIntent.putExtra("wifiPort", wifiPort);
			startService(mIntent);
		}
		showDialog(DIALOG_WAITING);
	}

	public void receiveInitiate(FileListPacket fileList) {
		mFileList = fileList;
		// The file manager is created in beam mode with the received list.
		new ReceiveFileManager(mFileList, true);
		Bundle bundle = new Bundle();
		int files = mFileList.number;
		long size = mFileList.total_size;
		String message;
		String fileSize = FileSizeHelper.readableFileSize(size);
		if (files > 1)
			message = "Do you want to receive " + files + " files ("
					+ fileSize + ") from "
					+ Send.mReceiveConnectionManager.SEND_NAME + "?";
		else
			message = "Do you want to receive " + files + " file (" + fileSize
					+ ") from " + Send.mReceiveConnectionManager.SEND_NAME
					+ "?";
		bundle.putString("message", message);
		// There is no accept prompt here: the spinner is dismissed and receiving starts at once.
		dismissDialog(DIALOG_WAITING);
		Send.Transferring = true;
		receive();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ACCEPT_FILE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The accept dialog cannot be dismissed by back. Yes starts receiving and No sends the
			// manager's cancelResponse.
			builder.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Send.Transferring = true;
									receive();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Send.mReceiveConnectionManager
											.cancelResponse();
								}
							}).setMessage(bundle.getString("message"));
			dialog = builder.create();
			break;
		case DIALOG_WAITING:
			ProgressDialog waitingDialog = new ProgressDialog(this);
			waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitingDialog.setButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Send.mReceiveConnectionManager.cancel();
						}
					});
			waitingDialog.setMessage("Waiting for sender");
			// The spinner can only be closed by its Cancel button, which cancels the connection.
			waitingDialog.setCancelable(false);
			dialog = waitingDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Builds, shows and stores a horizontal progress dialog starting at the given values, and
	 * returns the same object that the field now holds.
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
						// Send.Cancel is set before the connection manager's cancel, so the
						// lifecycle checks already see the transfer as cancelled.
						Send.Cancel = true;
						transferDialog.dismiss();
						Send.mReceiveConnectionManager.cancel();
					}
				});
		transferDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Hide",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Hide only sends the task to the background and leaves the transfer
						// running.
						moveTaskToBack(true);
					}
				});
		// The custom title's views are looked up once the dialog is shown, and the title text and
		// icon come from the connection type in use.
		transferDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				shownDialog = (AlertDialog) dialog;
				dialogTitle = (TextView) shownDialog.findViewById(R.id.title);
				dialogTitle.setText("Receiving with "
						+ Send.mReceiveConnectionManager.USE.toReadable());
				dialogIconBackground = (ImageView) shownDialog
						.findViewById(R.id.loading_background);
				dialogIconType = (ImageView) shownDialog
						.findViewById(R.id.connect_type);
				// If USE matches none of the three cases, -1 is passed on as the image resource.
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
						BeamReceiveActivity.this, R.anim.rotate_animation);
				dialogIconBackground.startAnimation(animate);
			}
		});
		transferDialog.show();
		return transferDialog;
	}
}
