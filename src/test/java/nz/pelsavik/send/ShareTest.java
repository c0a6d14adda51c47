/*
 * Drives a share from another app from start to finish under Robolectric. A saved pair Bob is
 * inserted, the share intent is resolved to the pair picker, Bob is tapped, and the send screen is
 * brought up with its service. A Peer on bobThread plays Bob's end of the Bluetooth link, using
 * the shadow socket's pipes reached by reflection. Each read by Bob waits until the app has
 * written. The static connection manager in Send is cancelled after every test.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.PairPickerActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.WifiHelper;

/** A share from another app goes through the pair picker to the saved pair Bob. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	// Robolectric's Bluetooth socket is a pair of pipes, which need Bob to stay on one live thread.
	private final ExecutorService bobThread = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		// Wi-Fi is on, yet a saved pair gives only Bob's Bluetooth address: the send goes over Bluetooth.
		Host.phone(true);
		// WifiHelper keeps the managers of the first application the JVM made; a phone has one.
		for (String name : new String[] {"wifiManager", "connManager"})
			field(WifiHelper.class, null, name).set(null, null);
		// Bob's row carries only a Bluetooth address. The picker later waits for exactly one saved
		// pair, so this must be the only row.
		ContentValues bob = new ContentValues();
		bob.put("Name", "Bob");
		bob.put("Device_Name", "Nexus");
		bob.put("Device_Type", "android");
		bob.put("Bluetooth_MAC", Host.PEER_BT);
		bob.put("Wifi_Direct", 0);
		Host.app().getContentResolver().insert(PairProvider.CONTENT_URI, bob);
	}

	@After
	public void tearDown() {
		// mSendConnectionManager is static on Send, so a link left open would carry into the next
		// test. The null check skips tests that never created one.
		if (Send.mSendConnectionManager != null)
			Send.mSendConnectionManager.cancel();
		// shutdownNow interrupts a Peer step still blocked on a pipe read, so a failed test does
		// not leave Bob's thread waiting.
		bobThread.shutdownNow();
	}

	/** Android hands the share to the app's one target, the pair picker; Bob is tapped, and the send screen opens. */
	private void shareToBob(Intent share) throws Exception {
		// Resolving against the manifest proves the picker is the app's only share target.
		// setClass then aims the intent at it explicitly for buildActivity.
		List<ResolveInfo> targets = Host.app().getPackageManager().queryIntentActivities(share, 0);
		assertEquals(1, targets.size());
		assertEquals(PairPickerActivity.class.getName(), targets.get(0).activityInfo.name);
		share.setClass(Host.app(), PairPickerActivity.class);
		PairPickerActivity picker = Robolectric.buildActivity(PairPickerActivity.class, share).setup().get();
		ListView pairs = (ListView) picker.findViewById(android.R.id.list);
		// The adapter may not be set or filled right after setup. Waiting for a count of 1 also
		// proves Bob is the only pair.
		Host.waitFor("the saved pairs", () -> pairs.getAdapter() != null && pairs.getAdapter().getCount() == 1);
		// performItemClick needs the row view, its position and its id, all taken from the adapter
		// as a real tap would pass them.
		pairs.performItemClick(pairs.getAdapter().getView(0, null, pairs), 0, pairs.getAdapter().getItemId(0));
		assertTrue(picker.isFinishing());
		// Picking a pair finished the picker and queued the send screen's intent on the shadow
		// application, where it is taken from.
		ActivityController<SendActivity> screen = Robolectric.buildActivity(SendActivity.class,
				shadowOf(Host.app()).getNextStartedActivity()).create();
		// Android creates the service the screen asked for once the screen's launch is done, before
		// its next messages; the screen's own direct-mode thread has long run by then.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof SendActivity.onDirectModeConnected)
				thread.join(5000);
		Host.startServices();
		screen.start().postCreate(null).resume().visible();
	}

	/** The send dialog, the one with a connection title. */
	private static AlertDialog sendDialog() throws Exception {
		// Other dialogs may appear first, so the latest one is accepted only once it holds the
		// R.id.title view.
		Host.waitFor("the send dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * getDeclaredField looks only at the exact class, not its superclasses. With an owner, that is
	 * the owner's runtime class; with a null owner, type names the class of a static field.
	 */
	private static Field field(Class<?> type, Object owner, String name) throws Exception {
		Field field = (owner == null ? type : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The socket in the GenericSocket the app's BluetoothSend holds, once connected. */
	private static BluetoothSocket bluetoothSocket() {
		try {
			// This walks mBluetoothSend, then its mSocket, then that socket's mBluetoothSocket. A
			// null mSocket means no connection yet, so callers poll until a socket appears.
			Object link = field(null, Send.mSendConnectionManager, "mBluetoothSend").get(Send.mSendConnectionManager);
			Object socket = field(null, link, "mSocket").get(link);
			return socket == null ? null : (BluetoothSocket) field(null, socket, "mBluetoothSocket").get(socket);
		} catch (Exception e) {
			// A reflection failure, such as a renamed field, fails the test outright rather than
			// reading as not connected.
			throw new AssertionError(e);
		}
	}

	/** Whether the app has written what Bob has not read yet. */
	private static boolean written(PipedInputStream fromApp) {
		try {
			// An IOException from available() counts as nothing written rather than ending the
			// poll.
			return fromApp.available() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * get() is called only once the step is done, so it returns the step's result at once or
	 * rethrows its failure wrapped in an ExecutionException.
	 */
	private <T> T await(String what, Callable<T> step) throws Exception {
		Future<T> done = bobThread.submit(step);
		Host.waitFor(what, done::isDone);
		return done.get();
	}

	@Test
	public void sharedTextIsSentToThePickedPair() throws Exception {
		String text = "Meet at noon";
		// Platforms from Android 7 refuse world-readable files to apps that target them.
		Host.app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		shareToBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
		sendDialog();
		// A shared text becomes one queued file, the Shared_Text.txt that Bob finds in the file
		// list.
		assertEquals(1, Send.mSendFileManager.getSize());

		Host.waitFor("the Bluetooth link", () -> bluetoothSocket() != null);
		// The output sink holds what the app writes, and the input feeder carries what Bob sends
		// back.
		PipedInputStream fromApp = shadowOf(bluetoothSocket()).getOutputStreamSink();
		Peer bob = new Peer(fromApp, shadowOf(bluetoothSocket()).getInputStreamFeeder());
		await("the handshake", () -> bob.handshake("Bob", false));
		// Each Peer read is preceded by a wait for the app's bytes, so Bob never starts reading an
		// empty pipe.
		Host.waitFor("the file list", () -> written(fromApp));
		assertEquals(Arrays.asList("Shared_Text.txt"), await("the file list", bob::readFileList).names);
		assertEquals("Waiting for Bob to accept", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		await("the reply", () -> { bob.reply(100); return null; });
		Host.waitFor("the text", () -> written(fromApp));
		// text.length() equals the byte count only because the text is ASCII: Meet at noon is 12
		// characters and 12 bytes.
		assertArrayEquals(text.getBytes(), await("the text", () -> bob.readBytes(text.length())));
		Host.waitFor("File Sent!", () -> "File Sent!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sharedFilesAreCountedButNotTheAppsOwn() throws Exception {
		// Both files sit in external storage: a.txt holds 5 bytes and photo.jpg 200000.
		File a = new File(Environment.getExternalStorageDirectory(), "a.txt");
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		Files.write(a.toPath(), "hello".getBytes());
		Files.write(photo.toPath(), new byte[200000]);
		MediaStoreStandIn.path = photo.getPath();
		// Creating the provider under the media authority routes the image content URI to
		// MediaStoreStandIn, which answers with the photo's path.
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		// Only a.txt and the photo are expected to count. The two malformed file URIs and the
		// app's own pairs.db must be dropped.
		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(a),
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"),
				// addresses that are no files: one with a host, one with a space
				Uri.parse("file://host/b.txt"), Uri.parse("file:///b c.txt"),
				Uri.fromFile(Host.app().getDatabasePath("pairs.db"))));
		shareToBob(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		AlertDialog dialog = sendDialog();
		assertEquals(2, Send.mSendFileManager.getSize());
		// 5 + 200000 = 200005 bytes, and 200005 / 1024 = 195.317..., shown to one decimal as 195.3
		// KB.
		assertEquals("195.3 KB", Send.mSendFileManager.getTotalSize());
		Host.waitFor("Connecting via Bluetooth", () -> "Connecting via Bluetooth".equals(
				((TextView) dialog.findViewById(R.id.title)).getText().toString()));
		// Bob never answers here, so the cancel happens while the dialog still says it is
		// connecting.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals("Transfer cancelled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharedAddressThatIsNoFileQueuesNothing() throws Exception {
		shareToBob(new Intent(Intent.ACTION_SEND).setType("*/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://host/b.txt")));
		// No dialog is awaited, because with nothing queued the count can be checked as soon as
		// the send screen opens.
		assertEquals(0, Send.mSendFileManager.getSize());
	}

	/** The media store, as far as a share needs it: the DATA column of an image. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static, so it must be set before the provider is queried, and it stays set for later
		 * tests.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
