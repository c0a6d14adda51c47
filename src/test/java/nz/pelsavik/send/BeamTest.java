/*
 * Robolectric tests of NFC Beam. One test checks that the payload from PairPickerActivity routes
 * to BeamReceiveActivity, which starts a beam-mode receive service. That service connects out over
 * Wi-Fi to a local ServerSocket and over Bluetooth, and takes files without a confirmation dialog.
 * Another checks the sending side, where SendActivity listens after the push and sends to whoever
 * connects. The last checks that an invalid own Bluetooth address produces a warning toast and a
 * payload the receiver rejects. setUp and tearDown borrow BluetoothTest's phone setup.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.BeamReceiveActivity;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.PairPickerActivity;
import nz.pelsavik.send.activities.SendActivity;

/** NFC Beam: the pair picker's NDEF payload, the beam-mode receiver and the beam-mode sender. */
@RunWith(RobolectricTestRunner.class)
public class BeamTest {
	/**
	 * The toast text the picker shows when it cannot read this device's Bluetooth address.
	 */
	private static final String NO_ADDRESS = "Cannot obtain Bluetooth address, please try again";
	private Socket socket;
	/**
	 * BluetoothHelper's earlier adapter, returned to it in tearDown.
	 */
	private BluetoothAdapter kept;

	@Before
	public void setUp() throws Exception {
		kept = BluetoothTest.phone(true);
	}

	@After
	public void tearDown() throws Exception {
		if (socket != null)
			socket.close();
		// Runs after the socket is closed, so the app's services end with no peer still attached.
		BluetoothTest.endPhone(kept);
	}

	/** The intent the NFC stack delivers for the payload, aimed where the manifest sends it. */
	private static Intent discovered(NdefMessage message) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/nz.pelsavik.send.beam")
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
		// Fails the test unless the manifest routes this MIME type to BeamReceiveActivity.
		String target = Host.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(BeamReceiveActivity.class.getName(), target);
		return intent.setClassName(Host.app(), target);
	}

	/** Receiving phone: the payload starts a beam receive that connects to the sender on both links. */
	@Test
	public void beamPayloadStartsAReceiveThatConnectsBackAndNeedsNoAnswer() throws Exception {
		// The picker and the receiver run in the same app, so the payload carries Host.MY_BT as
		// the sender's address.
		NdefMessage payload = Robolectric.buildActivity(PairPickerActivity.class).setup().get().createNdefMessage(null);
		assertNotEquals(NO_ADDRESS, ShadowToast.getTextOfLatestToast());
		byte[] a = "beamed bytes".getBytes();
		File fa = ReceiveTest.file("beam.txt", a);

		// Plays the sending phone's Wi-Fi listener on loopback. try-with-resources closes only the
		// server socket; the accepted socket stays open in the field.
		try (ServerSocket sender = new ServerSocket(Send.WIFI_PORT, 1, InetAddress.getLoopbackAddress())) {
			Robolectric.buildActivity(BeamReceiveActivity.class, discovered(payload)).setup();
			Intent service = shadowOf(Host.app()).peekNextStartedService();
			assertTrue(service.getBooleanExtra("Beam Mode", false));
			// The started service must be told to connect to the loopback listener opened above.
			assertEquals("127.0.0.1:6978", service.getStringExtra("wifiIP") + ":" + service.getIntExtra("wifiPort", 0));
			assertEquals(Host.MY_BT, service.getStringExtra("btMAC"));
			// Only now does the queued service run and connect to the listener.
			Host.startServices();
			// A 20 s accept timeout makes a missing connection fail the test instead of hanging
			// it.
			sender.setSoTimeout(20000);
			socket = sender.accept();
		}
		Peer peer = new Peer(socket.getInputStream(), socket.getOutputStream()).handshake("Dan", true);
		BluetoothSocket[] bt = new BluetoothSocket[1];
		// Reads the receive manager's private fields until its Bluetooth link holds a socket.
		Host.waitFor("the Bluetooth link", () -> {
			Object link = BluetoothTest.field(BluetoothTest.field(Send.mReceiveConnectionManager, "mBluetoothReceive"), "mSocket");
			return link != null && (bt[0] = (BluetoothSocket) BluetoothTest.field(link, "mBluetoothSocket")) != null;
		});
		// The Bluetooth link goes to the address the payload carried.
		assertEquals(Host.MY_BT, bt[0].getRemoteDevice().getAddress());

		// Unlike BluetoothTest's receive, no dialog answer is given here: beam mode must reply on
		// its own.
		peer.sendFiles(Arrays.asList(fa));
		// The reply is 4 bytes; waiting for them keeps readReply from blocking the looper.
		BluetoothTest.await(peer.in, 4);
		assertEquals(100, peer.readReply());
		peer.sendBytes(a);
		Host.waitFor("Files Received!", () -> "Files Received!".equals(ShadowToast.getTextOfLatestToast()));
		File saved = new File(Environment.getExternalStorageDirectory(), "Send! Received/beam.txt");
		assertArrayEquals(a, Files.readAllBytes(saved.toPath()));
	}

	/** Sending phone: after the push, SendActivity in beam mode listens and sends to who connects. */
	@Test
	public void beamSenderListensAndSendsToTheReceiverThatConnects() throws Exception {
		Robolectric.buildActivity(LaunchPad.class).setup().get().findViewById(R.id.button_send).performClick();
		PairPickerActivity picker = Host.<PairPickerActivity>startActivity().get();
		// Stands for a completed NFC push, after which the picker starts SendActivity in beam
		// mode.
		picker.onNdefPushComplete(null);
		SendActivity send = Host.<SendActivity>startActivity().get();
		Host.startServices();
		// Beam-mode sending listens on Bluetooth for the receiver.
		assertNotNull(BluetoothTest.listener());

		byte[] a = new byte[3000];
		Arrays.fill(a, (byte) 5);
		File fa = ReceiveTest.file("out.bin", a);
		send.onFileSelected(Arrays.asList(fa));
		send.findViewById(R.id.button_send).performClick();
		socket = ReceiveTest.connectWifi();
		Peer receiver = new Peer(socket.getInputStream(), socket.getOutputStream()).handshake("Erin", false);
		// At least one byte of the file list must arrive before it is parsed.
		BluetoothTest.await(receiver.in, 1);
		FileListPacket list = receiver.readFileList();
		assertEquals(Arrays.asList("out.bin"), list.names);
		receiver.reply(100);
		// All 3000 bytes are awaited before reading, so readBytes does not block.
		BluetoothTest.await(receiver.in, a.length);
		assertArrayEquals(a, receiver.readBytes(a.length));
		Host.waitFor("File Sent!", () -> "File Sent!".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Without a valid own address the picker warns (and only then), and the receiver drops such a payload. */
	@Test
	public void anInvalidBluetoothAddressIsFlaggedAndRefused() throws Exception {
		// A null address makes the picker's own Bluetooth address invalid.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);
		NdefMessage payload = Robolectric.buildActivity(PairPickerActivity.class).setup().get().createNdefMessage(null);
		// Runs pending main-looper work so the picker's toast is posted before it is read.
		Host.idle();
		assertEquals(NO_ADDRESS, ShadowToast.getTextOfLatestToast());
		BeamReceiveActivity beam = Robolectric.buildActivity(BeamReceiveActivity.class, discovered(payload)).setup().get();
		assertTrue(beam.isFinishing());
		// The rejected payload must start no service.
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}
}
