package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.threads.TcpServerThread;
import nz.pelsavik.send.databases.HistoryProvider;

/** The receive screen over Wi-Fi on loopback, the test playing the sending phone. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	private Socket socket;
	/**
	 * Whatever BluetoothTest.phone returned, handed back to endPhone in tearDown.
	 */
	private BluetoothAdapter kept;
	private ReceiveActivity screen;
	private ActivityController<ReceiveActivity> controller;

	@Before
	public void setUp() throws Exception {
		kept = BluetoothTest.phone(true);
	}

	@After
	public void tearDown() throws Exception {
		if (socket != null)
			socket.close();
		BluetoothTest.endPhone(kept);
	}

	/** Connects to the app's Wi-Fi listener on 127.0.0.1 once it listens. */
	static Socket connectWifi() throws Exception {
		// A one-element array lets the lambda hand the socket out; the connect is tried again
		// through waitFor until one succeeds, because the listener comes up on its own thread
		// after the service starts.
		Socket[] socket = new Socket[1];
		Host.waitFor("the Wi-Fi listener", () -> {
			try {
				socket[0] = new Socket("127.0.0.1", Send.WIFI_PORT);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return socket[0];
	}

	/** A file on the sending phone. */
	static File file(String name, byte[] bytes) throws IOException {
		// Each file gets its own temp directory, so its name is exactly the one given and two
		// calls never clash.
		return Files.write(Files.createTempDirectory("out").resolve(name), bytes).toFile();
	}

	/** Presses a button of the accept dialog once it shows. */
	static void answer(int button) throws Exception {
		Host.waitFor("the accept dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Host.idle();
	}

	private Peer openReceiveScreenAndConnect() throws Exception {
		LaunchPad home = Robolectric.buildActivity(LaunchPad.class).setup().get();
		home.findViewById(R.id.button_receive).performClick();
		controller = Host.startActivity();
		screen = controller.get();
		// The new screen must be the one the app registered as Send.mReceiveActivity.
		assertSame(screen, Send.mReceiveActivity);
		Host.startServices();
		socket = connectWifi();
		// The test writes its InfoPacket first, as a sending phone does, so the app reads first.
		return new Peer(socket.getInputStream(), socket.getOutputStream()).handshake("Bob", true);
	}

	/** The screen's QR code decodes to this phone; Yes receives, saves, lists and notifies. */
	@Test
	public void acceptedFilesAreSavedAndListedInHistory() throws Exception {
		Peer sender = openReceiveScreenAndConnect();
		assertEquals("127.0.0.1", sender.remote.wifi_address);
		// The QR bitmap is decoded back with ZXing to check the whole text: Bluetooth address,
		// Wi-Fi MAC, IP, Wi-Fi Direct flag 0 and port 6978.
		Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr_code)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals(Host.MY_BT + "/02:00:00:00:00:01/127.0.0.1/0/6978", new QRCodeReader().decode(new BinaryBitmap(
				new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
		byte[] a = "first file".getBytes(), b = new byte[100000];
		Arrays.fill(b, (byte) 7);
		File fa = file("a.txt", a), fb = file("b.bin", b);
		sender.sendFiles(Arrays.asList(fa, fb));

		Host.waitFor("the accept dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The size is the total in KB with one decimal: (10 + 100000) / 1024 = 97.67, shown as
		// 97.7 KB.
		assertEquals("Do you want to receive 2 files (97.7 KB) from Bob?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// After Yes the app writes 100 as its accept code; the sender reads it before sending any
		// bytes.
		assertEquals(100, sender.readReply());
		TextView progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
		assertEquals("Receiving with Wifi", progress.getText().toString());
		// Both files go back to back with nothing between them; the app splits them by the sizes
		// in the file list.
		sender.sendBytes(a);
		sender.sendBytes(b);
		Host.waitFor("Files Received!", () -> "Files Received!".equals(ShadowToast.getTextOfLatestToast()));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Transfer completed!", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());

		File saved = new File(Environment.getExternalStorageDirectory(), "Send! Received");
		assertArrayEquals(a, Files.readAllBytes(new File(saved, "a.txt").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(saved, "b.bin").toPath()));
		// Both history rows carry the same job value, so one transfer is grouped as one job.
		try (Cursor rows = Host.app().getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(2, rows.getCount());
			rows.moveToFirst();
			assertEquals("Bob", rows.getString(rows.getColumnIndex("Sender")));
			long job = rows.getLong(rows.getColumnIndex("job"));
			rows.moveToNext();
			assertEquals("Bob", rows.getString(rows.getColumnIndex("Sender")));
			assertEquals(job, rows.getLong(rows.getColumnIndex("job")));
		}
	}

	/** No, Back and leaving the screen (paused, no focus for 500 ms) each end the service and close the link. */
	@Test
	public void noBackAndLeavingCancel() throws Exception {
		Peer sender = openReceiveScreenAndConnect();
		File f = File.createTempFile("offer", ".txt");
		sender.sendFiles(Arrays.asList(f));
		// No ends everything: the service static is null, the screen finishes, and read()
		// returning -1 shows the app closed its end.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Transfer cancelled", ShadowToast.getTextOfLatestToast());
		assertNull(Send.mReceiveConnectionManager);
		assertTrue(screen.isFinishing());
		assertEquals(-1, sender.in.read());

		// The same checks for Back and for leaving the screen, each on a new screen and a new
		// connection.
		for (boolean back : new boolean[] {true, false}) {
			ShadowToast.reset();
			socket.close();
			sender = openReceiveScreenAndConnect();
			if (back) {
				screen.onBackPressed();
			} else {
				// Pause plus loss of focus, then 600 ms of main-looper time, goes past the 500 ms
				// after which the screen counts as left.
				controller.pause().windowFocusChanged(false);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			}
			Host.idle();
			assertEquals("Transfer cancelled", ShadowToast.getTextOfLatestToast());
			assertNull(Send.mReceiveConnectionManager);
			assertTrue(screen.isFinishing());
			assertEquals(-1, sender.in.read());
		}
	}

	/** An offered name that resolves outside "Send! Received" stops the transfer before any write. */
	@Test
	public void aFileNameLeavingTheReceiveFolderAbortsTheTransfer() throws Exception {
		Peer sender = openReceiveScreenAndConnect();
		File f = File.createTempFile("evil", ".txt");
		FileListPacket offer = new FileListPacket(Arrays.asList(f), 1);
		// The name is changed after the packet is built, so the app is offered a path with ../ in
		// it while the file itself is ordinary.
		offer.names.set(0, "../escaped.txt");
		sender.write(offer);
		answer(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor("Transfer Aborted", () -> "Transfer Aborted".equals(ShadowToast.getTextOfLatestToast()));
		// The check is on the folder one level above "Send! Received", where ../escaped.txt would
		// have landed.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());
		assertNull(Send.mReceiveConnectionManager);
	}

	/** The app's live Wi-Fi listener threads (those not being stopped). */
	private static long wifiListeners() {
		// Counts live TcpServerThreads whose private toDisconnect flag is false, so a listener
		// told to stop but not yet ended is left out.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TcpServerThread
				&& t.isAlive() && !(Boolean) BluetoothTest.field(t, "toDisconnect")).count();
	}

	/** Read-only storage aborts an accepted transfer, without a crash. */
	@Test
	public void readOnlyStorageAbortsTheTransfer() throws Exception {
		// The list from Host.crashes() must stay empty through the whole transfer.
		List<Throwable> crashes = Host.crashes();
		Peer sender = openReceiveScreenAndConnect();
		// Storage turns read-only after the connection but before the offer, so the app finds it
		// out only when it saves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		sender.sendFiles(Arrays.asList(file("a.txt", "a".getBytes())));
		answer(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor("Transfer Aborted", () -> "Transfer Aborted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", crashes.toString());
	}

	/** An object other than the packet due, in the handshake or as the offer, ends the link; the screen listens again. */
	@Test
	public void anythingButThePacketDueEndsTheLink() throws Exception {
		Peer sender = openReceiveScreenAndConnect();
		// A read timeout turns a hang into a SocketTimeoutException instead of blocking the test
		// for ever.
		socket.setSoTimeout(20000);
		// A Date where the next packet is due makes the app drop the link.
		sender.write(new Date());
		assertEquals(-1, sender.in.read());
		socket.close();
		socket = connectWifi();
		socket.setSoTimeout(20000);
		// A fresh connection that skips the handshake and sends a FileListPacket first is dropped
		// too.
		new Peer(socket.getInputStream(), socket.getOutputStream()).sendFiles(Arrays.asList(file("a.txt", new byte[1])));
		assertEquals(-1, socket.getInputStream().read());
		socket.close();
		// A third connect succeeds, which shows the listener came back after both drops.
		socket = connectWifi();
	}

	/** Without Bluetooth the service ends at once and leaves no Wi-Fi listener; a busy Wi-Fi port crashes nothing. */
	@Test
	public void noBluetoothOrABusyPortLeavesNoListenerOrCrash() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Started with Bluetooth off, the service must clear itself and leave no listener.
		Robolectric.buildService(ReceiveConnectionManager.class, new Intent()).create().startCommand(0, 1);
		assertNull(Send.mReceiveConnectionManager);
		assertEquals(0, wifiListeners());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		List<Throwable> crashes = Host.crashes();
		// Holding the port keeps the app's listener from binding; the listener must end, with no
		// crash recorded.
		try (ServerSocket busy = new ServerSocket(Send.WIFI_PORT)) {
			BluetoothTest.openReceiveScreen();
			Host.waitFor("the Wi-Fi listener to end", () -> wifiListeners() == 0);
		}
		assertEquals("[]", crashes.toString());
	}
}
