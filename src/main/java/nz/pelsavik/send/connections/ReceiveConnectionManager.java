/*
 * Runs the receiving side of a file transfer as an Android service, opening Bluetooth, Wifi and
 * Wifi Direct links at once and keeping only the one the sender picks. onStartCommand chooses beam
 * mode, where the sender's addresses come from the start intent and links are dialled out, or
 * normal mode, where the service listens. Worker objects report sockets, link status and handshake
 * packets to ReceiveHandler on the main thread. A RECEIVE_INITIATE message fixes USE, stops the
 * other links, and ReceiveSocket then hands over the chosen socket. State is shared with
 * activities through static fields on Send, and terminate tears everything down after completion,
 * failure or cancel.
 */
package nz.pelsavik.send.connections;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.LaunchPad;
import nz.pelsavik.send.databases.HistoryProvider;
import nz.pelsavik.send.databases.PairProvider;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.WakeLockHelper;
import nz.pelsavik.send.helpers.WifiDirectHelper;
import nz.pelsavik.send.helpers.WifiHelper;

public class ReceiveConnectionManager extends Service {

	// local and remote device info
	public String RECEIVE_NAME = Send.NICKNAME; // name of phone
	/**
	 * Filled from the first info packet in InfoPacketHandler and null until then.
	 */
	public String SEND_NAME;
	private Handler mHandler;
	public boolean BEAM_MODE; // beam mode flag
	/**
	 * In beam mode the Bluetooth address and Wifi MAC come from the start intent and are kept when
	 * the info packet arrives. The Wifi address and port are always replaced by the packet's
	 * values.
	 */
	private String SEND_BT_ADDRESS, SEND_WIFI_MAC, SEND_WIFI_ADDRESS, SEND_DEVICE, SEND_TYPE;
	private int SEND_WIFI_PORT, SEND_VERSION;

	/**
	 * Set only by RECEIVE_INITIATE. receive, ReceiveSocket and endUnusedConnections switch on it,
	 * so it must be set before they run, because a switch on a null enum throws
	 * NullPointerException.
	 */
	public CONN_TYPE USE; // the connection to be used for the transfer

	// Service containers
	private BluetoothReceive mBluetoothReceive;
	private WifiReceive mWifiReceive;
	/**
	 * Created only when a WIFI_DIRECT_CONNECTED message delivers a socket, so it stays null in any
	 * session with no Wifi Direct link.
	 */
	private WifiReceive mWifiDirectReceive;
	private WifiDirectConnect mWifiDirectConnect;
	private WifiDirectServer mWifiDirectServer;
	public NotificationManager nManager;
	public NotificationCompat.Builder nBuilder;

	// other
	public static boolean transferring = false;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	// flags
	private boolean bt_connected = false, wifi_connected = false, wifi_connecting = false, wifi_direct_connected = false;
	/**
	 * Makes sure only the first info packet, on whichever link arrives first, is applied and
	 * written to the pair database.
	 */
	private boolean InfoPacketReceived;
	private boolean SEND_WIFI_DIRECT;
	/**
	 * The order of the constants matters, because RECEIVE_INITIATE indexes values() with the
	 * number in the file list packet: 0 is Bluetooth, 1 Wifi, 2 Wifi Direct and 3 not connected.
	 * Reordering them changes which link a given number selects.
	 */
	public enum CONN_TYPE {
		BLUETOOTH("Bluetooth"),
		WIFI("Wifi"),
		WIFI_DIRECT("Wifi Direct"),
		NOT_CONNECTED("");

		private final String readable;
		CONN_TYPE(String readable) {
			this.readable = readable;
		}

		public String toReadable() {
			return readable;
		}
	}
	private static final String TAG = "ReceiveConnectionManager";

	/**
	 * Socket container that is handed to the ReceiveService on connection
	 */
	private GenericSocket BluetoothSocket = null, WifiSocket = null, WifiDirectSocket = null;

	/**
	 * Wifi Direct vars
	 */
	private WifiDirectHelper mWifiDirectHelper;
	private IntentFilter mIntentFilter;

