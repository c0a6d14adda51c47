/*
 * Deserializes objects from a peer. ObjectInputStream calls resolveClass for each class descriptor
 * it meets, so any class not on the name list stops the read. readPacket then checks the top
 * object against the type the caller asked for.
 */
package nz.pelsavik.send.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.InfoPacket;

/**
 * Reads the packets a peer sends (InfoPacket, FileListPacket). Only the classes these packets are
 * made of are resolved, and an object of another type than the one asked for fails the read, both
 * with an InvalidClassException (an IOException).
 */
public class PacketInputStream extends ObjectInputStream {

	/**
	 * Number is listed because a serialized Long carries its superclass's descriptor too.
	 */
	private static final List<String> PACKET_CLASSES = Arrays.asList(InfoPacket.class.getName(),
			FileListPacket.class.getName(), ArrayList.class.getName(), Long.class.getName(),
			Number.class.getName(), String.class.getName());

	public PacketInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// The match is on the exact binary name, so subclasses of listed classes are refused.
		if (!PACKET_CLASSES.contains(desc.getName()))
			throw new InvalidClassException(desc.getName(), "Not part of a packet");
		return super.resolveClass(desc);
	}

	public <T> T readPacket(Class<T> type) throws IOException, ClassNotFoundException {
		Object packet = readObject();
		// The object is already consumed when the check fails. A null object also fails, because
		// isInstance(null) is false.
		if (!type.isInstance(packet))
			throw new InvalidClassException(type.getName(), "Another object was sent");
		return type.cast(packet);
	}
}
