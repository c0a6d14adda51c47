package nz.pelsavik.send.connections.threads;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import nz.pelsavik.send.connections.GenericSocket;

/**
 * Listens on a TCP port for a single incoming connection and hands the accepted socket to the
 * ConnectionStatusListener.
 */
public class TcpServerThread extends Thread {

	/* The socket that we are connected to the server on */
	private Socket mSocket;
	
	/* Receiving connections on this port */
	private int PORT;
	
	/* Connect to the network service when connected */
	private ConnectionStatusListener mListener;

	/* The socket that listens out for connections */
	private ServerSocket mServerSocket;
	
	/* True if the thread needs to stop running */
	private boolean toDisconnect;
	
    private static final String TAG = "TcpServerThread";
	
	/**
	 * Sets up the variables but does not do anything else.
	 * @param listener Who to talk to when a socket has been created
	 * @param PORT The port to listen on
	 */
	public TcpServerThread(ConnectionStatusListener listener, int PORT) {		
		mListener = listener;
		this.PORT = PORT;
	}
	
	/**
	 * Flags this thread to stop running.
	 */
	public void stopThread() {
		toDisconnect = true;
		if (mServerSocket != null) {
			try {
				// Closing the ServerSocket makes a blocked accept() throw, which ends the single
				// attempt.
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		interrupt();
	}

	@Override
	public void run() {
		mListener.connecting();
    	/* Everything is initialised so create a socket */
        try {
			mServerSocket = new ServerSocket(PORT);
		} catch (IOException e) {
			// TODO Handle server socket exceptions properly
			e.printStackTrace();
			// Without a listening socket there is nothing to accept.
			return;
		}

        /* Single attempt to accept a connection */
        if (!toDisconnect) {
        	try {
        		Log.v(TAG, "Listening for tcp connection");
				mSocket = mServerSocket.accept();
			} catch (IOException e) {
				// No further accept follows; after the pause run() returns without calling
				// connected().
				Log.w(TAG, "Tcp server failed, retrying...");
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
				} catch (NullPointerException e1) {
					Log.e(TAG, e1.toString());
				}
			}
        }

        if (mSocket != null && !toDisconnect) {
        	/* Connected, pass the socket to the network service */
            try {
            	// Only one connection is taken, so the listening socket is closed while the
            	// accepted one stays open.
            	mServerSocket.close();
            } catch (IOException e1) {
            	Log.e(TAG, "failed to close mServerSocket");
            }
            mListener.connected(new GenericSocket(mSocket));
        } else {
            // Nothing is handed on, so neither socket is left open.
            try {
                mServerSocket.close();
                if (mSocket != null) mSocket.close();
            } catch (IOException e1) {
                Log.e(TAG, "failed to close mServerSocket");
            }
        }
	}
}
