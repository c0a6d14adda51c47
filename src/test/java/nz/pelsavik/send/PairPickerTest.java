/*
 * Drives the pair picker opened from the LaunchPad's Send button, under Robolectric. It checks how
 * saved pairs are listed, and that tapping one hands its values to Send and starts SendActivity.
 * It also covers how Bluetooth being off is asked about and remembered, how pairs are deleted in
 * an action mode, and how the Beam hint and the Add button behave. Each test seeds rows through
 * pair(), which writes PairProvider the way the handshake does, then calls openPicker(). Dialogs
 * are read back through ShadowDialog, so a test resets it when it must tell a new dialog from an
 * older one.
 */
package nz.pelsavik.send;

import static nz.pelsavik.send.LaunchPadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import nz.pelsavik.send.activities.*;
import nz.pelsavik.send.databases.PairProvider;

/** Picking a pair, from the LaunchPad's Send button. */
@RunWith(RobolectricTestRunner.class)
public class PairPickerTest {
	/**
	 * Two more Bluetooth addresses, different from Host.PEER_BT and from each other, so each
	 * seeded pair stays its own row; the first test shows that two inserts with one address give
	 * one row.
	 */
	private static final String EVE = "66:77:88:99:AA:CC", ZED = "66:77:88:99:AA:DD";

	@Before
	public void setUp() throws Exception {
		// Bluetooth starts on here; the tests that need it off call freshPhone(false) again
		// themselves.
		freshPhone(true);
	}

	/** A pair as the handshake stores it. */
	private static void pair(String name, String device, String bt) {
		ContentValues cv = new ContentValues();
		// Every column the handshake stores is filled, and Bluetooth_MAC is the one the picker
		// merges repeated pairings on.
		cv.put("Bluetooth_MAC", bt);
		cv.put("Device_Name", device);
		cv.put("Name", name);
		cv.put("Device_Type", "android");
		cv.put("Wifi_MAC", "02:00:00:00:00:09");
		cv.put("Wifi_Direct", 1);
		Host.app().getContentResolver().insert(PairProvider.CONTENT_URI, cv);
	}

	private static PairPickerActivity openPicker() {
		// Clicks Send on a freshly launched LaunchPad and takes the activity that click started;
		// the idle lets the picker's startup work, such as the Bluetooth question, run before the
		// caller looks for it.
		launch().get().findViewById(R.id.button_send).performClick();
		PairPickerActivity picker = Host.<PairPickerActivity>startActivity().get();
		Host.idle();
		return picker;
	}