	/**
	 * Transfer result codes for the notification
	 */
	private final int SUCCESS = 0, FAILED = 1, PARTIAL = 2;

	/**
	 * The service is only started, never bound, so binding yields no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override 
	public void onCreate(){
		Send.clearStatus();
		// Publishing this instance lets activities call cancel, receive and the other public
		// methods. terminate clears it again.
		Send.mReceiveConnectionManager = this;

		// listen for wifi changes
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered once here and unregistered in terminate, so the two calls must stay paired.
		registerReceiver(WifiHelper.getInstance(), intentFilter);
	}

	@Override
	public void onDestroy() {
		Send.mReceiveConnectionManager = null;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BEAM_MODE = intent.getBooleanExtra("Beam Mode", false);

		// Worker threads post to this handler, so their reports run on the main thread, where
		// toasts and activity calls are allowed.
		mHandler = new ReceiveHandler(Looper.getMainLooper());
		// In beam mode the sender's details are already known and there is no confirmation step,
		// so the service goes to the foreground before any link opens.
		if (BEAM_MODE) {
			SEND_BT_ADDRESS = intent.getStringExtra("btMAC");
			SEND_WIFI_MAC = intent.getStringExtra("wifiMAC");	
			SEND_WIFI_DIRECT = intent.getBooleanExtra("wifi_direct", false);
			SEND_WIFI_ADDRESS = intent.getStringExtra("wifiIP"); 	
			// A missing port extra gives -1, which makes startBeamMode skip Wifi.
			SEND_WIFI_PORT = intent.getIntExtra("wifiPort", -1);

			setForeground();
			startBeamMode();
		} else {
			initialise();
		}
		return START_NOT_STICKY;
	}

	/**
	 * ReceiveActivity has registered as paused, schedule a delayed check whether to terminate
	 */
	public void receiveActivityPaused() {
		// Waits 500 ms and then, in DELAY_TERMINATE, cancels only if the receive activity still
		// lacks window focus and no Bluetooth pairing dialog caused the pause. Nothing is
		// scheduled while a transfer runs or in beam mode.
		if (!Send.Transferring && !BEAM_MODE)
			mHandler.sendEmptyMessageDelayed(Enums.ConnectionHandler.DELAY_TERMINATE.ordinal(),500);
	}

	/**
	 * User has cancelled the transfer
	 */
	public void cancel() {
		// The global Cancel flag is set before teardown. cancelResponse and remoteCancelled do not
		// set it, since the cancel did not start here.
		Send.Cancel = true;
		Toast toast = Toast.makeText(getApplicationContext(), "Transfer cancelled", Toast.LENGTH_SHORT);
		toast.show();
		terminate();
	}

	/**
	 * Cancel from send
	 */
	public void cancelResponse() {
		Toast toast = Toast.makeText(this.getApplicationContext(), "Transfer cancelled", Toast.LENGTH_SHORT);
		toast.show();
		terminate();
	}

	/**
	 * The remote device has cancelled the transfer
	 */
	public void remoteCancelled() {
		Toast toast = Toast.makeText(getApplicationContext(), SEND_NAME+" cancelled the transfer", Toast.LENGTH_SHORT);
		toast.show();
		terminate();
	}

	/** 
	 * The files have been received
	 */
	public void receiveComplete(ArrayList<File> completed_files) {
		Toast toast = Toast.makeText(getApplicationContext(), "Files Received!", Toast.LENGTH_SHORT);
		toast.show();
		Send.fileReceived = true;
		// Writes history first and then swaps the ongoing notification for the success one before
		// terminate clears the shared state.
		updateHistory(completed_files);
		updateNotification(SUCCESS);
		terminate();
	}

