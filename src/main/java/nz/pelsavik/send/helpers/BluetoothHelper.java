/*
 * Wraps the default Bluetooth adapter with static helpers that record whether Bluetooth was
 * already on, so reset can turn it off again only if this code enabled it. As a broadcast
 * receiver, it also follows pairing intents, setting pairingInterrupt and cancelling an idle
 * connection manager held in Send when pairing is cancelled.
 */
package nz.pelsavik.send.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import nz.pelsavik.send.Send;

public class BluetoothHelper extends BroadcastReceiver {

	private static BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private static BroadcastReceiver mReceiver;
    public static boolean pairingInterrupt = false;
	private static final int CLEAR = 0;
	private static final int ON = 1;
	private static final int OFF = 2;
	/**
	 * CLEAR means no state has been recorded yet. ON means isEnabledWithRecord found the adapter
	 * enabled, and OFF means enableWithRecord saw it turn on.
	 */
	private static int originalStatus = CLEAR;
	private final String TAG = "BluetoothHelper";
	
	public BluetoothHelper() {}
	
	public static boolean isEnabledWithRecord() {
		boolean status = mAdapter.isEnabled();
		// Only the first observation counts. A disabled adapter leaves CLEAR in place, and an ON
		// or OFF already recorded is never overwritten here.
		if (originalStatus == CLEAR)
			if (status)
				originalStatus = ON;
		return status;
	}
	
	public static boolean enableWithRecord(final Context context, final onConnectedListener listener) {
		final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Records that bluetooth was off before, so reset() can turn it off again
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if (state == BluetoothAdapter.STATE_ON) {
					originalStatus = OFF;
					// Unregistering at the first STATE_ON means the listener fires once. Each
					// receiver removes itself, as a later call may have replaced mReceiver.
					context.unregisterReceiver(this);
					listener.onConnected();
				}
			}	
		};
		context.registerReceiver(mReceiver, intentFilter);
		// enable() only starts the switch-on and reports whether that request was accepted; the
		// listener fires later from the receiver. On failure, the receiver is removed at once, so
		// the listener never fires.
		boolean success = mAdapter.enable();
		if (!success)
			context.unregisterReceiver(mReceiver);
		return success;
	}

	public static void cancelReceiver(Context context) {
		// This only removes the receiver from the most recent enableWithRecord call.
		context.unregisterReceiver(mReceiver);
	}
	
	public static void reset() {
		if (originalStatus == OFF) {
			// Bluetooth is turned off only when enableWithRecord switched it on, then the record
			// returns to CLEAR so the next session records afresh.
			mAdapter.disable();
			originalStatus = CLEAR;
		}
	}
	
	public static String getAddress() {
		String address = "";
		// retry five times
		for (int counter=0;counter<5;counter++) {
			String tmp_address = mAdapter.getAddress();
			if (BluetoothAdapter.checkBluetoothAddress(tmp_address)) {
				address = tmp_address;
				break;
			} else
				try {Thread.sleep(100);} catch (InterruptedException e) {}
		}	
		return address;
	}
	
	public static boolean checkAddress(String address) {
		return BluetoothAdapter.checkBluetoothAddress(address);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "intent received - Action: " + action + "Extra: "
                + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0));

        // pairingInterrupt stays true from a pairing request until a cancel or a bond state change
        // clears it.
        if(action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            pairingInterrupt = true;
        }

        if (action.equals("android.bluetooth.device.action.PAIRING_CANCEL")) {

            Log.v(TAG, "Pairing cancel intent received");
            pairingInterrupt = false;

            // Nothing is cancelled while a transfer is pending or running. Because the conditions
            // match, the send manager is only cancelled when the receive manager is null.
            if (Send.mReceiveConnectionManager != null && !Send.pendingTransfer && !Send.Transferring) {
                Send.mReceiveConnectionManager.cancel();
            } else if (Send.mSendConnectionManager != null && !Send.pendingTransfer && !Send.Transferring) {
                Send.mSendConnectionManager.cancel();
            }

        }

        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            pairingInterrupt = false;
        }
    }
	
	/*
	 * This interface is used to pass back connected status since the bluetooth receiver can be delayed to report status
	 */
    public interface onConnectedListener {
    	public void onConnected();
    }
}
