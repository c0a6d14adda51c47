/*
 * Application subclass that holds the app's shared state in static fields, which activities,
 * services and helpers read and write directly. attachBaseContext sets IS_LITE first, which the
 * content provider authorities depend on. onCreate then reads the version code, Bluetooth address
 * and nickname, picks the pair-picker activity class and stores the application context. It uses
 * that context to create both databases, and on API 14 and above it also sets up NFC and Wi-Fi
 * Direct state. Transfer progress is tracked through the static flags, and clearStatus resets them
 * between transfers.
 */
package nz.pelsavik.send;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.UUID;

import nz.pelsavik.send.activities.BeamReceiveActivity;
import nz.pelsavik.send.activities.CompatPairPickerActivity;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.ReceiveConnectionManager;
import nz.pelsavik.send.connections.ReceiveFileManager;
import nz.pelsavik.send.connections.SendConnectionManager;
import nz.pelsavik.send.connections.SendFileManager;
import nz.pelsavik.send.databases.HistoryDatabase;
import nz.pelsavik.send.databases.PairDatabase;
import nz.pelsavik.send.fragments.HistoryFragment;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;

/**
 * Static class providing global variables and extends Application to determine
 * if this is the lite version or the pro version of Send!
 */
public class Send extends Application {

	/**
	 * Set in onCreate, so getAppContext returns null if it is called before onCreate runs.
	 */
	private static Context appContext;

	public static LaunchPad mLaunchPad;
	public static HistoryFragment mHistoryFragment;
	public static SendActivity mSendActivity;
	public static ReceiveActivity mReceiveActivity;
	public static BeamReceiveActivity mBeamReceiveActivity;

	public static SendFileManager mSendFileManager;
	public static ReceiveFileManager mReceiveFileManager;
	public static SendConnectionManager mSendConnectionManager = null;
	public static ReceiveConnectionManager mReceiveConnectionManager = null;

	/**
	 * Selector values that getAuthority accepts.
	 */
	public static final int HISTORY_AUTHORITY = 0, PAIR_AUTHORITY = 1;

	public static String NICKNAME, RECEIVE_NAME, SEND_NAME;
	public static String BT_MY_ADDRESS, BT_REMOTE_ADDRESS, WIFI_ADDRESS,
	WIFI_REMOTE_MAC_ADDRESS;
	public static int WIFI_PORT = 6978, WIFI_DIRECT_PORT = 6979;
	public static final UUID mUUID = UUID
			.fromString("1db6e99e-5e38-420c-8c33-1bfb46413f26");
	public static boolean IS_LITE = false;
	public static BluetoothSocket mSocket;

	public static boolean mConfigurationChange = false;
	public static boolean WIDGET_LAUNCH = false;

	public static boolean Transferring = false;
	public static boolean pendingTransfer = false;
	public static boolean transferFinished = false;
	public static boolean terminated = false;
	public static boolean Cancel = false;
	public static boolean enableBt = false;
	public static boolean WIFI_READY = false;
	public static boolean wifiDirectListening = false;
	public static boolean remote_wifi_direct_available = false;
	public static boolean ENABLE_WIFI_DIRECT = true;
	public static boolean fileReceived = false;
	public static boolean toHistory = false;
	public static boolean toSend = false;
	public static boolean toReceive = false;
	public static boolean toNfcReceive = false;

	public static ProgressDialog transferDialog;
	private static NfcAdapter nfcAdapter = null;
	public static boolean hasNfc, nfcEnabled, beamEnabled;
	public static int btStatus, wifiStatus;
	public static Class PairPickerClass;

	public static int VERSION;

	public static final String PREF_FIRST_TIME = "first time",
			PREF_AUTO_ENABLE_BT = "Auto Enable Bluetooth",
			PREF_NICKNAME = "nickname";
	public static final String SAVE_LOCATION = "Send! Received";

	public static final int GINGERBREAD = 9, HONEYCOMB = 11, ICS = 14,
			JELLYBEAN = 16, FROYO = 8;
	public static final int API = Build.VERSION.SDK_INT;

