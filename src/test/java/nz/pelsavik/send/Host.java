/*
 * Acts for the Android system around the app. phone() sets up Bluetooth, storage and Wi-Fi through
 * Robolectric shadows, and startServices and startActivity take the intents the app queued on the
 * application shadow and build the named components. idle and waitFor drive the main looper;
 * waitFor also polls until background threads make a condition true. crashes swaps the
 * process-wide uncaught exception handler for one that records into a list.
 */
package nz.pelsavik.send;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the parts of Android that Robolectric leaves to the test: it starts the services and
 * activities the app asks for, and sets the phone's devices (Bluetooth, Wi-Fi, storage).
 */
public final class Host {
	public static final String MY_BT = "00:11:22:33:44:55";
	public static final String PEER_BT = "66:77:88:99:AA:BB";

	private Host() {}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Bluetooth on with an address, storage mounted; Wi-Fi as given (loopback address). */
	public static void phone(boolean wifi) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress(MY_BT);
		// Called only after the adapter has MY_BT, so whatever it reads from the adapter sees that
		// address.
		Send.getBtAddress();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi NetworkInfo is connected or disconnected according to the flag, and it is
		// marked available either way.
		NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		// Without Wi-Fi the WifiManager's connection info is left as it was.
		if (wifi) {
			WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
			shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
			shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:01");
			WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
			shadowOf(wm).setConnectionInfo(wifiInfo);
		}
	}

	/** Runs the main looper until nothing is due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts every service the app asked for, as Android would. */
	public static List<Service> startServices() {
		List<Service> started = new ArrayList<>();
		Intent intent;
		// Each service is created and started before the next intent is read, so services that
		// themselves start services are picked up by the same loop; the loop ends when the queue
		// is empty.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			started.add(Robolectric.buildService(classOf(intent), intent).create()
					.startCommand(0, 1).get());
		}
		return started;
	}

	/** Starts the next activity the app asked for and brings it to the front. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startActivity() {
		// Taking the intent removes it from the queue, so the same start is never built twice;
		// setup() then runs the activity through create, start and resume.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity was started");
		return (ActivityController<T>) Robolectric.buildActivity(classOf(intent), intent).setup();
	}

	/** Runs the main looper and waits for background threads until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for at most 20 seconds; the last idle() runs main-thread work that the
		// final change posted.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** From now on collects what kills a thread uncaught (on a phone that ends the app). */
	public static List<Throwable> crashes() {
		// The list is thread-safe because the handler adds to it from the dying thread while the
		// test reads it; the handler stays installed until something else replaces the default.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		return crashes;
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> classOf(Intent intent) {
		// Only explicit intents work here: an implicit one has a null component and the next lines
		// throw NullPointerException, while an unknown class name becomes an AssertionError.
		ComponentName component = intent.getComponent();
		try {
			return (Class<T>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
