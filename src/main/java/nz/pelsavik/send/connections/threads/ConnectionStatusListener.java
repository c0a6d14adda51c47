package nz.pelsavik.send.connections.threads;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.connections.GenericSocket;

/**
 * Callbacks from the connection and handshake threads to the class that owns the link.
 */
public interface ConnectionStatusListener {

	/* The thread has started listening or connecting */
	public void connecting();

	/* A socket has been connected */
	public void connected(GenericSocket socket);

	/* The socket failed or the remote device went away */
	public void disconnected();

	/* The info packets have been swapped; remoteInfo describes the other device */
	public void handshakeCompleted(InfoPacket remoteInfo);
}