	/**
	 * checkLite runs here, before onCreate, so IS_LITE is already correct by the time onCreate
	 * runs.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		checkLite();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		getVersion();
		getBtAddress();
		setNickname();
		setCompatClasses();
		// Must be set before createDatabases, which builds both databases with this context.
		appContext = getApplicationContext();
		createDatabases();
		// NFC and the Wi-Fi Direct check are set up only from API 14. Below that, nfcAdapter stays
		// null and checkNfc does nothing.
		if (API >= ICS) {
			NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
			nfcAdapter = nfcManager.getDefaultAdapter();
			checkWifiDirect();
		}
	}

	/**
	 * Opens and closes both databases so they are created ahead of first use.
	 */
	private void createDatabases() {
		HistoryDatabase Hdb = new HistoryDatabase(appContext);
		Hdb.getReadableDatabase().close();

		PairDatabase Pdb = new PairDatabase(appContext);
		Pdb.getReadableDatabase().close();
	}

	/**
	 * VERSION becomes 0 if the package lookup fails.
	 */
	private void getVersion() {
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		VERSION = version;
	}

	/**
	 * Determines the address of this device's Bluetooth card.
	 */
	public static void getBtAddress() {
		BT_MY_ADDRESS = BluetoothHelper.getAddress();
	}

	/**
	 * Any package name containing "lite", in any letter case, counts as the lite build.
	 */
	private void checkLite() {
		if (getPackageName().toLowerCase().contains("lite"))
			IS_LITE = true;
		else
			IS_LITE = false;
	}

	private void setNickname() {
		NICKNAME = BluetoothAdapter.getDefaultAdapter().getName();

	}

	/**
	 * Picks the provider authority from the build flavour and the selector. For example,
	 * PAIR_AUTHORITY with IS_LITE false gives the pro PairProvider. Any other selector value
	 * returns null.
	 */
	public static String getAuthority(int authority) {
		String result = null;
		switch (authority) {
		case HISTORY_AUTHORITY:
			if (IS_LITE)
				result = "nz.pelsavik.send.lite.HistoryProvider";
			else
				result = "nz.pelsavik.send.pro.HistoryProvider";
			break;
		case PAIR_AUTHORITY:
			if (IS_LITE)
				result = "nz.pelsavik.send.lite.PairProvider";
			else
				result = "nz.pelsavik.send.pro.PairProvider";
			break;
		}
		return result;
	}

	/**
	 * Resets per-transfer state. transferFinished, fileReceived and the to* navigation flags are
	 * not touched here.
	 */
	public static void clearStatus() {
		Transferring = false;
		pendingTransfer = false;
		terminated = false;
		Cancel = false;
		RECEIVE_NAME = null;
		SEND_NAME = null;
		wifiDirectListening = false;
		WIFI_ADDRESS = null;
		remote_wifi_direct_available = false;
	}

	/**
	 * Starts with the compat picker. On API 14 and above it loads PairPickerActivity by name, and
	 * if that load fails the compat class stays in place.
	 */
	private void setCompatClasses() {
		PairPickerClass = CompatPairPickerActivity.class;

		if (API >= ICS) {
			try {
				PairPickerClass = Class
						.forName("nz.pelsavik.send.activities.PairPickerActivity");
			} catch (ClassNotFoundException cnfe) {
				Log.e("Send", "couldn't load PairPickerActivity");
			}
		}
	}

	/**
	 * This method only ever sets hasNfc to true. With no adapter, or below API 14, the flags keep
	 * their earlier values, and beamEnabled is read only on API 16 and above.
	 */
	@SuppressLint("NewApi")
	public static void checkNfc() {
		if (API >= ICS && nfcAdapter != null) {
			hasNfc = true;
			nfcEnabled = nfcAdapter.isEnabled();
			if (API >= JELLYBEAN)
				beamEnabled = nfcAdapter.isNdefPushEnabled();
		}
	}

	private void checkWifiDirect() {
		// The preference defaults to true when it has never been saved.
		ENABLE_WIFI_DIRECT = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean("wifi direct", true);

		final WifiDirectHelper mWifiDirectHelper = new WifiDirectHelper();

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
		// The Wi-Fi Direct state receiver is registered only for the duration of the check and is
		// unregistered once isEnabled reports a result.
		registerReceiver(mWifiDirectHelper, mIntentFilter);

		WifiDirectHelper.isEnabled(new WifiDirectHelper.IsEnabledListener() {

			@Override
			public void result(boolean enabled) {
				unregisterReceiver(mWifiDirectHelper);
			}
		});
	}

	public static Context getAppContext() {
		return appContext;
	}
}
