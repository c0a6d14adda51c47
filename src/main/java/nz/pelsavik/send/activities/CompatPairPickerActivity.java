/*
 * Makes sure Bluetooth is on before pairing, either enabling it at once when a saved preference
 * allows or asking through a dialog, and shows a spinner until the helper reports a connection.
 * Leaving by back, home/up or a user leave resets Bluetooth through BluetoothHelper. The one
 * exception is the add button: it launches QRActivity and sets the static toSendActivity flag, so
 * the next onUserLeaveHint skips the reset. The add button also forwards the incoming intent's
 * action, type and extras to QRActivity.
 */
package nz.pelsavik.send.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.NfcBluetoothHelper;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;

public class CompatPairPickerActivity extends SherlockFragmentActivity {
	private String BtAddress;
	private AlertDialog enableBtDialog, NfcDialog, NfcErrorDialog;
	private NfcBluetoothHelper helper;
	/**
	 * Static, so it is shared across instances; set just before QRActivity starts and cleared by
	 * the next onUserLeaveHint.
	 */
	public static boolean toSendActivity = false;
	BroadcastReceiver mReceiver;
	private String TAG = "CompatPairPickerActivity";

	
	/**
	 * Ids passed to showDialog and dismissDialog and switched on in onCreateDialog.
	 */
	public final int DIALOG_ENABLE_BT = 0;
	public final int DIALOG_ENABLE_BT_WAIT = 1;
	public final int DIALOG_ENABLE_BT_ERROR = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenOrientationHelper.setScreenOrientation(this);

		// Cleared so that leaving this screen resets Bluetooth
		toSendActivity = false;

		// When Bluetooth is off, the "Auto Enable Bluetooth" preference decides between enabling
		// at once and asking first; an unset preference reads as false, so the user is asked.
		if (!BluetoothHelper.isEnabledWithRecord()) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (pref.getBoolean("Auto Enable Bluetooth", false))
				enableBluetooth();
			else
				showDialog(DIALOG_ENABLE_BT);
		}

		setContentView(R.layout.pair_picker);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Pick Pair");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onUserLeaveHint() {
		// Starting another activity from here also triggers this callback, so the flag set in
		// onClickAdd keeps Bluetooth on for QRActivity; clearing it afterwards skips only that one
		// leave.
		if (!toSendActivity) {
			BluetoothHelper.reset();
		}
		toSendActivity = false;
		super.onUserLeaveHint();
	}

	/**
	 * Routes the back key to onBackPressed on platforms that do not call it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* onBackPressed is not available before API 5 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			// A repeat count of 0 means holding the key calls onBackPressed once, not on every
			// repeat.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		BluetoothHelper.reset();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent home = new Intent(this, LaunchPad.class);
			// CLEAR_TOP brings back an existing LaunchPad and removes the activities above it.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			BluetoothHelper.reset();
			startActivity(home);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void onClickAdd(View view) {
		// Clears the shared transfer flags in Send before a new transfer begins.
		Send.Transferring = false;
		Send.pendingTransfer = false;
		Send.Cancel  = false;
		toSendActivity = true;
		Intent add_intent = new Intent(this, QRActivity.class);
		Intent intent = getIntent();
		add_intent.setAction(intent.getAction());
		add_intent.setType(intent.getType());
		add_intent.putExtras(intent);
		startActivity(add_intent);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ENABLE_BT: {

			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);

			// Custom layout holds a checkbox to enable Bluetooth automatically
			// next time
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater
					.inflate(R.layout.enable_bt_dialog, null);
			// Looked up before the dialog is built so the Enable listener can read the box when
			// clicked.
			final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.skip);

			confirmBuilder
					.setTitle("Bluetooth required")
					.setMessage("Do you want to enable Bluetooth now?")
					.setView(layout)
					.setCancelable(false)
					.setPositiveButton("Enable",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The choice is saved only when ticked, so later visits enable
									// Bluetooth without asking.
									if (checkBox.isChecked()) {
										SharedPreferences pref = PreferenceManager
												.getDefaultSharedPreferences(CompatPairPickerActivity.this);
										SharedPreferences.Editor prefEditor = pref
												.edit();
										prefEditor.putBoolean(
												"Auto Enable Bluetooth", true);
										prefEditor.commit();
									}
									enableBluetooth();
									dialog.dismiss();
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	// Cancel clears Send.enableBt and closes the screen, since the
		                        	// dialog cannot be dismissed any other way.
		                        	Send.enableBt = false;
		                            finish();
		                        }
		                    });

			dialog = confirmBuilder.create();
			enableBtDialog = (AlertDialog) dialog;
			break;
		}
		case DIALOG_ENABLE_BT_WAIT: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Turning on Bluetooth");
			// Not cancelable; only the onConnected callback in enableBluetooth dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
		case DIALOG_ENABLE_BT_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Both cancelling and OK finish the activity.
			builder.setMessage(
					"Cannot start Bluetooth, make sure you are not on Airplane mode.")
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	private void enableBluetooth() {
		// The result says whether enabling could start; the listener runs later, storing the
		// adapter address and closing the spinner.
		boolean success = BluetoothHelper.enableWithRecord(this,
				new BluetoothHelper.onConnectedListener() {
					@Override
					public void onConnected() {
						BtAddress = BluetoothHelper.getAddress();
						dismissDialog(DIALOG_ENABLE_BT_WAIT);
					}
				});
		if (success) {
			// A failure to show the spinner is caught and logged, and enabling carries on without
			// it.
			try {
			showDialog(DIALOG_ENABLE_BT_WAIT);
			} catch(Exception e) {
				Log.e(TAG, "creating dialog during orientation change");
			}
		} else {
			// When the helper cannot start Bluetooth, the error dialog is shown instead of the
			// spinner.
			showDialog(DIALOG_ENABLE_BT_ERROR);
	}
}
}