	private static BluetoothAdapter bluetooth() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	@Test
	public void tappingASavedPairOpensTheSendScreen() throws Exception {
		pair("Bob", "Pixel 7", Host.PEER_BT);
		pair("Eve", "Galaxy S4", EVE);
		pair("Bob", "Pixel 8", Host.PEER_BT); // paired again: one row, newest values
		PairPickerActivity picker = openPicker();
		// Three inserts give two rows: Eve, then Bob with the Pixel 8 values of the last insert,
		// not the first.
		assertRows(picker, R.id.Name, R.id.Device, "Eve / Galaxy S4", "Bob / Pixel 8");

		// Row 1 is Bob; tapping it copies his name, Bluetooth address and Wi-Fi Direct flag (1 in
		// pair()) into Send's static fields and closes the picker.
		tapRow(picker, 1);
		assertEquals(SendActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Bob", Send.RECEIVE_NAME);
		assertEquals(Host.PEER_BT, Send.BT_REMOTE_ADDRESS);
		assertTrue(Send.remote_wifi_direct_available);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableAndCanRememberTheAnswer() throws Exception {
		// Bluetooth off this time, so opening the picker raises the "Bluetooth required" question.
		freshPhone(false);
		PairPickerActivity picker = openPicker();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bluetooth required", shadowOf(ask).getTitle());
		((CheckBox) ask.findViewById(R.id.skip)).setChecked(true);
		// Yes with the skip box ticked stores "Auto Enable Bluetooth" as true, which is what lets
		// a later opening turn Bluetooth on without asking.
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(picker).getBoolean("Auto Enable Bluetooth", false));
		assertTrue(bluetooth().isEnabled());
		// While the adapter comes up a progress dialog shows; it closes only on the STATE_ON
		// broadcast sent below.
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Android reports the adapter on.
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		Host.idle();
		assertFalse(wait.isShowing());
		picker.onBackPressed(); // leaving turns it off again, as it was
		assertFalse(bluetooth().isEnabled());

		// Cleared so the check below sees only the second opening's dialog: a ProgressDialog, and
		// no question.
		ShadowDialog.reset();
		openPicker().finish(); // the next time without asking
		assertTrue(bluetooth().isEnabled());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// With the preference gone and Bluetooth off the question returns; No closes the picker
		// and leaves Bluetooth off.
		PreferenceManager.getDefaultSharedPreferences(picker).edit().clear().commit();
		shadowOf(bluetooth()).setEnabled(false);
		picker = openPicker();
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(picker.isFinishing());
		assertFalse(bluetooth().isEnabled());
	}

	/** Airplane mode: the adapter will not turn on. */
	@Implements(BluetoothAdapter.class)
	public static class AirplaneMode extends ShadowBluetoothAdapter {
		/**
		 * enable() returning false means the adapter refuses to start, which is how the next test
		 * reaches the picker's error dialog.
		 */
		@Implementation
		protected boolean enable() {
			return false;
		}
	}

	@Test
	@Config(shadows = AirplaneMode.class)
	public void bluetoothThatWillNotStartShowsTheError() throws Exception {
		freshPhone(false);
		PairPickerActivity picker = openPicker();
		// Yes asks the adapter to enable, AirplaneMode refuses, so the error dialog follows; its
		// OK button closes the picker.
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("Cannot start Bluetooth, make sure you are not on Airplane mode.", shadowOf(error).getMessage());
		press(error, AlertDialog.BUTTON_POSITIVE);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void pairsAreDeletedInAnActionMode() throws Exception {
		pair("Bob", "Pixel 7", Host.PEER_BT);
		pair("Eve", "Galaxy S4", EVE);
		pair("Zed", "Nexus 4", ZED);
		PairPickerActivity picker = openPicker();
		assertRows(picker, R.id.Name, R.id.Device, "Bob / Pixel 7", "Eve / Galaxy S4", "Zed / Nexus 4");

		// Delete mode with nothing ticked: pressing Delete only toasts and leaves the mode, and no
		// row goes.
		select(picker, "Delete");
		assertEquals("0 selected", actionMode(picker).getTitle());
		tapAction(picker, "Delete");
		assertEquals("Nothing was selected", ShadowToast.getTextOfLatestToast());
		assertNull(actionMode(picker));

		select(picker, "Delete");
		// Rows 0 and 2 are ticked and row 1 is ticked then unticked, which leaves 2 selected: Bob
		// and Zed.
		tapRow(picker, 0);
		tapRow(picker, 2);
		tapRow(picker, 1);
		tapRow(picker, 1);
		assertEquals("2 selected", actionMode(picker).getTitle());
		assertTrue(((CheckBox) row(picker, 2).findViewById(R.id.pair_checkbox)).isChecked());
		tapAction(picker, "Delete");
		assertEquals("Pair deleted", ShadowToast.getTextOfLatestToast());
		assertNull(actionMode(picker));
		// Only Eve remains, and no activity was started, so taps in the action mode tick rows
		// rather than opening the send screen.
		assertRows(picker, R.id.Name, R.id.Device, "Eve / Galaxy S4");
		assertNull(nextStarted());
	}

	@Test
	@Config(application = NfcPhone.class, shadows = BeamShadow.class)
	public void beamHintShowsItsDialogAndAddOpensTheScanner() {
		// With NFC enabled, the hint frame is gone while BeamShadow.beam is false and visible when
		// it is true.
		shadowOf(NfcAdapter.getDefaultAdapter(Host.app())).setEnabled(true);
		BeamShadow.beam = false;
		PairPickerActivity picker = openPicker();
		assertEquals(View.GONE, picker.findViewById(R.id.bean_hint_frame).getVisibility());
		picker.finish();

		BeamShadow.beam = true;
		picker = openPicker();
		View hint = picker.findViewById(R.id.bean_hint_frame);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		Host.idle();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("BEAM to Send", shadowOf(info).getTitle());
		info.dismiss();

		// Add is found as the last child of the hint's parent, so this depends on the layout's
		// child order; it starts QRActivity and leaves PairPickerActivity.toSendActivity set.
		ViewGroup screen = (ViewGroup) hint.getParent();
		screen.getChildAt(screen.getChildCount() - 1).performClick(); // Add
		assertEquals(QRActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(PairPickerActivity.toSendActivity);
	}
}
