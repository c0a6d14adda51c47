/*
 * Plays the other phone over a pair of raw streams, using the same framing as the app: serialized
 * InfoPacket and FileListPacket objects, one int for the accept reply, and raw bytes for file
 * contents. Every object read or write wraps the shared stream in a new Object stream, so each
 * packet carries its own stream header. That works only against a side that also opens a new
 * object stream per packet.
 */
package nz.pelsavik.send;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

/** The other phone, played by the test on the wire the app speaks. */
public class Peer {
	public final InputStream in;
	public final OutputStream out;
	/**
	 * The other side's InfoPacket, set by handshake().
	 */
	public InfoPacket remote;

	public Peer(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/** This phone's info packet as a phone named name would send it, with no Wi-Fi address. */
	public static InfoPacket info(String name) {
		// Send.NICKNAME is swapped only while the packet is built and then restored, so the app's
		// own nickname is left as it was.
		String own = Send.NICKNAME;
		Send.NICKNAME = name;
		InfoPacket packet = new InfoPacket(Host.app());
		Send.NICKNAME = own;
		packet.wifi_address = null;
		return packet;
	}

	/** The handshake: the sending side writes first, the receiving side reads first. */
	public Peer handshake(String name, boolean sending) throws Exception {
		// The order matters: an ObjectInputStream reads the stream header when it is built, so if
		// both sides read first each waits on the other and the handshake never ends.
		if (sending)
			write(info(name));
		remote = (InfoPacket) new ObjectInputStream(in).readObject();
		if (!sending)
			write(info(name));
		return this;
	}

	public void write(Object packet) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(packet);
		oos.flush();
	}

	public FileListPacket readFileList() throws Exception {
		return (FileListPacket) new ObjectInputStream(in).readObject();
	}

	public int readReply() throws IOException {
		return new DataInputStream(in).readInt();
	}

	public void reply(int code) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(code);
		dos.flush();
	}

	public void sendFiles(List<File> files) throws IOException {
		write(new FileListPacket(files, 1));
	}

	public void sendBytes(byte[] bytes) throws IOException {
		// No framing is added; the reader knows how many bytes to take from the sizes in the file
		// list.
		out.write(bytes);
		out.flush();
	}

	public byte[] readBytes(int count) throws IOException {
		byte[] bytes = new byte[count];
		// readFully blocks until count bytes have arrived, or throws EOFException if the stream
		// ends first.
		new DataInputStream(in).readFully(bytes);
		return bytes;
	}
}
