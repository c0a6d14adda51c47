/*
 * Swaps InfoPackets and reports through ConnectionStatusListener once per run: handshakeCompleted
 * with the peer's packet, or disconnected on any read or write failure. Callers use
 * start(boolean); a plain start() leaves writeFirst false, which makes the thread read first. One
 * side must pass true and the other false, because two sides that both read first would each wait
 * forever.
 */
package nz.pelsavik.send.connections.threads;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.PacketInputStream;
import nz.pelsavik.send.helpers.WifiDirectHelper;

/**
 * Swaps InfoPackets over a newly connected socket. The sending side (start(true)) writes first
 * and then reads, the receiving side (start(false)) reads first and then writes.
 */
public class HandshakeThread extends Thread {

	/* Who to tell about the result of the handshake */
	private ConnectionStatusListener mListener;

	/* The connected socket */
	private GenericSocket mSocket;

	/* True on the side that writes its info packet first */
	private boolean writeFirst;

	private static final String TAG = "HandshakeThread";

	public HandshakeThread(ConnectionStatusListener listener, GenericSocket socket) {
		mListener = listener;
		mSocket = socket;
	}

	/**
	 * Starts the handshake.
	 * @param sender True on the sending device, which writes its info packet first
	 */
	public void start(boolean sender) {
		writeFirst = sender;
		start();
	}

	@Override
	public void run() {
		// The local packet is built on this thread, with wifi_direct taken from
		// WifiDirectHelper.isEnabled at that moment.
		InfoPacket localInfo = new InfoPacket(Send.getAppContext());
		localInfo.wifi_direct = WifiDirectHelper.isEnabled;
		InfoPacket remoteInfo;
		try {
			if (writeFirst) {
				write(localInfo);
				remoteInfo = read();
			} else {
				remoteInfo = read();
				write(localInfo);
			}
		} catch (IOException | ClassNotFoundException e) {
			Log.e(TAG, "Handshake failed: " + e);
			mListener.disconnected();
			return;
		}
		mListener.handshakeCompleted(remoteInfo);
	}

	private void write(InfoPacket info) throws IOException {
		// Each new ObjectOutputStream writes a stream header before the object, and the
		// PacketInputStream on the other side reads it in its constructor. The stream is not
		// closed, so the socket stays open.
		ObjectOutputStream oos = new ObjectOutputStream(mSocket.getOutputStream());
		oos.writeObject(info);
		oos.flush();
	}

	// Unbuffered, so nothing after the info packet is taken off the socket.
	private InfoPacket read() throws IOException, ClassNotFoundException {
		PacketInputStream ois = new PacketInputStream(mSocket.getInputStream());
		return ois.readPacket(InfoPacket.class);
	}
}
