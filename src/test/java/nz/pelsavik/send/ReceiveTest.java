package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.databases.HistoryProvider;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	private Socket socket;

	@Before
	public void setUp() throws Exception {
		Host.phone(true);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("first time", false).commit();
	}

	@After
	public void tearDown() throws Exception {
		if (socket != null)
			socket.close();
		if (Send.mReceiveConnectionManager != null)
			Send.mReceiveConnectionManager.terminate();
	}

	private Peer openReceiveScreenAndConnect() throws Exception {
		LaunchPad home = Robolectric.buildActivity(LaunchPad.class).setup().get();
		home.findViewById(R.id.button_receive).performClick();
		Host.startActivity();
		assertNotNull(Send.mReceiveActivity);
		Host.startServices();
		Host.waitFor("the Wi-Fi listener", () -> {
			try {
				socket = new Socket("127.0.0.1", Send.WIFI_PORT);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return new Peer(socket.getInputStream(), socket.getOutputStream()).handshake("Bob", true);
	}

	@Test
	public void acceptedFilesAreSavedAndListedInHistory() throws Exception {
		Peer sender = openReceiveScreenAndConnect();
		File dir = Files.createTempDirectory("out").toFile();
		byte[] a = "first file".getBytes(), b = new byte[100000];
		Arrays.fill(b, (byte) 7);
		File fa = new File(dir, "a.txt"), fb = new File(dir, "b.bin");
		try (FileOutputStream o = new FileOutputStream(fa)) { o.write(a); }
		try (FileOutputStream o = new FileOutputStream(fb)) { o.write(b); }
		sender.sendFiles(Arrays.asList(fa, fb));

		Host.waitFor("the accept dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to receive 2 files (97.7 KB) from Bob?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(100, sender.readReply());
		sender.sendBytes(a);
		sender.sendBytes(b);
		Host.waitFor("Files Received!", () -> "Files Received!".equals(ShadowToast.getTextOfLatestToast()));

		File saved = new File(Environment.getExternalStorageDirectory(), "Send! Received");
		assertArrayEquals(a, Files.readAllBytes(new File(saved, "a.txt").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(saved, "b.bin").toPath()));
		try (Cursor rows = Host.app().getContentResolver().query(HistoryProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(2, rows.getCount());
			rows.moveToFirst();
			assertEquals("Bob", rows.getString(rows.getColumnIndex("Sender")));
		}
	}
}
