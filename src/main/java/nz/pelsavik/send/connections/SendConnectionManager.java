/*
 * Runs as an Android service that opens up to three outgoing links to a receiving device at once
 * (Bluetooth, local Wifi and Wifi Direct), picks the fastest one that is up and hands its socket
 * to the shared file sender. Connection workers report progress as messages to a main-looper
 * Handler, which records sockets and connecting/connected flags, merges the receiver's InfoPacket
 * into fields and the pairing database, and calls updateStatus. updateStatus asks BestSocket for
 * the preferred link and notifies the SendListener. Nothing reaches the listener until send() has
 * registered it. State is shared with the rest of the app through static fields imported from
 * Send, and terminate() tears everything down, clears those statics and stops the service.
 */
package nz.pelsavik.send.connections;

import static nz.pelsavik.send.Send.*;
import static nz.pelsavik.send.helpers.Enums.ConnectionHandler.DELAY_TERMINATE;
import static nz.pelsavik.send.helpers.Enums.ConnectionHandler.TIME_OUT;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.Enums.ConnectionStatus;
import nz.pelsavik.send.helpers.WakeLockHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

/**
 * Service that manages the outgoing Bluetooth, Wifi and Wifi Direct
 * connections to a receiving device
 */
public class SendConnectionManager extends Service{
	private static final String TAG = "SendConnectionManager";
	/**
	 * Milliseconds the Timer started by send() sleeps before posting TIME_OUT, i.e. 30 seconds.
	 */
	private static final long TIMEOUT_LENGTH = 30000;
	/**
	 * Result codes switched on by updateNotification.
	 */
	private final int SUCCESS = 0;
	private final int FAILED = 1;
	private final int PARTIAL = 2;
	
	/**
	 * Set from the "Beam Mode" extra; in this mode Bluetooth starts without a remote address, Wifi
	 * Direct listens as server and the service goes foreground at once.
	 */
	private boolean BEAM_MODE;

	/**
	 * RECEIVE_BT_ADDRESS starts as the shared BT_REMOTE_ADDRESS and is replaced by the "btMAC"
	 * extra or, if still null, by the first InfoPacket.
	 */
	public String SEND_NAME, RECEIVE_BT_ADDRESS = BT_REMOTE_ADDRESS, RECEIVE_NAME, RECEIVE_DEVICE, RECEIVE_TYPE;
	private String RECEIVE_WIFI_MAC, RECEIVE_WIFI_ADDRESS;
	public NotificationManager nManager;
	public NotificationCompat.Builder nBuilder;
	
	private Timer mTimer;
	private boolean RECEIVE_WIFI_DIRECT;
	private int RECEIVE_VERSION;
	private int RECEIVE_WIFI_PORT;

	/**
	 * Set by the handler just before a DISCONNECTED update so the listener learns which link
	 * dropped; cleared once reported.
	 */
	private CONN_TYPE disconnectedType;

	private Handler mHandler;

	//Listeners for each of the connection technologies
	private SendListener mSendListener;
	private WifiDirectHelper mWifiDirectHelper;
	private IntentFilter mIntentFilter;

	//Connections, to be started
	private BluetoothSend mBluetoothSend;
	private WifiSend mWifiSend, mWifiDirectSend;
	private WifiDirectConnect mWifiDirectConnect;
	private WifiDirectServer mWifiDirectServer;

	//Sockets for the connection
	private GenericSocket BluetoothSocket;
	private GenericSocket WifiSocket;
	public boolean bt_connected, wifi_connected, wifi_direct_connected;
	private GenericSocket WifiDirectSocket;
	/**
	 * The connecting and listening flags tell updateStatus whether a faster link is still coming
	 * up. InfoPacketReceived makes only the first InfoPacket count. WifiDirectStarted stops
	 * WIFI_DIRECT_INITIATE from starting Wifi Direct twice.
	 */
	private boolean wifi_connecting, bt_connecting, InfoPacketReceived,
			WifiDirectStarted, wifi_direct_listening;
	public boolean wifi_direct_connecting, bluetoothConnected;
	/**
	 * Cleared only on TERMINATE; the other checks here use the Transferring flag imported from
	 * Send instead.
	 */
	public static boolean transferring;
	
