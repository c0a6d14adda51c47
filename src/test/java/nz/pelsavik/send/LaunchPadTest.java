/*
 * Tests the LaunchPad's options menu, its dialogs and its BEAM and Wi-Fi Direct items, and
 * provides the static helpers that HistoryTest and OptionsTest import. freshPhone resets the app's
 * statics and phone state before each test, and launch builds the LaunchPad from the manifest's
 * launch intent. menu, select, tapAction and tapRow drive the window and its lists as a user
 * would, and each runs the main looper afterwards. Started activities are not built; nextStarted
 * only reads the intent the app queued, so each test checks where a tap leads.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.OptionsActivity;
import nz.pelsavik.send.helpers.BluetoothHelper;

/** The LaunchPad menu, its dialogs, the BEAM and Wi-Fi Direct indicators. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPadTest {
	/**
	 * Menu item ids the tests look up; DELETE is expected only on the history page and BEAM only
	 * with NFC hardware.
	 */
	static final int OPTIONS = 1, DELETE = 3, BEAM = 4, WIFI_DIRECT = 5;

	@Before
	public void setUp() throws Exception {
		freshPhone(true);
	}

	/**
	 * A fresh phone and app process, past the nickname dialog. Robolectric keeps the app's statics
	 * between tests but gives each test a new Bluetooth adapter, so they are set as at start.
	 */
	static void freshPhone(boolean bluetooth) throws Exception {
		// Points BluetoothHelper at this test's adapter and resets its saved status, since both
		// are statics that would otherwise keep the previous test's values.
		ReflectionHelpers.setStaticField(BluetoothHelper.class, "mAdapter", BluetoothAdapter.getDefaultAdapter());
		ReflectionHelpers.setStaticField(BluetoothHelper.class, "originalStatus", 0);
		Send.toSend = Send.toReceive = Send.toHistory = Send.fileReceived = Send.hasNfc = false;
		// Wi-Fi is off for every test; phone() enables Bluetooth, and the next line then sets it
		// to the requested state.
		Host.phone(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
		// commit() writes synchronously, so the flag is in place before any activity reads it.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("first time", false).commit();
		p2p(false);
	}

	/** The system's Wi-Fi Direct state broadcast (not sticky: Robolectric delivers those inside registerReceiver). */
	static void p2p(boolean on) {
		Host.app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
				on ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		Host.idle();
	}

	/** The launcher starts the app: LaunchPad, built from the launch intent the manifest gives. */
	static ActivityController<LaunchPad> launch() {
		Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		// Fails if the manifest's launcher activity is not LaunchPad.
		assertEquals(LaunchPad.class.getName(), intent.getComponent().getClassName());
		ActivityController<LaunchPad> controller = Robolectric.buildActivity(LaunchPad.class, intent).setup();
		Host.idle();
		return controller;
	}

	/** The options menu the window shows, prepared as a menu key press prepares it. */
	static Menu menu(Activity activity) {
		Window window = activity.getWindow();
		// Asking for an id that no item has makes the window create and prepare the options panel,
		// so titles reflect the latest onPrepareOptionsMenu; the prepared menu is then read by
		// reflection from the window's private panel state.
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, -1, 0);
		return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(window, "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false)), "menu");
	}

	static MenuItem titled(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		throw new AssertionError("no item " + title);
	}

	/** Taps a menu item, through the window as Android does; returns the dialog it shows. */
	static AlertDialog select(Activity activity, int id) {
		assertNotNull("menu item " + id, menu(activity).findItem(id));
		// Resetting first means getLatestDialog can only return a dialog this tap showed; a tap
		// that starts an activity instead returns null.
		ShadowDialog.reset();
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static AlertDialog select(Activity activity, String title) {
		return select(activity, titled(menu(activity), title).getItemId());
	}

	/** The action mode the window shows, or null. */
	static ActionMode actionMode(Activity activity) {
		// Read from the decor view's private field; null when no action mode is running.
		return ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mPrimaryActionMode");
	}

	static void tapAction(Activity activity, String title) {
		Menu menu = actionMode(activity).getMenu();
		// Runs the item through the action mode's own menu, so the mode's callback handles it as
		// it would a real tap.
		menu.performIdentifierAction(titled(menu, title).getItemId(), 0);
		Host.idle();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Host.idle();
	}

	static Intent nextStarted() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	static View row(Activity activity, int position) {
		// Asks the adapter for a fresh row view each time, so it reflects the adapter's current
		// data rather than what is on screen.
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	static void tapRow(Activity activity, int position) {
		// performItemClick with the adapter's item id passes the list's item click listener the
		// same arguments as a real tap.
		list(activity).performItemClick(row(activity, position), position, list(activity).getAdapter().getItemId(position));
		Host.idle();
	}

	/** Waits until the list shows these rows ("name / detail") as its loader fills it. */
	static void assertRows(Activity activity, int name, int detail, String... expected) throws Exception {
		try {
			// If the rows never match, waitFor's timeout is caught and replaced by assertEquals,
			// so the failure shows the expected and actual rows.
			Host.waitFor(Arrays.toString(expected), () -> rows(activity, name, detail).equals(List.of(expected)));
		} catch (AssertionError timedOut) {
			assertEquals(List.of(expected), rows(activity, name, detail));
		}
	}

	private static List<String> rows(Activity activity, int name, int detail) {
		List<String> rows = new ArrayList<>();
		// Before the loader sets an adapter the list has none, and the result is empty.
		for (int i = 0; list(activity).getAdapter() != null && i < list(activity).getAdapter().getCount(); i++)
			rows.add(((TextView) row(activity, i).findViewById(name)).getText() + " / "
					+ ((TextView) row(activity, i).findViewById(detail)).getText());
		return rows;
	}

	@Test
	public void menuOpensOptionsProFeedbackAndAbout() {
		LaunchPad home = launch().get();
		assertNull("no BEAM without NFC hardware", menu(home).findItem(BEAM));
		// Options opens an activity, not a dialog, so select returns null.
		assertNull(select(home, "Options"));
		assertEquals(OptionsActivity.class.getName(), nextStarted().getComponent().getClassName());

		AlertDialog pro = select(home, "What's in Pro?");
		press(pro, AlertDialog.BUTTON_POSITIVE); // Go Pro!
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=nz.pelsavik.send.pro", market.getDataString());
		assertFalse(pro.isShowing());

		assertNull(select(home, "Feedback"));
		// The started activity is a chooser, and the email intent is its EXTRA_INTENT.
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertEquals("Send! Feedback: General", email.getStringExtra(Intent.EXTRA_SUBJECT));

		AlertDialog about = select(home, "About");
		assertEquals("About Send!", shadowOf(about).getTitle());
		assertEquals(home.getString(R.string.About), shadowOf(about).getMessage().toString());
	}

	@Test
	public void wifiDirectIndicatorFollowsTheP2pState() {
		LaunchPad home = launch().get();
		assertEquals("Wifi Direct Disabled", menu(home).findItem(WIFI_DIRECT).getTitle());
		// With Wi-Fi Direct off, the positive button sends the user to Wi-Fi settings with a
		// toast.
		press(select(home, WIFI_DIRECT), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
		assertEquals("Please enable Wifi and press Back to return to Send!", ShadowToast.getTextOfLatestToast());

		// The broadcast alone changes the item's title, without pausing or resuming the LaunchPad.
		p2p(true);
		assertEquals("Wifi Direct Enabled", menu(home).findItem(WIFI_DIRECT).getTitle());
		AlertDialog on = select(home, WIFI_DIRECT);
		assertEquals("Wifi Direct Enabled!", shadowOf(on).getTitle());
		press(on, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(OptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A phone with NFC hardware from boot. */
	public static class NfcPhone extends Send {
		@Override
		public void onCreate() {
			// The feature is set before super.onCreate, so the app sees NFC hardware during its
			// own start-up.
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
			super.onCreate();
		}
	}

	/** Android Beam as set by the user (SDK 35 has no Beam: it says off). */
	@Implements(NfcAdapter.class)
	public static class BeamShadow extends ShadowNfcAdapter {
		/**
		 * Static, so it is shared across tests; the test that uses this shadow sets it before
		 * launching.
		 */
		static boolean beam;

		@Implementation
		protected boolean isNdefPushEnabled() {
			return beam;
		}
	}

	@Test
	@Config(application = NfcPhone.class, shadows = BeamShadow.class)
	public void beamIndicatorLeadsToTheSettingThatIsOff() {
		// Taken before launch so the test can switch NFC on later through the shadow.
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(Host.app()));
		BeamShadow.beam = false;
		ActivityController<LaunchPad> controller = launch();
		LaunchPad home = controller.get();
		assertEquals("BEAM Disabled", menu(home).findItem(BEAM).getTitle());
		AlertDialog off = select(home, BEAM);
		assertEquals("Enable BEAM to Send!", shadowOf(off).getTitle());
		// With both NFC and Beam off, the positive button leads to the wireless settings.
		press(off, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
		assertEquals("Please activate NFC and press Back to return to Send!", ShadowToast.getTextOfLatestToast());

		nfc.setEnabled(true); // in the settings, then back
		// Pausing and resuming makes the LaunchPad read NFC and Beam again; with NFC on but Beam
		// off, the button now leads to the Beam sharing setting.
		controller.pause().resume();
		Host.idle();
		press(select(home, BEAM), AlertDialog.BUTTON_POSITIVE);
		assertEquals("android.settings.NFCSHARING_SETTINGS", nextStarted().getAction());

		BeamShadow.beam = true;
		controller.pause().resume();
		Host.idle();
		assertEquals("BEAM Enabled", menu(home).findItem(BEAM).getTitle());
		assertEquals("BEAM to Send Enabled!", shadowOf(select(home, BEAM)).getTitle());
	}
}
