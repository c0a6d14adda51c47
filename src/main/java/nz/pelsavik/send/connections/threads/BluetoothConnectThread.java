package nz.pelsavik.send.connections.threads;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.InsecureBluetooth;

/**
 * A thread that handles attempts to connect to a server.
 * @see BluetoothServerThread
 */
public class BluetoothConnectThread extends Thread {
	
	/* The mac address of the peer we want to connect to */
	private final String BT_ADDRESS;
	
	/* Listens out for socket creation */
	private ConnectionStatusListener mListener;
	
	/* True if the thread needs to stop running */
	private boolean toDisconnect;
	
	/* Android debug tag */
	private static final String TAG = "BluetoothConnect";

	

	/**
	 * Sets up the variables but does not do anything else.
	 * 
	 * @param btAddress
	 *            The BT MAC address of the peer to connect to.
	 * @param listener
	 *            Who to talk to when a socket has been created
	 */
	public BluetoothConnectThread(String btAddress,
			ConnectionStatusListener listener) {
		this.BT_ADDRESS = btAddress;
		this.mListener = listener;
	}

	/**
	 * Flags this thread to stop running.
	 */
	public void stopThread() {
		// The flag is set before interrupting, so a retry loop woken from its sleep sees it and
		// exits.
		this.toDisconnect = true;
		interrupt();
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		mListener.connecting();
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		mAdapter.startDiscovery();

		BluetoothSocket mSocket = null;
		try {
			BluetoothDevice remoteDevice = mAdapter
					.getRemoteDevice(this.BT_ADDRESS);
			if (Send.API >= Send.GINGERBREAD) {
				mSocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(Send.mUUID);
			} else {
				mSocket = InsecureBluetooth.createRfcommSocketToServiceRecord(
						remoteDevice, Send.mUUID, true);
			}

			if (mSocket == null) {
				// no socket could be created, give up
				return;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error initialising bluetooth device");
			// Setting the flag means connected() is never reached; the listener has only seen
			// connecting().
			stopThread();
			return;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			stopThread();
			return;
		}

		// Retries every 500 ms until connect() succeeds or stopThread() is called.
		while (!this.toDisconnect) {
			// Discovery is cancelled before every attempt because an ongoing scan slows down or
			// breaks RFCOMM connections.
			mAdapter.cancelDiscovery();
			try {
				Log.v(TAG, "Connecting to bluetooth");
				mSocket.connect();
				break;
			} catch (IOException e2) {
				// repeat the process until it works
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					continue;
				}
				continue;
			}
		}
		
		// Checked again so a connection that succeeds after a stop request is not handed to the
		// listener.
		if (mSocket != null && !this.toDisconnect) {
			// connected, pass the socket to the network service
			mListener.connected(new GenericSocket(mSocket));
		} else {
			Log.e(TAG, "Cannot connect to remote bluetooth device");
			// A socket made after a stop request is closed, so the peer does not wait on it.
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
