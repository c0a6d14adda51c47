/*
 * Sender-side listener for WifiDirectHelper. connect stores the target MAC and starts the helper;
 * when the helper reports onReadyToConnect, this class asks it to connect to that address. Each
 * status callback becomes a Handler message with WIFI_DIRECT_STATUS as what and the status ordinal
 * as arg1. A connected socket is sent as obj of a WIFI_DIRECT_CONNECTED message. setHelper must be
 * called before connect or stop.
 */
package nz.pelsavik.send.connections;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import nz.pelsavik.send.helpers.Enums;
import nz.pelsavik.send.helpers.WifiDirectHelper;

public class WifiDirectConnect implements WifiDirectHelper.Listener {
	/**
	 * Manages wi-fi direct connections.
	 */
	
	private final String TAG = "WifiDirectConnect";
	private WifiDirectHelper helper;
	private WifiReceive mWifiReceive;
	private WifiSend mWifiSend;
	private Handler mHandler;
	/**
	 * Null until connect is called; until then, onReadyToConnect does nothing.
	 */
	private String MAC;
	private final boolean BEAM_MODE;

	public WifiDirectConnect(Handler handler, boolean beamMode ){
		mHandler = handler;
		BEAM_MODE = beamMode;
	}
	
	
	public void setHelper(WifiDirectHelper helper){
		this.helper = helper;
	}
	
	public void connect(String MAC){
		this.MAC = MAC;
		helper.start();
	}
	
	public void stop(){
		if (mWifiSend != null) mWifiSend.stop();
		if (mWifiReceive != null) mWifiReceive.start();
		helper.stop();
	}
	
	@Override
	public void onListening() {
		Message rMessage =  mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
		mHandler.sendMessage(rMessage);
	}
	
	@Override
	public void onError(int reason) {
	}

	@Override
	public void onReadyToConnect() {
		if (MAC != null) helper.connect(MAC);
		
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
		// Only a non-null, connected socket is passed on. Anything else is dropped without a
		// message.
		if (mSocket != null && mSocket.isConnected()){
			Log.v(TAG, "Connected to receiver");
			Message rMessage =  mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_CONNECTED.ordinal(), -1, -1, mSocket);
			mHandler.sendMessage(rMessage);
		}
	}

}
