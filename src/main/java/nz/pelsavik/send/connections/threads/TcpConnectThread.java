/*
 * Connects to a TCP server on its own thread, retrying until a socket opens or stopThread() is
 * called. On success it wraps the socket in a GenericSocket and passes it to the listener. The
 * listener always hears connecting() first, on this thread. It hears connected() only when a
 * socket opened and no stop was requested. On failure or stop it hears nothing further.
 * stopThread() is meant to be called from another thread, and its interrupt() wakes a pending
 * retry sleep so the loop sees the flag quickly.
 */
package nz.pelsavik.send.connections.threads;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import nz.pelsavik.send.connections.GenericSocket;

/**
 * A thread that keeps trying to connect to a TCP server and hands the connected socket to the
 * ConnectionStatusListener.
 * @see TcpServerThread
 */
public class TcpConnectThread extends Thread {

	/* The server to connect to, either as a host name or as an address */
	private String HOST;
	/**
	 * Set only by the InetAddress constructor; when non-null it is used instead of HOST.
	 */
	private InetAddress ADDRESS;
	private int PORT;

	/* Listens out for socket creation */
	private ConnectionStatusListener mListener;

	/* True if the thread needs to stop running */
	private boolean toDisconnect;

	private static final String TAG = "TcpConnectThread";

	/**
	 * Sets up the variables but does not do anything else.
	 * @param host The host name or IP of the server
	 * @param port The port the server listens on
	 * @param listener Who to talk to when a socket has been created
	 */
	public TcpConnectThread(String host, int port, ConnectionStatusListener listener) {
		HOST = host;
		PORT = port;
		mListener = listener;
	}

	public TcpConnectThread(InetAddress address, int port, ConnectionStatusListener listener) {
		ADDRESS = address;
		PORT = port;
		mListener = listener;
	}

	/**
	 * Flags this thread to stop running.
	 */
	public void stopThread() {
		toDisconnect = true;
		// The interrupt cuts short Thread.sleep in the retry loop; without it a stop could wait up
		// to 500 ms.
		interrupt();
	}

	@Override
	public void run() {
		// Reported before the first attempt, so the listener hears it even when the thread is
		// stopped at once.
		mListener.connecting();
		Socket mSocket = null;

		// Retries every 500 ms until the connection succeeds or stopThread() is called.
		while (!toDisconnect) {
			try {
				Log.v(TAG, "Connecting to tcp server");
				if (ADDRESS != null) mSocket = new Socket(ADDRESS, PORT);
				else mSocket = new Socket(HOST, PORT);
				break;
			} catch (IOException e) {
				try {
					// An interrupt from stopThread() lands here and is swallowed; the loop
					// condition then sees toDisconnect and ends.
					Thread.sleep(500L);
				} catch (InterruptedException e1) {
				}
			}
		}

		// A null socket means the loop ended through a stop before any attempt succeeded.
		if (mSocket != null && !toDisconnect) {
			mListener.connected(new GenericSocket(mSocket));
		} else {
			Log.e(TAG, "Cannot connect to tcp server");
			// A connection made after a stop request is dropped, so the peer does not wait on it.
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
