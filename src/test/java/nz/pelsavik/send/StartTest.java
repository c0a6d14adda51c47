/*
 * Boots the app as the launcher would: the package's launch intent is resolved, and the activity
 * it names is built and checked to be LaunchPad in the lite build. The first start asks for a
 * nickname. An empty one is refused with a toast and the dialog stays up. A real one closes the
 * dialog and is saved both to the default preferences and to Send.NICKNAME. screenshot renders the
 * screen with the dialog to a PNG.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nz.pelsavik.send.activities.LaunchPad;

/** Starts the app as Android does: the Send application, then the launcher the manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherShowsHomeAndAsksForANickname() throws Exception {
		Host.phone(false);
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		// The class comes from the launch intent's component, so the test follows the manifest
		// instead of naming LaunchPad up front.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertTrue(activity instanceof LaunchPad);
		assertTrue(Send.IS_LITE);
		AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(nickname.isShowing());
		screenshot(activity, nickname, new File("target/screenshots/launchpad.png"));

		EditText input = (EditText) shadowOf(nickname).getView();
		input.setText("");
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());
		assertTrue(nickname.isShowing());

		input.setText("Alice");
		nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's work finish before the toast and the saved nickname are
		// checked.
		Host.idle();
		assertFalse(nickname.isShowing());
		assertEquals("Hi Alice, welcome to Send! Lite", ShadowToast.getTextOfLatestToast());
		assertEquals("Alice", PreferenceManager.getDefaultSharedPreferences(activity).getString("nickname", null));
		assertEquals("Alice", Send.NICKNAME);
	}

	/** Draws the screen, with the dialog on top, to a PNG. */
	static void screenshot(Activity activity, AlertDialog dialog, File file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// The screen must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			// Black at alpha 0x99 (153 of 255, about 60%) dims the screen behind the dialog.
			canvas.drawColor(0x99000000);
			canvas.save();
			// This centres the dialog: a 1080-wide screen and a 900-wide dialog give a left offset
			// of (1080 - 900) / 2 = 90. save and restore keep the shift off any later drawing.
			canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
