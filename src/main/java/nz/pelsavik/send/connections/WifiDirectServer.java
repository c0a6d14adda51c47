/*
 * Receiver-side listener for WifiDirectHelper. startListening starts the helper. Listening and
 * connection-status callbacks become WIFI_DIRECT_STATUS Handler messages with the status ordinal
 * in arg1, and a connected socket is sent as obj of a WIFI_DIRECT_CONNECTED message. setHelper
 * must run before startListening or stop, and setReceive must run before sendConfirmation, which
 * delegates to the stored WifiReceive.
 */
package nz.pelsavik.send.connections;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.WifiDirectHelper;

public class WifiDirectServer implements WifiDirectHelper.Listener {
	/**
	 * Listens for and manages wi-fi direct connections.
	 */
	
	private final String TAG = "WifiDirectServer";
	private WifiDirectHelper helper;
	private WifiReceive mWifiReceive;
	private WifiSend mWifiSend;
	private Handler mHandler;
	private final boolean BEAM_MODE;

	public WifiDirectServer(Handler handler, boolean beamMode ){
		mHandler = handler;
		BEAM_MODE = beamMode;
	}
	
	
	public void setHelper(WifiDirectHelper helper){
		this.helper = helper;
	}
	
	public void startListening(){
		helper.start();
	}
	
	/**
	 * The receiver built on the socket this server obtained, for sendConfirmation.
	 */
	public void setReceive(WifiReceive receive) {
		mWifiReceive = receive;
	}

	/**
	 * Needs setReceive to have been called first, because mWifiReceive is otherwise null.
	 */
	public void sendConfirmation() {
		mWifiReceive.sendConfirmation();
	}


	public void stop() {
		helper.stop();
		
	}


	@Override
	public void onReadyToConnect() {
	}

	@Override
	public void onConnecting() {
		Message rMessage =  mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTING.ordinal(), -1, null);
		mHandler.sendMessage(rMessage);
	}

	@Override
	public void onPeerDetected() {
		Message rMessage =  mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.PEER_DETECTED.ordinal(), -1, null);
		mHandler.sendMessage(rMessage);
	}
	
	@Override
	public void onConnected(GenericSocket mSocket) {
		// Only a non-null, connected socket is forwarded to the handler.
		if (mSocket != null && mSocket.isConnected()){
			Log.v(TAG, "Obtained Wifi Direct Socket");
			Message rMessage =  mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_CONNECTED.ordinal(), -1, -1, mSocket);
			mHandler.sendMessage(rMessage);
		}
		
	}
	
	@Override
	public void onError(int reason) {
	}


	@Override
	public void onListening() {
		// The flag is set before the message is posted, so the handler already sees it as true
		// when the message is handled.
		Send.wifiDirectListening = true;
		Message rMessage =  mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
		mHandler.sendMessage(rMessage);
		
	}

}
