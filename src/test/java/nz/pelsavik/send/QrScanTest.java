/*
 * Runs QRActivity under Robolectric and feeds it made-up camera frames that contain a QR code.
 * Each scanned code has the form bt/wifiMAC/ip/wifiDirect/port, and the tests check the extras of
 * the Intent it turns into when SendActivity starts. setUp registers an accelerometer and builds
 * the scanner through setup(). show() draws text as a code into one preview frame and pushes that
 * frame through the camera shadow. The tests cover a full code, a bad code that pauses scanning
 * for a second, a short code and a port that is not a number.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import nz.pelsavik.send.activities.QRActivity;
import nz.pelsavik.send.activities.SendActivity;

/** The QR scanner reads the receive screen's code and opens the send screen. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
	private ActivityController<QRActivity> controller;
	private QRActivity scanner;

	@Before
	public void setUp() throws Exception {
		Host.phone(true);
		// The phone has an orientation sensor, so the scanner turns its hint with the phone.
		shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// setup() runs create, start and resume, so the camera and the sensor listener exist
		// before any frame is shown.
		controller = Robolectric.buildActivity(QRActivity.class,
				new Intent(Host.app(), QRActivity.class)).setup();
		scanner = controller.get();
	}

	/** Shows the code to the camera as one 640x480 NV21 preview frame. */
	private void show(String text) throws Exception {
		// NV21 at 640x480 is 307200 luminance bytes followed by half as many chroma bytes, 460800
		// in all; the code is drawn into the luminance plane, and the chroma is left at the
		// neutral 128.
		int w = 640, h = 480;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// The 360x360 code is centred: left = (640 - 360) / 2 = 140 and top = (480 - 360) / 2 =
		// 60.
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		// Every luminance byte outside the code is white (255), which gives a clean margin around
		// it; set modules inside become 0.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean black = x >= left && y >= top && x < left + code.getWidth()
						&& y < top + code.getHeight() && code.get(x - left, y - top);
				frame[y * w + x] = (byte) (black ? 0 : 255);
			}
		// The camera is a private field of CaptureActivity, reached by reflection so the frame can
		// go to its preview callback.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		shadowOf((Camera) field.get(scanner)).invokePreviewCallback(frame);
		Host.idle();
	}

	@Test
	public void codeOpensSendScreenWithThePeersLinks() throws Exception {
		// Nulled first, so the check below proves the scan made a new SendFileManager.
		Send.mSendFileManager = null;
		show(Host.PEER_BT + "/02:00:00:00:00:02/127.0.0.1/1/7001");
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Host.PEER_BT, next.getStringExtra("btMAC"));
		assertEquals("02:00:00:00:00:02", next.getStringExtra("wifiMAC"));
		assertTrue(next.getBooleanExtra("wifi_direct", false));
		assertEquals("127.0.0.1", next.getStringExtra("wifiIP"));
		assertEquals(7001, next.getIntExtra("wifiPort", 0));
		assertNotNull("a fresh file list for the send screen", Send.mSendFileManager);
		assertTrue(scanner.isFinishing());
		SensorManager sensors = (SensorManager) scanner.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		// Tearing the scanner down must unregister the orientation listener it registered while
		// resumed.
		controller.pause().stop().destroy();
		assertEquals("the orientation listener is let go", 0, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void badCodeResumesScanningAfterASecond() throws Exception {
		// The first field is not a Bluetooth address, so nothing starts and the scanner stays
		// open.
		show("not-an-address/02:00:00:00:00:02/127.0.0.1/0/7001");
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertFalse(scanner.isFinishing());

		// Scanning is paused until the delay has passed: a good code is not read yet.
		show(Host.PEER_BT + "/02:00:00:00:00:02/127.0.0.1");
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// One second of main-looper time ends the pause, so the next frame is decoded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// A short code keeps the fields it has; the port stays 6978 and Wi-Fi Direct off.
		show(Host.PEER_BT + "/02:00:00:00:00:02/127.0.0.1");
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("127.0.0.1", next.getStringExtra("wifiIP"));
		assertFalse(next.getBooleanExtra("wifi_direct", true));
		assertEquals(6978, next.getIntExtra("wifiPort", 0));
	}

	@Test
	public void codeWithABadPortKeepsTheDefaultPort() throws Exception {
		// The port is not a number; the other fields are still used and wifiPort falls back to
		// 6978, the same value a three-field code gets.
		show(Host.PEER_BT + "/02:00:00:00:00:02/127.0.0.1/0/port");
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(6978, next.getIntExtra("wifiPort", 0));
	}
}
