package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.connections.WifiDirectConnect;
import nz.pelsavik.send.connections.threads.TcpConnectThread;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.fragments.FilePickerFragment;
import nz.pelsavik.send.fragments.ThumbPickerFragment;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;
import nz.pelsavik.send.thumb_gridview.ThumbAdapter;
import nz.pelsavik.send.thumb_gridview.ThumbItem;

/** The send screen, a send over Wi-Fi on loopback (the test is Bob, the receiver), and the pairs it remembers. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
	/**
	 * One thread, so Bob's steps run in the order they are submitted.
	 */
	private final ExecutorService bobThread = Executors.newSingleThreadExecutor();
	private ServerSocket server;
	private Socket socket;
	private File a, b;

	@Before
	public void setUp() throws Exception {
		Host.phone(true);
		// WifiHelper keeps the managers of the first application the JVM made; a phone has one.
		for (String name : new String[] {"wifiManager", "connManager"}) {
			Field field = WifiHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Port 0 takes a free port, and a backlog of 1 covers the single connection each test
		// expects; the 20 s accept timeout turns a missing connection into a failure.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(20000);
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		docs.mkdirs();
		// a.txt is 5 bytes and b.bin is 200000, the sizes the offer checks; c.txt is ticked and
		// unticked again in the file picker test.
		a = Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes()).toFile();
		b = Files.write(new File(docs, "b.bin").toPath(), new byte[200000]).toFile();
		Files.write(new File(docs, "c.txt").toPath(), "c".getBytes());
	}

	@After
	public void tearDown() throws Exception {
		// Cancels a send the test left running.
		if (Send.mSendConnectionManager != null)
			Send.mSendConnectionManager.cancel();
		if (socket != null)
			socket.close();
		server.close();
		bobThread.shutdownNow();
	}

	/** Opens the send screen as the pair picker and QRActivity.connect do, and starts its service. */
	private SendActivity openSendScreen() {
		// Status from an earlier send is cleared and a new SendFileManager is made before the
		// screen opens.
		Send.clearStatus();
		new SendFileManager();
		Intent intent = new Intent(Host.app(), SendActivity.class).putExtra("btMAC", Host.PEER_BT)
				.putExtra("wifiMAC", "02:00:00:00:00:02").putExtra("wifi_direct", false)
				.putExtra("wifiIP", "127.0.0.1").putExtra("wifiPort", server.getLocalPort());
		SendActivity screen = Robolectric.buildActivity(SendActivity.class, intent).setup().get();
		Host.startServices();
		return screen;
	}

	/** Runs a blocking step of Bob's on his thread while the app's main looper runs. */
	private <T> T await(String what, Callable<T> step) throws Exception {
		// The step runs off the main thread because it blocks on the socket; polling isDone
		// through waitFor keeps the main looper turning meanwhile, and get() rethrows any failure
		// of the step.
		Future<T> done = bobThread.submit(step);
		Host.waitFor(what, done::isDone);
		return done.get();
	}

	/** Takes the app's Wi-Fi connection and answers its handshake as the receiver. */
	private Peer accept(String name) throws Exception {
		// Bob reads first in the handshake, because the app is the sending side.
		socket = await("the Wi-Fi connection", server::accept);
		socket.setSoTimeout(20000);
		Peer bob = new Peer(socket.getInputStream(), socket.getOutputStream());
		return await("the handshake", () -> bob.handshake(name, false));
	}

	/** Picks a and b, taps Send, and plays Bob up to the app's offer. */
	private Peer offer(SendActivity screen) throws Exception {
		screen.onFileSelected(Arrays.asList(a, b));
		screen.findViewById(R.id.button_send).performClick();
		Host.idle();
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		// Waiting for this title shows the app chose Wi-Fi before Bob takes the connection.
		Host.waitFor("Connecting via Wifi", () -> "Connecting via Wifi".equals(
				((TextView) connecting.findViewById(R.id.title)).getText().toString()));
		Peer bob = accept("Bob");
		FileListPacket list = await("the file list", bob::readFileList);
		assertEquals(Arrays.asList("a.txt", "b.bin"), list.names);
		// Sizes are in bytes, as longs, in the order the files were picked.
		assertEquals(Arrays.asList(5L, 200000L), list.size);
		// The waiting dialog is a new dialog, so the test waits until the latest dialog is no
		// longer the connecting one.
		Host.waitFor("the waiting dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != connecting);
		assertEquals("Waiting for Bob to accept",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		return bob;
	}

	/** The action bar's items (the file counter first). */
	private static List<TextView> menu(Activity screen) {
		Host.idle();
		List<TextView> items = new ArrayList<>();
		// A breadth-first walk over the whole window that collects ActionMenuItemViews by class
		// name, in tree order.
		List<View> views = new ArrayList<>(Arrays.asList(screen.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view.getClass().getSimpleName().equals("ActionMenuItemView"))
				items.add((TextView) view);
			for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++)
				views.add(((ViewGroup) view).getChildAt(j));
		}
		return items;
	}

	private static void tap(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter rather than taken from the screen, so rows
			// that are off screen are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void emptyScreenHasNothingToSendAndBrowsingAsksForPro() throws Exception {
		SendActivity screen = openSendScreen();
		assertEquals("Pick files to send", menu(screen).get(0).getText().toString());
		screen.findViewById(R.id.button_send).performClick();
		assertEquals("There is nothing to send!", ShadowToast.getTextOfLatestToast());

		// The bottom of the flow wheel is "browse", which the lite app keeps for Pro.
		View wheel = screen.findViewById(R.id.flow_frame);
		// Centred across and 5 px above the bottom edge, the touch lands on the wheel's browse
		// segment.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() - 5;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go Pro!", shadowOf(pro).getTitle().toString());
		pro.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(pro.isShowing());
		// Dismissing Go Pro leaves no file picker fragment attached.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("Pick_Files"));
	}

	@Test
	public void filePickerFillsTheCounterAndClearEmptiesIt() throws Exception {
		SendActivity screen = openSendScreen();
		FilePickerFragment picker = FilePickerFragment.newInstance(1);
		picker.show(screen.getSupportFragmentManager(), "Pick_Files");
		Host.idle();
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		ListView list = (ListView) dialog.findViewById(R.id.file_list);
		for (String row : new String[] {"Docs/", "a.txt", "c.txt", "b.bin", "c.txt"})
			tap(list, row);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// 5 + 200000 = 200005 bytes, and 200005 / 1024 = 195.3 KB.
		assertEquals("2 files selected (195.3 KB)", menu(screen).get(0).getText().toString());
		View send = screen.findViewById(R.id.button_send);
		assertTrue(send.isClickable());

		TextView clear = menu(screen).get(1);
		assertEquals("Clear files", clear.getContentDescription().toString());
		clear.performClick();
		assertEquals("Files cleared", ShadowToast.getTextOfLatestToast());
		// After Clear the Clear item is gone, leaving only the counter.
		assertEquals(1, menu(screen).size());
		assertEquals("Pick files to send", menu(screen).get(0).getText().toString());
		assertFalse(send.isClickable());
	}

	private static HashMap<Integer, ThumbItem> photos(int count) {
		HashMap<Integer, ThumbItem> items = new HashMap<>();
		for (int i = 0; i < count; i++)
			items.put(i, new ThumbItem(0, "/DCIM/" + i + ".jpg", i));
		return items;
	}

	@Test
	public void photoPickerBelongsToTheScreenAndItsGridSurvivesFewerPhotos() throws Exception {
		SendActivity screen = openSendScreen();
		screen.onClickPhoto(null);
		Host.idle();
		ThumbPickerFragment picker = (ThumbPickerFragment) screen.getSupportFragmentManager().findFragmentByTag("Pick_Photo");
		assertSame(screen, picker.getDialog().getOwnerActivity());

		// Thirty photos are listed; a worker hands over three, and the user scrolls before the refresh.
		GridView grid = (GridView) picker.getDialog().findViewById(R.id.gridView);
		ThumbAdapter adapter = (ThumbAdapter) grid.getAdapter();
		adapter.setThumbItems(photos(30));
		Host.idle();
		// A 300x300 measure and layout gives the grid rows to scroll.
		grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 300, 300);
		// The three-item update runs on a worker thread and is finished before the scroll; once
		// the looper runs, the grid must hold 3 items.
		Thread worker = new Thread(() -> adapter.setThumbItems(photos(3)));
		worker.start();
		worker.join();
		grid.scrollListBy(300);
		Host.idle();
		assertEquals(3, grid.getCount());
	}

	@Test
	public void photoPickerClosedWhileListingKeepsTheList() throws Exception {
		// Registered under the "media" authority, so the picker's media store query reaches
		// Photos.
		Robolectric.buildContentProvider(Photos.class).create("media");
		SendActivity screen = openSendScreen();
		screen.onClickPhoto(null);
		// reading reaches zero when the picker's loader first calls getString, which then waits
		// for the cursor to close, for up to one second.
		Host.waitFor("the photo list", () -> Photos.reading.getCount() == 0);
		ThumbPickerFragment picker = (ThumbPickerFragment) screen.getSupportFragmentManager().findFragmentByTag("Pick_Photo");
		ThumbAdapter adapter = (ThumbAdapter) ((GridView) picker.getDialog().findViewById(R.id.gridView)).getAdapter();
		((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// Waits up to 5 s for each LoadThumbThread, so the listing is done before the count is
		// read.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof ThumbPickerFragment.LoadThumbThread)
				thread.join(5000);
		Host.idle();
		// Both rows of the store are kept, although the picker closed in the middle of the read.
		assertEquals(2, adapter.getCount());
	}

	/** The media store's photos, from a store so big that the first path is read only as the picker closes. */
	public static class Photos extends ContentProvider {
		/**
		 * reading lets the test go on once a path is being read; closed lets that read finish once
		 * the cursor is closed, or after one second.
		 */
		static final CountDownLatch reading = new CountDownLatch(1), closed = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A fresh in-memory database for each query, holding two images.
			SQLiteDatabase db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER, _data TEXT, datetaken INTEGER)");
			db.execSQL("INSERT INTO images VALUES (1, '/DCIM/1.jpg', 1), (2, '/DCIM/2.jpg', 2)");
			// getString holds the caller until close() runs, so the first path is read only as the
			// picker closes.
			return new CursorWrapper(db.query("images", projection, selection, args, null, null, order)) {
				@Override
				public String getString(int column) {
					reading.countDown();
					try {
						closed.await(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
					return super.getString(column);
				}

				@Override
				public void close() {
					super.close();
					closed.countDown();
				}
			};
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void acceptedSendArrivesByteForByte() throws Exception {
		SendActivity screen = openSendScreen();
		Peer bob = offer(screen);
		// 100 accepts; the app then sends a's 5 bytes and b's 200000 bytes raw, in list order.
		bob.reply(100);
		assertArrayEquals(Files.readAllBytes(a.toPath()), await("a.txt", () -> bob.readBytes(5)));
		assertArrayEquals(Files.readAllBytes(b.toPath()), await("b.bin", () -> bob.readBytes(200000)));
		Host.waitFor("File Sent!", () -> "File Sent!".equals(ShadowToast.getTextOfLatestToast()));
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Transfer completed!", shadowOf(nm).getNotification(1).extras.getString("android.title"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void refusedOrDroppedOfferEndsTheSend() throws Exception {
		SendActivity screen = openSendScreen();
		// 200 refuses, after which the app closes its socket, seen as read() returning -1.
		offer(screen).reply(200);
		assertEquals(-1, (int) await("the app to close the link", () -> socket.getInputStream().read()));
		assertTrue(screen.isFinishing());

		screen = openSendScreen();
		offer(screen);
		// Bob closing his end while the offer waits is reported as Bob cancelling.
		socket.close();
		Host.waitFor("the app to notice", () -> "Bob cancelled the transfer".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelWhileWaitingClosesTheLink() throws Exception {
		SendActivity screen = openSendScreen();
		offer(screen);
		Send.mSendFileManager.cancel(); // before the send task exists
		// Cancel on the waiting dialog must still close the link, although the send task was never
		// made.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals("Transfer cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, (int) await("the app to close the link", () -> socket.getInputStream().read()));
		assertTrue(screen.isFinishing());
	}

	/** Without Bluetooth the service ends at once and opens no Wi-Fi link. */
	@Test
	public void withoutBluetoothNoWifiLinkIsOpened() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		openSendScreen();
		assertNull(Send.mSendConnectionManager);
		server.setSoTimeout(2000);
		// Nothing connects within 2 s, so accept times out.
		assertThrows(SocketTimeoutException.class, server::accept);
	}

	@Test
	public void handshakeRemembersThePeerOncePerBluetoothAddress() throws Exception {
		// Two handshakes from one Bluetooth address under two names leave one pair row, holding
		// the newer name and this JVM's Build.MODEL as the device name.
		for (String name : new String[] {"Bob", "Robert"}) {
			SendActivity screen = openSendScreen();
			accept(name);
			Host.waitFor("the handshake", () -> name.equals(Send.RECEIVE_NAME));
			screen.onBackPressed();
		}
		try (Cursor rows = Host.app().getContentResolver().query(PairProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertEquals(Host.PEER_BT, rows.getString(rows.getColumnIndex("Bluetooth_MAC")));
			assertEquals("Robert", rows.getString(rows.getColumnIndex("Name")));
			assertEquals(Build.MODEL, rows.getString(rows.getColumnIndex("Device_Name")));
		}
	}
	/** Repeated Wi-Fi Direct broadcasts for one formed group start one link, the one stop() ends. */
	@Test
	public void repeatedWifiDirectBroadcastsStartOneLink() throws Exception {
		// The manager and channel are static fields; manager is nulled so that initialise() sets
		// up the ones this test then reads back.
		Field manager = WifiDirectHelper.class.getDeclaredField("manager"), channel = WifiDirectHelper.class.getDeclaredField("channel");
		manager.setAccessible(true);
		channel.setAccessible(true);
		manager.set(null, null);
		WifiDirectHelper helper = new WifiDirectHelper();
		WifiDirectHelper.initialise();
		helper.setListener(new WifiDirectConnect(new Handler(Looper.getMainLooper()), false));
		// The connection info query answers with a formed group whose owner is 127.0.0.1.
		WifiP2pInfo group = new WifiP2pInfo();
		group.groupFormed = true;
		group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		shadowOf((WifiP2pManager) manager.get(null)).setConnectionInfo((WifiP2pManager.Channel) channel.get(null), group);
		Intent changed = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED));
		// The same CONNECTED broadcast is delivered twice and must start one TcpConnectThread.
		helper.onReceive(Host.app(), changed);
		helper.onReceive(Host.app(), changed);
		Host.idle();
		List<TcpConnectThread> links = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof TcpConnectThread && t.isAlive())
				links.add((TcpConnectThread) t);
		// The links are stopped before the assertion, so a failing count still leaves no thread
		// running.
		links.forEach(TcpConnectThread::stopThread);
		assertEquals(1, links.size());
	}
}