	/** 
	 * The receive has been stopped, either completed (partially or fully) or stopped remotely/externally
	 */
	public synchronized void TransferStopped(ArrayList<File> completed_files) {
		// synchronized together with the terminated check means any stop report that arrives after
		// teardown does nothing.
		if (Send.terminated) return;
		// An empty list counts as a failure and a non-empty one as a partial receive. Either way a
		// notification is posted only if the receive activity is in the background, a receive was
		// flagged through Send.toReceive, or beam mode is on.
		if (completed_files.isEmpty()){
			Toast toast = Toast.makeText(Send.getAppContext(), "Transfer Aborted", Toast.LENGTH_SHORT);
			toast.show();
			if ((Send.mReceiveActivity != null && !Send.mReceiveActivity.foreground) || Send.toReceive || BEAM_MODE)
				updateNotification(FAILED);
		} else {
			updateHistory(completed_files);
			Toast toast = Toast.makeText(Send.getAppContext(), "Some files not transferred", Toast.LENGTH_SHORT);
			toast.show();
			Send.fileReceived = true;
			if ((Send.mReceiveActivity != null && !Send.mReceiveActivity.foreground) || Send.toReceive || BEAM_MODE)
				updateNotification(PARTIAL);
		}
		terminate();
	}

	/**
	 * Start the beam mode receive service, which will depend on the mode chosen
	 */
	private void startBeamMode() {
		// Beam mode always dials Bluetooth to the sender's address without first checking
		// bluetoothStatus.
		mBluetoothReceive = new BluetoothReceive(mHandler, SEND_BT_ADDRESS, BEAM_MODE);
		mBluetoothReceive.start();

		// Wifi is tried only with a non-empty address and a positive port. For example, a port of
		// -1 from a missing extra skips it.
		if (SEND_WIFI_ADDRESS != null && !SEND_WIFI_ADDRESS.equals("") && SEND_WIFI_PORT > 0) 
			startWifi(); 

		// Wifi Direct needs ICS or later, the helper reporting it enabled, the sender advertising
		// it, and a known sender MAC to connect to.
		if (Send.API >= Send.ICS && WifiDirectHelper.isEnabled && SEND_WIFI_DIRECT && SEND_WIFI_MAC != null)
			startWifiDirect();
	}

	/**
	 * Starts the bluetooth listener, and attempts to set up sockets for other connection services
	 */
	private void initialise () {
		// Bluetooth comes first, so the service ends before it opens any Wifi listeners if
		// Bluetooth is unavailable.
		startBt();
		// Without bluetooth startBt has already terminated the service.
		if (Send.terminated) return;

		startWifi();

		if (Send.API >= Send.ICS && WifiDirectHelper.isEnabled) 
			startWifiDirect();
	}

	/**
	 * Initiate the bluetooth service needed for receiving
	 */
	public void startBt() {
		mBluetoothReceive = new BluetoothReceive(mHandler, null, BEAM_MODE);
		// If Bluetooth is not ready, the service shuts down at once.
		if (mBluetoothReceive.bluetoothStatus()) 
			mBluetoothReceive.start();
		else
			terminate();
	}

	/**
	 * If bluetooth was disabled, enable it
	 */
	public boolean enableBt() {
		return mBluetoothReceive.bluetoothInit();
	}

	/**
	 * Initiate the wifi service needed for receiving
	 */
	public void startWifi() {
		// Does nothing without a Wifi connection. wifi_connecting stops the BLUETOOTH_STATUS
		// handler from starting a second WifiReceive.
		if (WifiHelper.getInstance().isConnected()) {
			wifi_connecting = true;
			mWifiReceive = new WifiReceive(mHandler, BEAM_MODE, SEND_WIFI_ADDRESS, SEND_WIFI_PORT);
			mWifiReceive.start();
		} 
	}

