package nz.pelsavik.send.connections.threads;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.InsecureBluetooth;

/**
 * A thread that creates a bluetooth socket when a new connection
 * is detected.
 * @see BluetoothConnectThread
 */
public class BluetoothServerThread extends Thread {
	
	/* The server socket that waits for new connections */
	private BluetoothServerSocket mServerSocket;
	
	/* As soon as we receive a connection we create a socket */
	private BluetoothSocket mSocket;
	
	/* Listener for when we create a socket */
	private ConnectionStatusListener mListener;
	
	/* True if the thread needs to stop running */
	private boolean toDisconnect;
	
	private static final String TAG = "BluetoothServerThread";
	
    
    
	/**
	 * Set up the thread, but does not do anything else except
	 * storing information.
	 * @param listener Who to talk to when a socket is created.
	 */
	public BluetoothServerThread(ConnectionStatusListener listener) {
		mListener = listener;
	}
	
	/**
	 * Flags that this thread should stop running.
	 */
	public void stopThread() {
		// Closing the server socket makes a blocked accept() throw, so the loop can notice the
		// flag instead of waiting forever.
		toDisconnect = true;
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		interrupt();
	}

    @TargetApi(10)
	@Override
    public void run() {
    	mListener.connecting();
    	mServerSocket = null;
        BluetoothServerSocket mmServerSocket = null;
        mSocket = null;
        
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        mAdapter.startDiscovery();

        try {
        	// API 9 and up uses the platform's insecure listener; older versions go through
        	// InsecureBluetooth.
        	if (Send.API >= Send.GINGERBREAD) {
        		mmServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord("send", Send.mUUID);
        	} else {
        		mmServerSocket = InsecureBluetooth.listenUsingRfcommWithServiceRecord(mAdapter, "send", Send.mUUID, true);
        	}
        } catch (IOException e) {
        	Log.e(TAG, "Cannot generate insecure bluetooth socket");
        }
        // Published to the field only here, so a stopThread() before this point has nothing to
        // close and relies on the flag alone.
        mServerSocket = mmServerSocket;
        mAdapter.cancelDiscovery();
        // Without a listening socket there is nothing to accept.
        if (mServerSocket == null) return;
        
        /* Listen for a connection */
        while (!toDisconnect) {
        	try {
        		Log.v(TAG, "Listening for bluetooth connection");
        		// Blocks until a peer connects; each IOException leads to a one-second pause and
        		// another attempt.
        		mSocket = mServerSocket.accept();
        		break;
			} catch (IOException e) {
				Log.w(TAG, "Bluetooth server failed, retrying...");
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					// Ignore and start loop again
				} catch (NullPointerException e1) {
					Log.e(TAG, "Cannot generate bluetooth insecure socket");
					continue;
				}
			}
        }
        
        if (mSocket != null && !toDisconnect) {
        	/* Connected, pass the socket to the network service */
            try {
            	// Only one peer is accepted per thread, so the listening socket is closed; the
            	// accepted socket stays open.
            	mServerSocket.close();
            } catch (IOException e1) {
            	Log.e(TAG, "failed to close mServerSocket");
            }
            mListener.connected(new GenericSocket(mSocket));
        }
    }

}
