/*
 * Keeps one shared partial CPU wake lock and one high-performance Wi-Fi lock, which are always
 * acquired and released as a pair.
 */
package nz.pelsavik.send.helpers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLockHelper {

	private static WakeLockHelper instance;
	private static PowerManager pm;
	private static WifiManager wm;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;
    private Context context;
    private static boolean locked;
	
	protected WakeLockHelper(Context context) {
		wakeLock = ((PowerManager) context
        		.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Send! Wake Lock");
   	    wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
   	    		.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Send! Wifi Lock");
	}

	public static WakeLockHelper getWakeLock(Context context) {
		// Only the first context builds the locks; contexts passed in later calls are ignored.
		if (instance == null)
			instance = new WakeLockHelper(context);
		return instance;
	}

	public void acquire() {
		// Both locks are reference counted by default, so releasing first keeps repeated acquire
		// calls from stacking holds that a single release could not undo.
		release();
        wakeLock.acquire();
		wifiLock.acquire();
	}

	public void release() {
		if (wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock.isHeld())
			wifiLock.release();	
	}	
}