	public void startWifiDirect() {
		// A global switch that can turn off Wifi Direct regardless of the checks made by callers.
		if (Send.ENABLE_WIFI_DIRECT) {

			// wifi direct intent filter
			mIntentFilter = new IntentFilter();

			mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			// Beam mode connects out to the sender's Wifi MAC, while normal mode listens as a
			// server. In both cases the helper receives the P2P broadcasts and passes them to its
			// listener, and terminate unregisters it.
			if (BEAM_MODE) {
				mWifiDirectConnect = new WifiDirectConnect(mHandler, BEAM_MODE);
				mWifiDirectHelper = new WifiDirectHelper();
				mWifiDirectHelper.initialise();
				mWifiDirectHelper.setListener(mWifiDirectConnect);
				registerReceiver(mWifiDirectHelper, mIntentFilter);
				mWifiDirectConnect.setHelper(mWifiDirectHelper);
				mWifiDirectConnect.connect(SEND_WIFI_MAC);
			} else {
				mWifiDirectServer = new WifiDirectServer(mHandler, BEAM_MODE);
				mWifiDirectHelper = new WifiDirectHelper();
				mWifiDirectHelper.initialise();
				mWifiDirectHelper.setListener(mWifiDirectServer);
				registerReceiver(mWifiDirectHelper, mIntentFilter);
				mWifiDirectServer.setHelper(mWifiDirectHelper);
				mWifiDirectServer.startListening();
			}
		}
	}

	/**
	 * Initiate the connection type to be used by sending a confirmation packet
	 */
	public void receive() {
		// Confirms on the link the sender chose. A NOT_CONNECTED value sends nothing but still
		// goes to the foreground.
		switch (USE) {
		case BLUETOOTH:
			mBluetoothReceive.sendConfirmation();
			break;
		case WIFI:
			mWifiReceive.sendConfirmation();
			break;
		case WIFI_DIRECT:
			mWifiDirectReceive.sendConfirmation();
			break;
		default:
			break;
		}

		setForeground(); // start foreground service
	}

	/**
	 * Cleanup and exit service
	 */
	public synchronized void terminate() {
		// Teardown order: release the wake lock, stop the workers, unregister the P2P helper,
		// close the activities, restore Wifi, and then clear the shared Send state.
		Log.v(TAG, "terminated");
		WakeLockHelper.getWakeLock(this).release();

		if (mBluetoothReceive != null)
			mBluetoothReceive.stop();

		if (mWifiReceive != null) 
			mWifiReceive.stop(); 

		if (mWifiDirectReceive != null) 
			mWifiDirectReceive.stop(); 

		if (mWifiDirectHelper != null) {
			// mWifiDirectHelper is set only next to registerReceiver in startWifiDirect, so a
			// non-null helper means it is registered.
			unregisterReceiver(mWifiDirectHelper);
			mWifiDirectHelper.stop();
		}

		if (Send.mReceiveActivity != null) {
			Send.mReceiveActivity.finish();
			Send.mReceiveActivity = null;
		}
		if (Send.mBeamReceiveActivity != null) {
			Send.mBeamReceiveActivity.finish();
			Send.mBeamReceiveActivity = null;
		}
		// re-associate with current or previous network
		WifiHelper.getInstance().reassociate();
		unregisterReceiver(WifiHelper.getInstance());
		Send.mSocket = null;
		Send.mReceiveConnectionManager = null;
		Send.mLaunchPad = null;
		BluetoothHelper.reset();
		Send.toReceive = false;
		Send.toNfcReceive = false;
		// TransferStopped and initialise check this flag to skip work once teardown has happened.
		Send.terminated = true;
		stopSelf();
	}

	/**
	 * Pass the socket on to the ReceiveService
	 * @return the correct connection socket
	 */
	public GenericSocket ReceiveSocket() {
		// Returns the socket that the handler stored for USE and stops the other listeners. It
		// returns null if that socket has not arrived or USE is NOT_CONNECTED.
		GenericSocket Socket = null;
		switch (USE) {
		case BLUETOOTH:
			Socket = BluetoothSocket;
			if (mWifiReceive != null) 
				mWifiReceive.stop(); 
			if (mWifiDirectHelper != null) 
				mWifiDirectHelper.stop(); 
			break;
		case WIFI:
			if (mBluetoothReceive != null)
				mBluetoothReceive.stop();
			if (mWifiDirectHelper != null)
				mWifiDirectHelper.stop();
			Socket = WifiSocket;
			break;
		case WIFI_DIRECT:
			Socket = WifiDirectSocket;
			if (mBluetoothReceive != null)
				mBluetoothReceive.stop();
			if (mWifiReceive != null) 
				mWifiReceive.stop(); 
			break;
		default:
			break;
		}
		return Socket;
	}

