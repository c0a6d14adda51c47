/*
 * Robolectric tests of the receive screen over Bluetooth with Wi-Fi off; the test plays the
 * sending phone. phone() and endPhone() set up and restore the device state around each test,
 * including BluetoothHelper's static adapter. The other helpers find the app's listening
 * BluetoothServerSocket through reflection on live threads and connect a fake device to it. They
 * expose the shadow socket's pipes as a Peer so the protocol can be spoken from the test. The
 * tests cover a full receive, a sender dropping before and during a file, Bluetooth being switched
 * on for the screen and off after, and a listener that cannot open its socket.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.connections.threads.BluetoothServerThread;
import nz.pelsavik.send.databases.HistoryProvider;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;

/** The receive screen over Bluetooth with Wi-Fi off, the test playing the sending phone. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private BluetoothAdapter kept;

	@Before
	public void setUp() throws Exception {
		kept = phone(false);
	}

	@After
	public void tearDown() throws Exception {
		endPhone(kept);
	}

	/**
	 * The phone: Bluetooth on, Wi-Fi as given, no Wi-Fi Direct, not the first run. Robolectric makes
	 * a default adapter per test but BluetoothHelper keeps the first in a static field: it is pointed
	 * at this test's, and the kept one is returned for endPhone.
	 */
	static BluetoothAdapter phone(boolean wifi) throws Exception {
		// Host.phone sets the shared device state before Bluetooth-specific overrides.
		Host.phone(wifi);
		WifiDirectHelper.isEnabled = false;
		// Stops the app from treating the run as its first launch.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("first time", false).commit();
		return swapHelperAdapter(BluetoothAdapter.getDefaultAdapter());
	}

	/** Ends the app's services (freeing the Wi-Fi port) and gives BluetoothHelper its kept adapter back. */
	static void endPhone(BluetoothAdapter kept) throws Exception {
		// Either manager may be null when a test never started it.
		if (Send.mReceiveConnectionManager != null)
			Send.mReceiveConnectionManager.terminate();
		if (Send.mSendConnectionManager != null)
			Send.mSendConnectionManager.cancel();
		swapHelperAdapter(kept);
	}

	private static BluetoothAdapter swapHelperAdapter(BluetoothAdapter adapter) throws Exception {
		// Reads and writes the private static field BluetoothHelper keeps its adapter in.
		Field f = BluetoothHelper.class.getDeclaredField("mAdapter");
		f.setAccessible(true);
		BluetoothAdapter old = (BluetoothAdapter) f.get(null);
		f.set(null, adapter);
		Send.getBtAddress();
		return old;
	}

	static Object field(Object owner, String name) {
		try {
			// Only fields declared on the runtime class itself are found; an inherited field fails
			// the test with an AssertionError.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits, running the main looper, until count bytes can be read without blocking. */
	static void await(InputStream in, int count) throws IOException {
		try {
			// An IOException from available() counts as "not yet" and waiting continues.
			Host.waitFor(count + " bytes", () -> { try { return in.available() >= count; } catch (IOException e) { return false; } });
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The shadow socket's pipes as the other phone sees them: reads wait for the app's writes
	 * (a pipe whose last writer has ended fails when empty), writes are retried while no app
	 * thread reads yet (a pipe whose last reader has ended fails).
	 */
	static Peer peerOn(BluetoothSocket socket) {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		InputStream in = new InputStream() {
			@Override public int read() throws IOException { await(sink, 1); return sink.read(); }
			@Override public int read(byte[] b, int off, int len) throws IOException {
				await(sink, 1);
				// Reading no more than is available means the call returns what has arrived
				// instead of blocking.
				return sink.read(b, off, Math.min(len, sink.available()));
			}
		};
		OutputStream out = new OutputStream() {
			@Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
			// Closing the feeder gives the app end of stream, which is how a test simulates a
			// sender dropping.
			@Override public void close() throws IOException { feeder.close(); }
			@Override public void write(byte[] b, int off, int len) throws IOException {
				for (int tries = 0;; tries++)
					try {
						feeder.write(b, off, len);
						feeder.flush();
						return;
					} catch (IOException e) {
						// Java pipes throw "Read end dead" while no live reader exists. It is
						// retried 101 times, 20 ms apart, so about 2 s; any other error is
						// rethrown at once.
						if (tries > 100 || !"Read end dead".equals(e.getMessage()))
							throw e;
						try { Thread.sleep(20); } catch (InterruptedException i) { throw new IOException(i); }
					}
			}
		};
		return new Peer(in, out);
	}

	/** The server socket of the app's live BluetoothServerThread (not one being stopped), once it listens. */
	static BluetoothServerSocket listener() throws Exception {
		BluetoothServerSocket[] server = new BluetoothServerSocket[1];
		Host.waitFor("the Bluetooth listener", () -> {
			// Scans every thread. A thread with toDisconnect set is being stopped, and
			// mServerSocket stays null until it listens.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof BluetoothServerThread && t.isAlive() && !(Boolean) field(t, "toDisconnect")
						&& (server[0] = (BluetoothServerSocket) field(t, "mServerSocket")) != null)
					return true;
			return false;
		});
		return server[0];
	}

	/** Connects a phone at address to the app's listening Bluetooth server socket. */
	static BluetoothSocket connectToListener(String address) throws Exception {
		// deviceConnected returns the socket for the new connection; peerOn reads and writes it as
		// the remote phone.
		return shadowOf(listener()).deviceConnected(ShadowBluetoothDevice.newInstance(address));
	}

	/** HOME's Receive button, as the user presses it; the host starts what the app asks for. */
	static ReceiveActivity openReceiveScreen() {
		Robolectric.buildActivity(LaunchPad.class).setup().get().findViewById(R.id.button_receive).performClick();
		ReceiveActivity screen = Host.<ReceiveActivity>startActivity().get();
		// Runs the services the screen asked for, which starts the Bluetooth listener.
		Host.startServices();
		return screen;
	}

	/** A whole receive over Bluetooth alone. */
	@Test
	public void receivesOverBluetoothWithWifiOff() throws Exception {
		openReceiveScreen();
		Peer sender = peerOn(connectToListener(Host.PEER_BT)).handshake("Bob", true);
		// The handshake must carry this device's own address to the sender.
		assertEquals(Host.MY_BT, sender.remote.bt_address);

		byte[] a = new byte[5000];
		Arrays.fill(a, (byte) 3);
		File fa = ReceiveTest.file("bt.bin", a);
		sender.write(new FileListPacket(Arrays.asList(fa), 0));
		// Presses the accept button on the incoming-files dialog.
		ReceiveTest.answer(AlertDialog.BUTTON_POSITIVE);
		// 100 is the reply the app sends once the offer is accepted.
		assertEquals(100, sender.readReply());
		sender.sendBytes(a);
		Host.waitFor("Files Received!", () -> "Files Received!".equals(ShadowToast.getTextOfLatestToast()));

		File saved = new File(Environment.getExternalStorageDirectory(), "Send! Received/bt.bin");
		assertArrayEquals(a, Files.readAllBytes(saved.toPath()));
		try (Cursor rows = Host.app().getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
			// One file received gives exactly one history row.
			assertEquals(1, rows.getCount());
		}
	}

	/** A Bluetooth sender that drops: before the offer the screen listens again; mid-file only whole files stay. */
	@Test
	public void aSenderThatDropsIsHandled() throws Exception {
		openReceiveScreen();
		BluetoothSocket first = connectToListener(Host.PEER_BT);
		peerOn(first).handshake("Bob", true);
		// Ending the first link after the handshake, before any offer, must send the screen back
		// to listening.
		shadowOf(first).getInputStreamFeeder().close();
		// A second connection succeeding proves the app listens again.
		Peer sender = peerOn(connectToListener(Host.PEER_BT)).handshake("Bob", true);

		byte[] a = "whole".getBytes(), b = new byte[4000];
		File fa = ReceiveTest.file("whole.txt", a), fb = ReceiveTest.file("part.bin", b);
		sender.write(new FileListPacket(Arrays.asList(fa, fb), 0));
		ReceiveTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(100, sender.readReply());
		sender.sendBytes(a);
		// Only 1000 of part.bin's 4000 bytes are sent before the link closes.
		sender.sendBytes(Arrays.copyOf(b, 1000));
		sender.out.close();
		Host.waitFor("Some files not transferred", () -> "Some files not transferred".equals(ShadowToast.getTextOfLatestToast()));

		File saved = new File(Environment.getExternalStorageDirectory(), "Send! Received");
		assertArrayEquals(a, Files.readAllBytes(new File(saved, "whole.txt").toPath()));
		// The partial file is removed and gets no history row.
		assertFalse(new File(saved, "part.bin").exists());
		try (Cursor rows = Host.app().getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, rows.getCount());
		}
		// The receive manager ends after the failed transfer.
		assertNull(Send.mReceiveConnectionManager);
	}

	/**
	 * With Bluetooth off the screen turns it on, listens once Android says it is on, and turns it off
	 * after; a second screen opened while it turns on listens too.
	 */
	@Test
	public void bluetoothOffIsTurnedOnForTheScreenAndOffAfter() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		ReceiveActivity first = openReceiveScreen();
		assertEquals("Turning on Bluetooth...", ((TextView) first.findViewById(R.id.receive_hint)).getText().toString());
		// The screen asked the adapter to turn on; the shadow turns it on immediately, but the app
		// waits for the broadcast.
		assertTrue(adapter.isEnabled());
		// Nothing listens until Android reports STATE_ON.
		assertNull(Send.mReceiveConnectionManager);
		// Turned off again so the second screen also starts in the turning-on state.
		shadowOf(adapter).setEnabled(false);
		ReceiveActivity screen = openReceiveScreen();

		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		Host.idle();
		for (ReceiveActivity each : new ReceiveActivity[] {first, screen})
			assertNotEquals("Turning on Bluetooth...", ((TextView) each.findViewById(R.id.receive_hint)).getText().toString());
		Host.startServices();
		assertNotNull(listener());
		screen.onBackPressed();
		Host.idle();
		// Bluetooth is turned off again once the screen closes, since the screen turned it on.
		assertFalse(adapter.isEnabled());
	}

	/** Bluetooth that cannot open its listening socket, as when no RFCOMM channel is free. */
	@Implements(BluetoothAdapter.class)
	public static class CannotListen extends ShadowBluetoothAdapter {
		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
			// The overridden method declares no checked exception. raise, with E inferred as
			// RuntimeException, lets the IOException escape anyway, as the real adapter would
			// throw it.
			return CannotListen.<RuntimeException>raise(new IOException("no free channel"));
		}

		@SuppressWarnings("unchecked")
		private static <E extends Throwable> BluetoothServerSocket raise(Throwable e) throws E {
			throw (E) e;
		}
	}

	/** A Bluetooth listener that cannot open its socket ends without a crash. */
	@Test
	@Config(shadows = CannotListen.class)
	public void aListenerThatCannotOpenEndsWithoutACrash() throws Exception {
		List<Throwable> crashes = Host.crashes();
		openReceiveScreen();
		// Waits until no BluetoothServerThread is alive, meaning the listener gave up.
		Host.waitFor("the Bluetooth listener to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof BluetoothServerThread && t.isAlive()));
		// Host.crashes collects uncaught exceptions; an empty list means the thread ended without
		// one.
		assertEquals("[]", crashes.toString());
	}
}
