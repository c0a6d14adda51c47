/*
 * Lets the user pick the device to send to, either by Android Beam or by opening the QR scanner.
 * On creation it makes sure Bluetooth is on, through a stored auto-enable choice or a confirmation
 * dialog. When NDEF push is available it registers callbacks that beam this device's connection
 * details as one MIME record. When a push completes, or the scanner is opened, the launching
 * intent's action, type and extras are passed on. The static toSendActivity flag is shared with
 * onUserLeaveHint and decides whether Bluetooth is reset when the user leaves this screen.
 */
package nz.pelsavik.send.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.ScreenOrientationHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

@SuppressLint("NewApi")
public class PairPickerActivity extends SherlockFragmentActivity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

	private String TAG = "PairPickerActivity";
	private String BtAddress;
	NfcAdapter mNfcAdapter;
	boolean nfcEnabled = false;
	private AlertDialog enableBtDialog;
	private AlertDialog NfcDialog;
	private AlertDialog NfcErrorDialog;
	private static FrameLayout beam_hint;
	/**
	 * Set to true just before this activity starts the send or scanner screen, so that
	 * onUserLeaveHint skips the Bluetooth reset for that one departure. It is static, so every
	 * instance shares it.
	 */
	public static boolean toSendActivity = false;
	BroadcastReceiver mReceiver;
	/**
	 * Ids passed to showDialog and resolved by the switch in onCreateDialog.
	 */
	public final int
			DIALOG_ENABLE_BT = 0,
			DIALOG_ENABLE_BT_WAIT = 1,
			DIALOG_ENABLE_BT_ERROR = 2,
			DIALOG_NFC = 3,
			DIALOG_NFC_ERROR = 4,
			DIALOG_BEAM_INFO = 5;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);

		ScreenOrientationHelper.setScreenOrientation(this);
		
		// Cleared on every creation so that a true left over from an earlier instance cannot
		// suppress the next reset.
		toSendActivity = false;
		Send.clearStatus();
		// When Bluetooth is off, it is enabled at once if the user earlier ticked the skip box
		// that stores "Auto Enable Bluetooth". Otherwise the user is asked with DIALOG_ENABLE_BT.
		if (!BluetoothHelper.isEnabledWithRecord())
		{
		    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Auto Enable Bluetooth", false)) enableBluetooth();
		    else showDialog(DIALOG_ENABLE_BT);
		}
		// The NDEF push callbacks need API 14. On older devices nfcEnabled stays false. Beam has
		// its own switch only from API 16; before that NFC being on is enough.
		if (Send.API >= Send.ICS)
		{
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			
			if (mNfcAdapter != null){
				if (Send.API >= Send.JELLYBEAN ? mNfcAdapter.isNdefPushEnabled() : mNfcAdapter.isEnabled())
				{
					nfcEnabled = true;
					// Register callback to set NDEF message
					mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
					mNfcAdapter.setNdefPushMessageCallback(this, this);
				}
			}
		}
		setContentView(R.layout.pair_picker);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Pick Pair");
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		beam_hint = (FrameLayout) findViewById(R.id.bean_hint_frame);
		// Send.checkNfc is called before the Send.beamEnabled and Send.nfcEnabled flags below are
		// read.
		Send.checkNfc();
		// The hint is made visible only when Beam (API 16+) or NFC (older) is on. Otherwise it
		// keeps the visibility set in the layout.
		if (Send.API >= Send.JELLYBEAN)
		{
			if (Send.beamEnabled)beam_hint.setVisibility(View.VISIBLE);
		}else
		{
			if (Send.nfcEnabled)beam_hint.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Called by the NFC system when another device comes into range. The five strings are packed
	 * as a single serialized Java String[] in the order Bluetooth address, Wi-Fi MAC, Wi-Fi Direct
	 * flag ("true"/"false"), Wi-Fi IP and port. A receiver must read them back with
	 * ObjectInputStream in that same order.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		byte[] payload = null;
	    String[] data = {BluetoothHelper.getAddress(),
	    		WifiHelper.getInstance().getMac(),
	    		Boolean.toString(WifiDirectHelper.isEnabled),
	    		WifiHelper.getInstance().getIP(),
	    		String.valueOf(Send.WIFI_PORT)};
		try
		{
			//Convert string array to object (since we cannot pass it as an array)
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(data);
			payload = byteStream.toByteArray();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		//Beam Mime
		String mimeType = "application/nz.pelsavik.send.beam";
		//Force use ASCII for MIME type here as UTF-8 is default and we are not using any reserved Unicode named in it
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		
		//Create a mime record
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
		
		NdefRecord[] records={mimeRecord};
		// The message is still returned when the address fails the check; the toast only informs
		// the user. It is posted through runOnUiThread because this NFC callback may run off the
		// main thread.
		if (!BluetoothHelper.checkAddress(data[0])) this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(Send.getAppContext(), "Cannot obtain Bluetooth address, please try again", Toast.LENGTH_LONG).show();
            };
		});
		return new NdefMessage(records);
	}

	@Override
	public void onNdefPushComplete(NfcEvent event)
	{
		new SendFileManager();
		final Intent sendIntent = new Intent(this, SendActivity.class);
		// The "Beam Mode" extra marks a send started by NFC. Copying the action, type and extras
		// of the launching intent carries the share request on to SendActivity.
		sendIntent.putExtra("Beam Mode", true);
		Intent currentIntent = getIntent();
		sendIntent.setAction(currentIntent.getAction());
		sendIntent.setType(currentIntent.getType());
		sendIntent.putExtras(currentIntent);
		// This must be set before startActivity so that the leave hint raised by the switch keeps
		// the Bluetooth state. finish then removes the picker from the back stack.
		toSendActivity = true;
		startActivity(sendIntent);
		finish();
		
	}	
	
	@Override
	protected void onUserLeaveHint()
	{
		// Bluetooth is reset only when the user leaves for something other than the send or scan
		// screens. Those screens set toSendActivity before starting; it holds for that one leave.
		if (!toSendActivity) BluetoothHelper.reset(); 
		toSendActivity = false;
		super.onUserLeaveHint();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the framework does not call onBackPressed, so the first press of the back
		// key is routed to it by hand. Key repeats are ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
		        && event.getRepeatCount() == 0) {
		    onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Leaving with the back key always resets Bluetooth, whatever toSendActivity holds.
		BluetoothHelper.reset();
	    super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up navigation returns to LaunchPad and clears any activities above it. Bluetooth
				// is reset before the switch.
				Intent intent = new Intent(this, LaunchPad.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        BluetoothHelper.reset();
		        startActivity(intent);
		        res = true;
		        break;
		    default:
		        res = super.onOptionsItemSelected(item);
		        break;
		}
		return res;
	}
	/*
	 * Open Camera activity for QR code scanning
	 * 
	 * @param	View v - button

	 */
	public void onClickAdd(View v)
	{
		//Reset send variables
		Send.Transferring=false;
		// The transfer flags are cleared so the scan starts a fresh send.
		Send.pendingTransfer=false;
		Send.Cancel = false;
		// This keeps Bluetooth as it is while the user is on the scanner.
		toSendActivity = true;
		//Open QR scanner
		Intent add_intent = new Intent(this, QRActivity.class);
		// The launching intent's action, type and extras are handed to QRActivity. Its connect
		// method reuses its own intent, so they reach SendActivity.
		Intent intent = getIntent();
		add_intent.setAction(intent.getAction());
		add_intent.setType(intent.getType());
		add_intent.putExtras(intent);
		startActivity(add_intent);
	}
	
	
	public void onBeamHintClick(View v)
	{
		showDialog(DIALOG_BEAM_INFO);
	
	}
	/*
	 * Loads create dialogs
	 * 
	 * @param		int id, Bundle args
	 * @return		Dialog d
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog d = null;

		switch (id)
		{
			// The dialog cannot be cancelled, so the user must choose. Enable stores "Auto Enable
			// Bluetooth" when the skip box is ticked, so later launches enable without asking.
			// Cancel clears Send.enableBt and closes the picker.
			case DIALOG_ENABLE_BT:
				//Dialog to toggle Bluetooth
				AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				final View dialogLayout = inflater.inflate(R.layout.enable_bt_dialog, null);
				final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.skip);
				confirmBuilder.setTitle("Bluetooth required")
					.setMessage("Do you want to enable Bluetooth now?")
					.setView(dialogLayout)
					.setCancelable(false)
					.setPositiveButton("Enable", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						    if (checkBox.isChecked())
						    {
						        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PairPickerActivity.this);
						        final SharedPreferences.Editor prefEditor = pref.edit();
						        prefEditor.putBoolean("Auto Enable Bluetooth", true);
						        prefEditor.commit();
						    }
							enableBluetooth(); 
							dialog.dismiss();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						    Send.enableBt = false;                       
							PairPickerActivity.this.finish();
						}
					});
				d = confirmBuilder.create();
				// Created once per id by showDialog; the reference is also kept in enableBtDialog.
				enableBtDialog = (AlertDialog) d;
			break;

			case DIALOG_ENABLE_BT_WAIT:
				// This spinner cannot be cancelled by the user. It is closed by the onConnected
				// listener in enableBluetooth.
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setMessage("Turning on Bluetooth");
				pdialog.setCancelable(false);
				d = pdialog;
			break;

			// Both OK and cancelling the dialog close the picker, since it cannot go on without
			// Bluetooth.
			case DIALOG_ENABLE_BT_ERROR:
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
				errorBuilder.setMessage("Cannot start Bluetooth, make sure you are not on Airplane mode.")
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which){
								finish();
							}
						});
				d = errorBuilder.create();
			break;
			
			case DIALOG_BEAM_INFO:
				AlertDialog.Builder beambuilder = new AlertDialog.Builder(this);
				beambuilder.setMessage(R.string.beam_hint_info);
				beambuilder.setTitle("BEAM to Send").setIcon(R.drawable.beam_icon);
				d = beambuilder.create();
				// The info dialog closes on a touch outside it.
				d.setCanceledOnTouchOutside(true);		
				
			break;
		}
		return d;
	}
	/*
	 * Enable Bluetooth with connected listener
	 * Shows Toggling Bluetooth dialog and display error if still failed to start
	 * 
	 */
	private void enableBluetooth()
	{
		// enableWithRecord reports whether enabling could start. If it could, the wait spinner is
		// shown until onConnected stores the adapter address and dismisses it. If it could not,
		// the error dialog is shown. A failure to show the spinner is caught and only logged, and
		// the log message ties it to an orientation change.
		boolean res = BluetoothHelper.enableWithRecord(PairPickerActivity.this, new BluetoothHelper.onConnectedListener() 
		{
			@Override
			public void onConnected()
			{
			    BtAddress = BluetoothHelper.getAddress();
			    dismissDialog(DIALOG_ENABLE_BT_WAIT);
		    }
        });
		if (res)
		{
			try{
			showDialog(DIALOG_ENABLE_BT_WAIT);
			}
		catch (Exception e)
			{Log.e(TAG, "creating dialog during orientation change");}
		}
		else showDialog(DIALOG_ENABLE_BT_ERROR);
	}
}
