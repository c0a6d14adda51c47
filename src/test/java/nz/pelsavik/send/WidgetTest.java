/*
 * Places the app's home-screen widget as a launcher does, taking its initial layout from the
 * widget info the manifest names, and taps its buttons. Each tap goes through LaunchPad. Send and
 * Receive finish it and start the pair picker or the receive screen. History keeps it open on
 * pager item 1 with the delete item in its menu. A second test makes Bluetooth fail to start and
 * checks that a later launch from the app icon still opens on item 0.
 */
package nz.pelsavik.send;

import static nz.pelsavik.send.LaunchPadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nz.pelsavik.send.activities.*;
import nz.pelsavik.send.ui.Widget;

/** The home-screen widget's Send, Receive and History buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Before
	public void setUp() throws Exception {
		freshPhone(true);
	}

	/** Puts the widget on the home screen as a launcher does, from the manifest's widget_info. */
	private static View placeWidget() throws Exception {
		// The receiver's meta-data holds the resource id of the widget info XML.
		int info = Host.app().getPackageManager().getReceiverInfo(new ComponentName(Host.app(), Widget.class),
				PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		XmlResourceParser xml = Host.app().getResources().getXml(info);
		while (xml.next() != XmlResourceParser.START_TAG);
		// The loop above stops at the root element, whose android:initialLayout gives the layout.
		// A missing attribute yields 0.
		int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		AppWidgetManager manager = AppWidgetManager.getInstance(Host.app());
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(Widget.class, layout));
	}

	/** Taps a widget button; returns the LaunchPad it opens. */
	private static LaunchPad tap(View widget, int button) {
		widget.findViewById(button).performClick();
		Host.idle();
		return Host.<LaunchPad>startActivity().get();
	}

	@Test
	public void widgetButtonsOpenSendReceiveAndHistory() throws Exception {
		View widget = placeWidget();
		LaunchPad home = tap(widget, R.id.widget_button_send);
		assertTrue(home.isFinishing());
		assertEquals(PairPickerActivity.class.getName(), nextStarted().getComponent().getClassName());

		home = tap(widget, R.id.widget_button_receive);
		assertTrue(home.isFinishing());
		Intent receive = nextStarted();
		assertEquals(ReceiveActivity.class.getName(), receive.getComponent().getClassName());
		// The flag is tested by masking, since the intent may carry other flags too.
		assertTrue((receive.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Send.toReceive = false; // the receive service clears it when it ends

		home = tap(widget, R.id.widget_button_history);
		// Unlike Send and Receive, History keeps LaunchPad open and starts nothing else.
		assertFalse(home.isFinishing());
		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertNotNull(menu(home).findItem(DELETE));
		assertNull(nextStarted());
	}

	/** Widget Receive on a phone whose Bluetooth will not start, then the app icon. */
	@Test
	@Config(shadows = PairPickerTest.AirplaneMode.class)
	public void receiveThatNeverListenedLeavesTheAppIconOnHome() throws Exception {
		freshPhone(false);
		tap(placeWidget(), R.id.widget_button_receive);
		ActivityController<ReceiveActivity> receive = Host.startActivity();
		assertTrue(receive.get().isFinishing());
		// With Bluetooth not starting, the receive screen finishes at once and starts no service.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		receive.destroy();

		LaunchPad home = launch().get();
		assertFalse(home.isFinishing());
		// A later launch opens on item 0, so the failed Receive left no state that would pick the
		// History page.
		assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertNull(nextStarted());
	}
}