	/**
	 * Disable other connections to keep things simple
	 */
	private void endUnusedConnections() {
		// Called on RECEIVE_INITIATE, so the losing links are stopped as soon as the sender's
		// choice is known.
		switch (USE) {
		case BLUETOOTH:
			if (mWifiDirectHelper != null)
				mWifiDirectHelper.stop();
			if (mWifiReceive != null) {
				mWifiReceive.stop();
			}
			break;
		case WIFI:
			if (mBluetoothReceive != null)
				mBluetoothReceive.stop();
			if (mWifiDirectHelper != null)
				mWifiDirectHelper.stop();

			break;
		case WIFI_DIRECT:
			if (mBluetoothReceive != null)
				mBluetoothReceive.stop();
			if (mWifiReceive != null) {
				mWifiReceive.stop(); 
			}
			// on wifi direct connection we disconnect from wifi
			if (WifiHelper.getInstance().isConnected())
				WifiHelper.getInstance().dissociate();
			break; 
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak") 
	private final class ReceiveHandler extends Handler {
		public ReceiveHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int NEW_MSG = msg.what;
			int NEW_STATUS = msg.arg1;
			// what holds an ordinal of Enums.ConnectionHandler and arg1 an ordinal of
			// Enums.ConnectionStatus. An out-of-range what throws ArrayIndexOutOfBoundsException.
			switch (Enums.ConnectionHandler.values()[NEW_MSG]) {
			case BLUETOOTH_SOCKET:
				// Socket messages only store the socket. ReceiveSocket chooses among them later.
				BluetoothSocket = (GenericSocket)msg.obj; 
				break;
			case WIFI_SOCKET:
				WifiSocket = (GenericSocket)msg.obj; 
				break;
			case WIFI_DIRECT_SOCKET:
				WifiDirectSocket = (GenericSocket)msg.obj; 
				break;
			case BLUETOOTH_STATUS:
				if (NEW_STATUS == Enums.ConnectionStatus.CONNECTED.ordinal()) {
					bt_connected = true;
					// A CONNECTED status may carry the sender's info packet in obj, or null.
					InfoPacket mIP = (InfoPacket) msg.obj;
					if (mIP != null)
						InfoPacketHandler(mIP);

					// After the Bluetooth handshake, Wifi is started as a second link only if the
					// sender gave a Wifi address, no Wifi Direct link exists, no transfer is
					// pending or running, no Wifi socket is held, no Wifi attempt is under way,
					// and this device is on Wifi.
					if (!wifi_direct_connected && SEND_WIFI_ADDRESS != null && !Send.pendingTransfer && !Send.Transferring && WifiSocket == null) 
						if (!wifi_connecting && WifiHelper.getInstance().isConnected()) {
							wifi_connecting = true ;
							startWifi(); // start the wifi services
						}

				} else if (NEW_STATUS == Enums.ConnectionStatus.DISCONNECTED.ordinal()) {
					bt_connected = false;
					BluetoothSocket = null;
					// Resets the Wifi listener when Bluetooth drops while Wifi is still up and
					// there is no Wifi Direct socket.
					if (mWifiReceive != null && WifiHelper.getInstance().isConnected() && WifiDirectSocket == null) {
						mWifiReceive.reset();
					}
					// Losing the chosen link while a transfer is pending counts as a cancel by the
					// sender.
					if (Send.pendingTransfer && USE == CONN_TYPE.BLUETOOTH)
						remoteCancelled();	
				} 
				break;
			case WIFI_STATUS:
				if (NEW_STATUS == Enums.ConnectionStatus.CONNECTED.ordinal()) {
					wifi_connected = true;
					InfoPacket mIP = (InfoPacket) msg.obj;
					if (mIP != null)
						InfoPacketHandler(mIP);
				} else if (NEW_STATUS == Enums.ConnectionStatus.DISCONNECTED.ordinal()) { 
					wifi_connected = false;
					WifiSocket = null;

					if (Send.pendingTransfer && USE == CONN_TYPE.WIFI)
						remoteCancelled();	

				} 
				break;
			case WIFI_DIRECT_STATUS:
				// Once the Wifi Direct server is listening, the sender is asked over the open
				// Bluetooth link to connect to it.
				if  (NEW_STATUS == Enums.ConnectionStatus.LISTENING.ordinal() && bt_connected) {
					mBluetoothReceive.sendWifiDirectPrompt();
				}
				if  (NEW_STATUS == Enums.ConnectionStatus.CONNECTED.ordinal()) {
					wifi_direct_connected = true;
					InfoPacket mIP = (InfoPacket) msg.obj;
					if (mIP != null)
						InfoPacketHandler(mIP);
				}
				break;
			case WIFI_DIRECT_CONNECTED:
				// Wraps the Wifi Direct socket in a WifiReceive and gives the server a reference
				// to it.
				mWifiDirectReceive = new WifiReceive((GenericSocket)msg.obj, mHandler);
				if (mWifiDirectServer != null) mWifiDirectServer.setReceive(mWifiDirectReceive);
				mWifiDirectReceive.start();
				break;
			case RECEIVE_INITIATE:
				FileListPacket mFP = (FileListPacket) msg.obj;
				USE = CONN_TYPE.values()[mFP.USE];
				if (BEAM_MODE) {
					// Forwards the file list to the activity for the current mode, so that
					// activity must exist.
					Send.mBeamReceiveActivity.receiveInitiate(mFP);
				} else {		
					Send.mReceiveActivity.receiveInitiate(mFP);
				}

				// hold wakelock while receiving
				WakeLockHelper.getWakeLock(ReceiveConnectionManager.this).acquire();
				endUnusedConnections();
				break;	
				
			case DELAY_TERMINATE: 
				// Runs 500 ms after receiveActivityPaused.
				if (Send.mReceiveActivity != null && !Send.mReceiveActivity.hasWindowFocus() && !BluetoothHelper.pairingInterrupt)
					cancel();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Manages handshake information received
	 * @param mIP info packet received
	 */
	private void InfoPacketHandler(InfoPacket mIP) {
		if (!InfoPacketReceived) {
			InfoPacketReceived = true;
			SEND_VERSION = mIP.version;
			// Keeps the beam mode address from the intent and fills it only when it is absent.
			if (SEND_BT_ADDRESS == null) {
				SEND_BT_ADDRESS = mIP.bt_address;
			}
			SEND_NAME = mIP.nick_name;
			Send.SEND_NAME = SEND_NAME;
			SEND_DEVICE = mIP.device;
			SEND_WIFI_ADDRESS = mIP.wifi_address;
			if (SEND_WIFI_MAC == null) {
				SEND_WIFI_MAC = mIP.wifi_mac;
			}
			SEND_TYPE = mIP.type;
			SEND_WIFI_PORT = mIP.wifi_port;
			SEND_WIFI_DIRECT = mIP.wifi_direct;

			updateDatabase();
		}
	}

	/**
	 * Run the service in the foreground with an ongoing notification
	 */
	public void setForeground() {
		// Tapping the notification reopens the activity for the current mode, so that activity
		// must not be null here.
		nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent;
		if (BEAM_MODE)
			intent = new Intent(getApplicationContext(), Send.mBeamReceiveActivity.getClass());
		else
			intent = new Intent(getApplicationContext(), Send.mReceiveActivity.getClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		String ticker, contentTitle;
		if (BEAM_MODE) {
			contentTitle = "Receiving file...";
			ticker = contentTitle;
		} else {
			ticker = "Receiving file from "+SEND_NAME;
			contentTitle = ticker;
		}

		nBuilder =  new NotificationCompat.Builder(this);
		Notification notification = 
				nBuilder.setContentTitle(contentTitle)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setContentIntent(pendingIntent)
				.setTicker(ticker)
				.getNotification();
		// Uses notification id 1, the same as updateNotification, so the final notice replaces the
		// ongoing one.
		startForeground(1, notification);		
	}

	/**
	 * Update the phone status bar when the transfer has been completed
	 * @param reason reason the transfer was terminated
	 */
	public void updateNotification(int reason) {
		// Drops the foreground state and its ongoing notification before the final one is posted.
		stopForeground(true);

		String content = "";
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		nBuilder.setAutoCancel(true)
		.setOngoing(false)
		.setSmallIcon(android.R.drawable.stat_sys_download_done);

		Intent intent = new Intent(this, LaunchPad.class);
		intent.putExtra("filesTransferred", true); // flag to signal filesTransferred activity to launch
		// Request code -1 keeps this pending intent apart from the code 0 used in setForeground.
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), -1, intent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		switch (reason) {
		case SUCCESS: 
			content = "Transfer completed!";
			nBuilder.setContentText("Click to see received files");
			nBuilder.setContentIntent(pending);
			// Pattern {0, 500} gives no delay and one 500 ms buzz. The failure pattern buzzes,
			// pauses and buzzes again, 500 ms each.
			nBuilder.setVibrate(new long[] { 0, 500 });
			break;
		case FAILED: content = "Transfer failed";
		// A failure gets an empty intent instead of the LaunchPad one, because there are no
		// received files to show.
		nBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
		nBuilder.setVibrate(new long[] { 0, 500, 500, 500 });
		break;
		case PARTIAL: content = "Some files not transferred";
		nBuilder.setContentText("Click to see received files");
		nBuilder.setContentIntent(pending);
		nBuilder.setVibrate(new long[] { 0, 500 });
		break;
		}

		nBuilder.setTicker(content);
		nBuilder.setContentTitle(content);
		Notification notification = nBuilder.getNotification();
		// nManager is assigned only in setForeground, so that method must have run first.
		nManager.notify(1, notification);
	}

	/**
	 * Add device info to database
	 */
	private void updateDatabase() {
		// A row is written only when both a non-empty Bluetooth address and a sender name are
		// known.
		if (SEND_BT_ADDRESS != null && !SEND_BT_ADDRESS.equals("") && SEND_NAME != null){   
			ContentResolver cr = getContentResolver(); 
			Uri pairing = PairProvider.CONTENT_URI; 

			ContentValues cv = new ContentValues();
			cv.put("Bluetooth_MAC", SEND_BT_ADDRESS); 
			cv.put("Device_Name", SEND_DEVICE); 
			cv.put("Name", SEND_NAME); 
			cv.put("Device_Type", SEND_TYPE); 
			cv.put("Wifi_MAC", SEND_WIFI_MAC); 
			// The boolean is stored as 1 or 0.
			cv.put("Wifi_Direct", SEND_WIFI_DIRECT?1:0); 
			cr.insert(pairing, cv);
		}
	}
	
	/**
	 * Update db with history of transferred files
	 * @param files to insert into db
	 */
	private void updateHistory(ArrayList<File> files) {
		Uri transferred = HistoryProvider.CONTENT_URI; 
		ContentResolver cr = getContentResolver(); 
		// One row per file, all inserted in a single bulkInsert call.
		ContentValues[] cvs = new ContentValues[files.size()];
		Iterator<File> itr = files.iterator();

		int number = 0;
		// Every row of this transfer shares one timestamp in seconds, which groups the rows into
		// one job. For example, 1500 ms becomes 1.
		long unixTime = System.currentTimeMillis() / 1000L; // identifies this transfer job
		while (itr.hasNext()) {
			ContentValues cv = new ContentValues();
			String filePath = itr.next().toString();
			cv.put("path", filePath);
			cv.put("Sender", SEND_NAME);		
			cv.put("job", unixTime);

			cvs[number] = cv;
			number++;
		}
		cr.bulkInsert(transferred, cvs); 
	}
}