	/**
	 * NOT_CONNECTED is what BestSocket reports when no socket is usable; its readable name is
	 * empty.
	 */
	public enum CONN_TYPE {
		BLUETOOTH("Bluetooth"), WIFI("Wifi"), WIFI_DIRECT("Wifi Direct"), NOT_CONNECTED("");

		private final String readable;

		private CONN_TYPE(String readable) {
			this.readable = readable;
		}

		public String toReadable() {
			return readable;
		}
	}

	/**
	 * Becomes true in send(); until then updateStatus drops every update, so links can come up
	 * before files are chosen.
	 */
	private boolean files_selected;

	/**
	 * Link chosen by the last BestSocket call; endUnusedConnections and the disconnect handlers
	 * read it.
	 */
	public CONN_TYPE USE;

	// ---- Implementation of Service functions ---- //

	public SendConnectionManager() {
	}

	@Override
	public void onCreate() {
		// Publishes this instance through the shared static so other components can reach it;
		// terminate and onDestroy clear it.
		mSendConnectionManager = this;
		IntentFilter mWifiStateFilter = new IntentFilter();
		mWifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Unregistered in terminate, not in onDestroy.
		this.registerReceiver(WifiHelper.getInstance(), mWifiStateFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		BEAM_MODE = intent.getBooleanExtra("Beam Mode", false);
		// The extras are read only when a Bluetooth MAC is supplied, and the shared remote Wifi
		// MAC is overridden only by a non-empty value.
		if (intent.getStringExtra("btMAC") != null) {
			RECEIVE_BT_ADDRESS = intent.getStringExtra("btMAC");
			RECEIVE_WIFI_MAC = intent.getStringExtra("wifiMAC");
			RECEIVE_WIFI_DIRECT = intent
					.getBooleanExtra("wifi_direct", false);
			RECEIVE_WIFI_ADDRESS = intent.getStringExtra("wifiIP");
			RECEIVE_WIFI_PORT = intent.getIntExtra("wifiPort", WIFI_PORT);
			if (RECEIVE_WIFI_MAC != null && !RECEIVE_WIFI_MAC.equals("")) {
				WIFI_REMOTE_MAC_ADDRESS = RECEIVE_WIFI_MAC;
				remote_wifi_direct_available = RECEIVE_WIFI_DIRECT;
			}
		}
		// Main-looper handler, so all worker reports and state changes run on the UI thread; it
		// must exist before any worker is built, since each receives it.
		mHandler = new SendHandler(Looper.getMainLooper());
		if (BEAM_MODE) {
			setForeground();
			startBeamMode();
		} else {
			initialiseBt();
			// Without Bluetooth initialiseBt has already terminated the service.
			if (terminated)
				return Service.START_NOT_STICKY;
			// Wifi Direct needs ICS or later, local Wifi Direct enabled, the remote advertising it
			// and a known remote MAC; the shared MAC is copied so connect() targets it.
			if (API >= ICS && WifiDirectHelper.isEnabled
					&& remote_wifi_direct_available
					&& WIFI_REMOTE_MAC_ADDRESS != null) {
				// Start wifi direct listening service and sending service
				Log.v(TAG, "Starting wifi direct");
				RECEIVE_WIFI_MAC = WIFI_REMOTE_MAC_ADDRESS;
				startWifiDirect();
			} else {
				Log.v(TAG, "Wifi direct not available: " + "isEnabled? "
						+ WifiDirectHelper.isEnabled + ", Remote wifi direct available? "
						+ remote_wifi_direct_available + "Remote wifi MAC: "
						+ RECEIVE_WIFI_MAC);
			}
			
			// Plain Wifi starts here only with an address from the intent; otherwise the Bluetooth
			// CONNECTED handler may start it once the InfoPacket supplies one.
			if (RECEIVE_WIFI_ADDRESS != null && !RECEIVE_WIFI_ADDRESS.equals("")) {
				startWifi();
			}
		}
		return Service.START_NOT_STICKY;
	}

	public void cancel() {
		terminate();
		Toast mToast = Toast.makeText(getApplicationContext(),
				"Transfer cancelled", Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Replaces the ongoing foreground notification with the success one before teardown.
	 */
	public void sendComplete() {
		Toast t = Toast.makeText(getApplicationContext(), "File Sent!",
				Toast.LENGTH_SHORT);
		t.show();
		updateNotification(SUCCESS);
		terminate();
	}
	
	/**
	 * DELAY_TERMINATE fires 500 ms later and cancels only if the activity is still in the
	 * background and no Bluetooth pairing interrupt is set, so a brief pause such as a pairing
	 * prompt does not end the session.
	 */
	public void sendActivityPaused() {
		if (!Transferring && !BEAM_MODE)
			mHandler.sendEmptyMessageDelayed(DELAY_TERMINATE.ordinal(),500);
	}
	
	/**
	 * Synchronized and guarded by terminated, so repeated failure reports yield one toast and one
	 * teardown; the failure notification is shown only when the activity is in the background.
	 */
	public synchronized void TransferStopped() {
		if (!terminated){
			Toast t = Toast.makeText(Send.getAppContext()
					.getApplicationContext(), "Transfer Aborted",
					Toast.LENGTH_SHORT);
			t.show();
			if (!Send.mSendActivity.foreground)
				updateNotification(FAILED);
			terminate();
		}
	}
	
	public void remoteCancelled() {
		if (!terminated){
			Toast t = Toast.makeText(getApplicationContext(),
					RECEIVE_NAME + " cancelled the transfer", Toast.LENGTH_SHORT);
			t.show();
			terminate();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		mSendConnectionManager = null;
		super.onDestroy();
	}

	/**
	 * Unlike initialiseBt, the Bluetooth worker gets a null address and bluetoothStatus is not
	 * checked; Wifi starts only if the device is on a Wifi network now.
	 */
	public void startBeamMode() {
		mBluetoothSend = new BluetoothSend(null, mHandler, BEAM_MODE);
		mBluetoothSend.start();
		if (API >= ICS && WifiDirectHelper.isEnabled){
			startWifiDirect();
		}
		if (WifiHelper.getInstance().isConnected()){
			startWifi();
		}
	}

	/**
	 * Starts the bluetooth connection to the receiving device, or terminates
	 * if bluetooth is not available
	 */
	public void initialiseBt() {
		// If Bluetooth is unavailable, terminate sets terminated, which onStartCommand checks
		// right after this returns.
		mBluetoothSend = new BluetoothSend(RECEIVE_BT_ADDRESS, mHandler, BEAM_MODE);
		if (mBluetoothSend.bluetoothStatus()) {
			mBluetoothSend.start();
		} else {
			terminate();
		}
	}

	public void startWifi() { 
		// Address and port are read at call time, so a call after InfoPacketHandler uses the
		// values the receiver reported.
		mWifiSend = new WifiSend(RECEIVE_WIFI_ADDRESS, RECEIVE_WIFI_PORT, mHandler, BEAM_MODE);
		mWifiSend.start();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void startWifiDirect() {
		// When the shared ENABLE_WIFI_DIRECT switch is off nothing starts and WifiDirectStarted
		// stays false.
		if (ENABLE_WIFI_DIRECT) {

			WifiDirectStarted = true;
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			// Beam mode listens as a Wifi Direct server, otherwise it connects to
			// RECEIVE_WIFI_MAC; in both branches the helper is wired to the worker and registered
			// for P2P peer, connection and device broadcasts before listening or connecting
			// begins.
			if (BEAM_MODE) {
				mWifiDirectServer = new WifiDirectServer(mHandler, BEAM_MODE);
				mWifiDirectHelper = new WifiDirectHelper();
				WifiDirectHelper.initialise();
				mWifiDirectHelper.setListener(mWifiDirectServer);
				registerReceiver(mWifiDirectHelper, mIntentFilter);
				mWifiDirectServer.setHelper(mWifiDirectHelper);
				mWifiDirectServer.startListening();
			} else {
				mWifiDirectConnect = new WifiDirectConnect(mHandler, BEAM_MODE);
				mWifiDirectHelper = new WifiDirectHelper();
				WifiDirectHelper.initialise();
				mWifiDirectHelper.setListener(mWifiDirectConnect);
				registerReceiver(mWifiDirectHelper, mIntentFilter);
				mWifiDirectConnect.setHelper(mWifiDirectHelper);
				mWifiDirectConnect.connect(RECEIVE_WIFI_MAC);
			}
		}
	}

	/**
	 * Starts a fresh 30 s timer, then evaluates CONNECTED so an already usable link sends the file
	 * list now, then CONNECTING so a link still coming up is reported. Example: Bluetooth
	 * connected and Wifi connecting gives onBackupReady(BLUETOOTH) followed by onConnecting(WIFI).
	 */
	public void send(SendListener listener) {
		files_selected = true;
		mSendListener = listener;
		mTimer = new Timer(TIMEOUT_LENGTH);
		mTimer.start();
		updateStatus(ConnectionStatus.CONNECTED);
		if (!pendingTransfer)
			updateStatus(ConnectionStatus.CONNECTING);
	}

	private void updateStatus(ConnectionStatus status) {
		Log.v(TAG, "Send status updated to: " + status.toString());
		// Dropped before send() and once a transfer is pending, running or terminated.
		if (!files_selected || pendingTransfer || Transferring || terminated)
			return;
		GenericSocket socket = BestSocket();
		switch (status) {
		case CONNECTING:
			// Reports the fastest link still in progress: Wifi Direct, then Wifi, then Bluetooth.
			if (wifi_direct_listening || wifi_direct_connecting)
				mSendListener.onConnecting(CONN_TYPE.WIFI_DIRECT);
			else if (wifi_connecting)
				mSendListener.onConnecting(CONN_TYPE.WIFI);
			else if (bt_connecting)
				mSendListener.onConnecting(CONN_TYPE.BLUETOOTH);
			break;
		case CONNECTED:
			// Wifi Direct is used at once. Wifi waits while Wifi Direct is listening, and
			// Bluetooth waits while Wifi is connecting or Wifi Direct listening; a waiting link is
			// offered only as backup. Once the file list is sent the timer is interrupted, so
			// TIME_OUT never arrives.
			if (USE == CONN_TYPE.WIFI_DIRECT) {
				mSendFileManager.sendFileList(socket);
				mSendListener.onReady(USE);
				mTimer.interrupt();
			} else if (USE == CONN_TYPE.WIFI) {
				if (wifi_direct_listening) {
					// Wifi direct is available but connection has not
					// been established
					mSendListener.onBackupReady(USE);
				} else {
					mSendFileManager.sendFileList(socket);
					mSendListener.onReady(USE);
					mTimer.interrupt();
				}
			} else if (USE == CONN_TYPE.BLUETOOTH) {
				if (wifi_connecting || wifi_direct_listening) {
					if (!wifi_connected) {
						mSendListener.onBackupReady(USE);
					}
				} else {
					mSendFileManager.sendFileList(socket);
					mSendListener.onReady(USE);
					mTimer.interrupt();
				}
			}
			break;
		case DISCONNECTED:
			mSendListener.onDisconnected(disconnectedType);
			disconnectedType = null;
			break;
		case TIMEOUT:
			// After the timeout, the best link found so far is used even if a faster one is still
			// pending; with none, the listener gets onTimeout.
			if (socket != null && !pendingTransfer & !Transferring) {
				mSendFileManager.sendFileList(socket);
				mSendListener.onReady(USE);
			} else if (!pendingTransfer & !Transferring) {
				mSendListener.onTimeout();
			}
			break;
		default:
		}
	}

	/**
	 * Releases the wake lock from SEND_INITIATE, stops every worker, unregisters both receivers,
	 * finishes the activity, reassociates Wifi that endUnusedConnections may have dropped for Wifi
	 * Direct, clears the shared statics and finally marks terminated and stops the service.
	 */
	private void terminate() {
		WakeLockHelper.getWakeLock(this).release();
		Log.v(TAG, "terminated");
		if (mBluetoothSend != null)
			mBluetoothSend.stop();
		if (mWifiSend != null)
			mWifiSend.stop();
		if (mWifiDirectSend != null)
			mWifiDirectSend.stop();
		if (mWifiDirectHelper != null) {
			unregisterReceiver(mWifiDirectHelper);
			mWifiDirectHelper.stop();
		}
		if (mSendActivity != null) {
			mSendActivity.finish();
			mSendActivity = null;
		}
		WifiHelper.getInstance().reassociate();
		unregisterReceiver(WifiHelper.getInstance());
		if (mTimer != null && mTimer.isAlive())
			mTimer.interrupt();
		Transferring = false;
		mSocket = null;
		mSendConnectionManager = null;
		mLaunchPad = null;
		mSendFileManager = null;
		BluetoothHelper.reset();
		// Checked by onStartCommand, updateStatus, TransferStopped and remoteCancelled to ignore
		// late events.
		terminated = true;
		this.stopSelf();
	}

	/**
	 * Sets USE as a side effect. preferWifiDirect is true, so a connected Wifi Direct socket wins
	 * over everything. Example: Wifi connected, Wifi Direct socket null and Bluetooth set gives
	 * WIFI. Bluetooth counts whenever its socket is non-null, and the DISCONNECTED handler nulls
	 * it.
	 */
	public GenericSocket BestSocket() {
		// Returns the highest speed available connection.
		// 1) Prefer wifi direct
		// 2) Fall back on normal wifi
		// 3) Fall back on Bluetooth
		boolean hasWifi = WifiSocket != null && WifiSocket.isConnected();
		boolean hasWifiDirect = WifiDirectSocket != null
				&& WifiDirectSocket.isConnected();
		boolean hasBluetooth = BluetoothSocket != null;
		boolean preferWifiDirect = true;
		if (hasWifi) {
			if (hasWifiDirect && preferWifiDirect) {
				USE = CONN_TYPE.WIFI_DIRECT;
			} else {
				USE = CONN_TYPE.WIFI;
			}
		} else if (hasWifiDirect) {
			USE = CONN_TYPE.WIFI_DIRECT;
		} else if (hasBluetooth) {
			USE = CONN_TYPE.BLUETOOTH;
		} else {
			USE = CONN_TYPE.NOT_CONNECTED;
		}
		switch (USE) {
		case BLUETOOTH:
			return BluetoothSocket;
		case WIFI:
			return WifiSocket;
		case WIFI_DIRECT:
			USE = CONN_TYPE.WIFI_DIRECT;
			return WifiDirectSocket;
		default:
			return null;
		}
	}

	/**
	 * Called on SEND_INITIATE, after USE is set: stops every link but the chosen one. Choosing
	 * Wifi Direct also dissociates from the Wifi network, undone by reassociate in terminate;
	 * NOT_CONNECTED stops nothing.
	 */
	private void endUnusedConnections() {
		switch (USE) {
		case BLUETOOTH:
			if (mWifiDirectHelper != null)
				mWifiDirectHelper.stop();
			if (mWifiSend != null)
				mWifiSend.stop();
			break;
		case WIFI:
			if (mBluetoothSend != null)
				mBluetoothSend.stop();
			if (mWifiDirectHelper != null)
				mWifiDirectHelper.stop();
			break;
		case WIFI_DIRECT:
			if (mBluetoothSend != null)
				mBluetoothSend.stop();
			if (mWifiSend != null)
				mWifiSend.stop();
			if (WifiHelper.getInstance().isConnected())
				WifiHelper.getInstance().dissociate();
			break;
		}
	}

	private final class SendHandler extends Handler {
		public SendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what is an Enums.ConnectionHandler ordinal; for status messages arg1 is a
			// ConnectionStatus ordinal.
			Enums.ConnectionHandler what = Enums.ConnectionHandler.values()[msg.what];
			int status = msg.arg1;
			switch (what) {
			// Socket messages only store the socket; evaluation waits for the matching STATUS
			// message.
			case BLUETOOTH_SOCKET:
				BluetoothSocket = (GenericSocket) msg.obj;
				break;
			case BLUETOOTH_STATUS:
				if (status == ConnectionStatus.CONNECTING.ordinal()) {
					bt_connecting = true;
					updateStatus(ConnectionStatus.CONNECTING);
				} else if (status == ConnectionStatus.CONNECTED.ordinal()) {
					bt_connecting = false;
					bt_connected = true;
					InfoPacket mIP = (InfoPacket) msg.obj;
					if (mIP != null) {
						InfoPacketHandler(mIP);
						// A receiver without Wifi Direct means the P2P helper is not needed.
						if (!mIP.wifi_direct && mWifiDirectHelper != null)
							mWifiDirectHelper.stop();
						// Starts Wifi from the Bluetooth handshake only with no Wifi Direct link,
						// a known address (possibly just taken from the InfoPacket), no transfer
						// pending or running, Wifi not already up or starting and the device on a
						// Wifi network.
						if (!wifi_direct_connected && RECEIVE_WIFI_ADDRESS != null
								&& !pendingTransfer && !Transferring
								&& !wifi_connected && !wifi_connecting
								&& WifiHelper.getInstance().isConnected()) {
							wifi_connecting = true;
							startWifi();
							updateStatus(ConnectionStatus.CONNECTING);
						}
					}
					updateStatus(ConnectionStatus.CONNECTED);
				} else if (status == ConnectionStatus.DISCONNECTED.ordinal()) {
					bt_connected = false;
					bt_connecting = false;
					BluetoothSocket = null;
					disconnectedType = CONN_TYPE.BLUETOOTH;
					updateStatus(ConnectionStatus.DISCONNECTED);
					// With Bluetooth gone, an idle Wifi worker is reset while the device is still
					// on a Wifi network.
					if (mWifiSend != null
							&& WifiHelper.getInstance().isConnected()
							&& !pendingTransfer && !Transferring && !terminated) {
						mWifiSend.reset();
					}
					// If the Send is awaiting a response, kill the connection
					if (pendingTransfer && USE == CONN_TYPE.BLUETOOTH) {
						remoteCancelled();
					}
				}
				break;
			case TIME_OUT:
				// Ignored before files are selected or once a transfer is pending or running.
				if (files_selected && !pendingTransfer && !Transferring)
					updateStatus(ConnectionStatus.TIMEOUT);
				break;
			case WIFI_DIRECT_STATUS:
				if (status == ConnectionStatus.LISTENING.ordinal()) {
					wifi_direct_listening = true;
					updateStatus(ConnectionStatus.CONNECTING);
				}
				// Separate from the LISTENING check above, so a LISTENING status sets only the
				// listening flag.
				if (status == ConnectionStatus.CONNECTING.ordinal()
						|| status == ConnectionStatus.PEER_DETECTED.ordinal()) {
					wifi_direct_connecting = true;
					updateStatus(ConnectionStatus.CONNECTING);
				} else if (status == ConnectionStatus.CONNECTED.ordinal()) {
					wifi_direct_connecting = false;
					wifi_direct_connected = true;
					InfoPacket mIP = (InfoPacket) msg.obj;
					if (mIP != null) {
						InfoPacketHandler(mIP);
					}
					updateStatus(ConnectionStatus.CONNECTED);
				}
				break;
			case WIFI_DIRECT_SOCKET:
				WifiDirectSocket = (GenericSocket) msg.obj;
				break;
			case WIFI_DIRECT_INITIATE:
				Log.v(TAG, "wifi direct prompt received");
				if (API >= ICS && !WifiDirectStarted) {
					RECEIVE_WIFI_DIRECT = true;
					startWifiDirect();
				}
				break;
			case WIFI_DIRECT_CONNECTED:
				// Kept in mWifiDirectSend so terminate can stop it.
				mWifiDirectSend = new WifiSend(
						(GenericSocket) msg.obj, mHandler);
				mWifiDirectSend.start();
				break;
			case SEND_INITIATE:
				// Unless cancelled, the other links are pruned, the transfer marked, a wake lock
				// held until terminate, and the service made foreground before the file manager
				// starts sending.
				if (!Send.Cancel) {
					endUnusedConnections();
					Send.Transferring = true;
					WakeLockHelper.getWakeLock(SendConnectionManager.this).acquire();
					setForeground();
					mSendFileManager.send();
				}
				break;
			case WIFI_SOCKET:
				WifiSocket = (GenericSocket) msg.obj;
				break;
			case WIFI_STATUS:
				if (status == ConnectionStatus.CONNECTED.ordinal()) {
					wifi_connecting = false;
					wifi_connected = true;
					InfoPacket mIP = (InfoPacket) msg.obj;
					if (mIP != null) {
						InfoPacketHandler(mIP);
					}
					updateStatus(ConnectionStatus.CONNECTED);
				} else if (status == ConnectionStatus.DISCONNECTED.ordinal()) {
					wifi_connected = false;
					wifi_connecting = false;
					WifiSocket = null;
					disconnectedType = CONN_TYPE.WIFI;
					updateStatus(ConnectionStatus.DISCONNECTED);
					// If the Send is awaiting a response, kill the connection
					if (pendingTransfer && USE == CONN_TYPE.WIFI) {
						remoteCancelled();
					}
				} else if (status == ConnectionStatus.CONNECTING.ordinal()) {
					wifi_connecting = true;
					updateStatus(ConnectionStatus.CONNECTING);
				}
				break;
			case TERMINATE:
				transferring = false;
				terminate();
				break;
			case DELAY_TERMINATE:
				// Decides the delayed check scheduled by sendActivityPaused.
				if (mSendActivity != null && !mSendActivity.foreground 
						&& !BluetoothHelper.pairingInterrupt
						) 
					cancel();
				break;
			}
		}
	}

	/**
	 * One-shot thread: an interrupt during the sleep throws and ends it silently, so TIME_OUT is
	 * posted only after a full sleep, and then unless interrupted afterwards with no transfer
	 * pending.
	 */
	private class Timer extends Thread {
		final long LENGTH;

		public Timer(long length) {
			LENGTH = length;
		}

		public void run() {
			try {
				sleep(LENGTH);
				if (!isInterrupted() || pendingTransfer) {
					Message timeOut = mHandler.obtainMessage(TIME_OUT.ordinal(), -1,
							-1, null);
					mHandler.sendMessage(timeOut);
				}

			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Applies only the first InfoPacket from any link. Bluetooth address and Wifi MAC keep values
	 * already known from the intent; the other fields are overwritten and the name is published to
	 * Send.RECEIVE_NAME before the pairing row is written.
	 */
	private void InfoPacketHandler(InfoPacket mIP) {
		if (!InfoPacketReceived) {
			InfoPacketReceived = true;
			RECEIVE_VERSION = 1;
			if (RECEIVE_BT_ADDRESS == null)
				RECEIVE_BT_ADDRESS = mIP.bt_address;
			RECEIVE_NAME = mIP.nick_name;
			Send.RECEIVE_NAME = RECEIVE_NAME;
			RECEIVE_DEVICE = mIP.device;
			RECEIVE_TYPE = "android";
			if (RECEIVE_WIFI_MAC == null)
				RECEIVE_WIFI_MAC = mIP.wifi_mac;
			RECEIVE_WIFI_DIRECT = mIP.wifi_direct;
			RECEIVE_WIFI_ADDRESS = mIP.wifi_address;
			RECEIVE_WIFI_PORT = mIP.wifi_port;
			updateDatabase();
		}
	}

	private void updateDatabase() {
		// A row is written only with a non-empty Bluetooth address and a name; Wifi Direct support
		// is stored as 1 or 0.
		if (RECEIVE_BT_ADDRESS != null && !RECEIVE_BT_ADDRESS.equals("")
				&& RECEIVE_NAME != null) {
			ContentResolver cr = getContentResolver();
			Uri uri = PairProvider.CONTENT_URI;
			ContentValues cv = new ContentValues();
			cv.put("Bluetooth_MAC", RECEIVE_BT_ADDRESS);
			cv.put("Device_Name", RECEIVE_DEVICE);
			cv.put("Name", RECEIVE_NAME);
			cv.put("Device_Type", RECEIVE_TYPE);
			cv.put("Wifi_MAC", RECEIVE_WIFI_MAC);
			cv.put("Wifi_Direct",
					RECEIVE_WIFI_DIRECT ? 1 : 0);
			cr.insert(uri, cv);
		}
	}

	/**
	 * Also stores nManager, which updateNotification needs; the notification uses id 1 and opens
	 * SendActivity when tapped.
	 */
	public void setForeground() {
		this.nManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		Intent i = new Intent(getApplicationContext(), SendActivity.class);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i,
				Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		String message;
		if (BEAM_MODE)
			message = "Sending file...";
		else {
			message = "Sending file to " + RECEIVE_NAME;
		}
		nBuilder = new NotificationCompat.Builder(this);
		final Notification n = nBuilder.setContentTitle(message)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setOngoing(true).setContentIntent(pi).setTicker(message)
				.getNotification();
		startForeground(1, n);
	}

	/**
	 * Removes the ongoing notification and posts a dismissable one under the same id. Vibration
	 * for SUCCESS is one 500 ms buzz and for FAILED two 500 ms buzzes 500 ms apart; any other
	 * result gives an empty title.
	 */
	public void updateNotification(int result) {
		this.stopForeground(true);
		String message = "";
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		nBuilder.setAutoCancel(true)
				.setOngoing(false)
				.setSmallIcon(android.R.drawable.stat_sys_upload_done)
				.setContentIntent(
						PendingIntent.getActivity(getApplicationContext(), 0,
								new Intent(), 0));
		switch (result) {
		case SUCCESS:
			message = "Transfer completed!";
			nBuilder.setVibrate(new long[] { 0, 500 });
			break;
		case FAILED:
			message = "Transfer failed";
			nBuilder.setVibrate(new long[] { 0, 500, 500, 500 });
			break;
		}
		nBuilder.setTicker(message);
		nBuilder.setContentTitle(message);
		final Notification n = nBuilder.getNotification();
		nManager.notify(1, n);
	}

	/**
	 * Callbacks from updateStatus, all delivered on the main thread through the handler.
	 */
	public static interface SendListener {
		public void onConnecting(CONN_TYPE type);

		public void onBackupReady(CONN_TYPE type);

		public void onReady(CONN_TYPE type);

		public void onDisconnected(CONN_TYPE type);

		public void onTimeout();
	}
}
