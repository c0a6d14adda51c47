/*
 * Opens OptionsActivity from the LaunchPad menu and drives its preference list by finding each
 * preference's row position, then tapping or reading that row. The tests check that nickname
 * edits, accepted by OK or by the keyboard's Done, reach Send.NICKNAME and the summary. They also
 * check that the Wi-Fi Direct checkbox follows the P2P state and feeds back into the LaunchPad's
 * indicator.
 */
package nz.pelsavik.send;

import static nz.pelsavik.send.LaunchPadTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.OptionsActivity;

/** The Options screen, opened from the LaunchPad menu. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	@Before
	public void setUp() throws Exception {
		freshPhone(true);
	}

	private static OptionsActivity openOptions(LaunchPad home) {
		select(home, OPTIONS);
		// select only queues the start, so the activity is built here from the queued intent.
		return Host.<OptionsActivity>startActivity().get();
	}

	private static int position(OptionsActivity options, String key) {
		for (int i = 0;; i++)
			if (options.getListView().getAdapter().getItem(i) == options.findPreference(key))
				return i;
	}

	private static void tap(OptionsActivity options, String key) {
		tapRow(options, position(options, key));
	}

	private static String summaryShown(OptionsActivity options, String key) {
		return ((TextView) row(options, position(options, key)).findViewById(android.R.id.summary)).getText().toString();
	}

	private static EditText nicknameDialog(OptionsActivity options) {
		tap(options, "nickname");
		return (EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
	}

	@Test
	public void nicknameAndWifiDirectChangesReachTheApp() {
		ActivityController<LaunchPad> controller = launch();
		LaunchPad home = controller.get();
		// Wi-Fi Direct is switched on before Options opens, so the checkbox there is enabled.
		p2p(true);
		OptionsActivity options = openOptions(home);

		nicknameDialog(options).setText("Carol");
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Carol", Send.NICKNAME);
		assertEquals("Carol", summaryShown(options, "nickname"));

		EditText input = nicknameDialog(options);
		input.setText("Dave");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE); // the keyboard's Done
		Host.idle();
		// Done both saved the value and closed the dialog, with no button pressed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Dave", Send.NICKNAME);
		assertEquals("Dave", summaryShown(options, "nickname"));

		// The checkbox starts ticked, so one tap clears both it and the app's flag.
		tap(options, "wifi direct");
		assertFalse(((CheckBoxPreference) options.findPreference("wifi direct")).isChecked());
		assertFalse(Send.ENABLE_WIFI_DIRECT);

		// Back on the LaunchPad: the nickname stays, the indicator is off and leads to the option.
		options.finish();
		controller.pause().resume();
		Host.idle();
		assertEquals("Dave", Send.NICKNAME);
		assertEquals("Wifi Direct Disabled", menu(home).findItem(WIFI_DIRECT).getTitle());
		// Although the P2P state is on, the option being off makes the indicator lead to Options
		// with a toast.
		press(select(home, WIFI_DIRECT), AlertDialog.BUTTON_POSITIVE);
		assertEquals(OptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Enable Wifi Direct in the options menu.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutWifiDirectTheOptionCannotBeChanged() {
		OptionsActivity options = openOptions(launch().get());
		Preference wifiDirect = options.findPreference("wifi direct");
		assertFalse(wifiDirect.isEnabled());
		assertEquals("Wifi Direct not available", summaryShown(options, "wifi direct"));
		// With the P2P state off the preference is disabled, so the tap changes neither the
		// checkbox nor the flag.
		tap(options, "wifi direct");
		assertTrue(((CheckBoxPreference) wifiDirect).isChecked());
		assertTrue(Send.ENABLE_WIFI_DIRECT);
	}
}
