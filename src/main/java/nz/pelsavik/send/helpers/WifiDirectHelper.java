/*
 * Drives Android Wi-Fi Direct through a WifiP2pManager and channel kept in static fields, which
 * initialise builds and every instance then shares. An instance registered as a broadcast receiver
 * reacts to P2P broadcasts. Peer changes fetch the device list into peers, which connect then
 * searches by address. A connection change requests group info: the group owner starts a TCP
 * server thread, and the other side starts a connect thread to the owner's address on the same
 * port. The socket comes back through the ConnectionStatusListener connected callback and is
 * forwarded to Listener.onConnected. stop tears down discovery, the group, saved persistent groups
 * and the threads.
 */
package nz.pelsavik.send.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.GenericSocket;
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.TcpConnectThread;
import nz.pelsavik.send.connections.threads.TcpServerThread;

/**
 * This is the main class which interacts with the Wifi Direct API
 */
@TargetApi(14)
public class WifiDirectHelper extends BroadcastReceiver implements ConnectionStatusListener{

    private final String TAG = "WifiDirectHelper";

    /**
     * Shared by every instance and null until initialise runs, so each method that calls manager
     * needs initialise, or isEnabled on a newer API, to have run first.
     */
    private static WifiP2pManager  manager;
    private static WifiP2pManager.Channel channel;
    /**
     * onReceive calls this on every P2P state broadcast with no null check, so isEnabled must
     * register it before the receiver gets such a broadcast.
     */
    private static IsEnabledListener mIsEnabledListener;
    /**
     * Set by state broadcasts, forced false at or below Send.ICS and cleared when discovery fails;
     * start does nothing while it is false.
     */
    public static boolean isEnabled;
    /**
     * Last list handed to PeersListener; it stays null until the first answer arrives, and connect
     * reads it without a check.
     */
    private WifiP2pDeviceList peers;
    /**
     * True from the moment requestPeers is sent until PeersListener answers, so a burst of peer
     * broadcasts yields only one outstanding request.
     */
    private boolean peerFound;
    /**
     * Called from the discovery, peer and connect callbacks without a null check, so setListener
     * must be called before start.
     */
    private Listener listener;
    private GenericSocket mSocket;
    private ServerSocket mServerSocket;
    private TcpConnectThread mConnectThread;
    private TcpServerThread mServerThread;
    /**
     * Each peer answer appends every device address, so the same address can be added more than
     * once.
     */
    private ArrayList<String> deviceAddresses = new ArrayList<String>();
    public interface IsEnabledListener
    {
        /**
         * Sets the Wi-Fi Direct status
         * @param result True for isEnabled and False for isDisabled
         */
        void result(boolean result);
    }

    /**
     * Initialises the manager and channel for the app
     * Has to be called before use of WifiDirectHelper
     */
    public static void initialise(){
        // If either field is null, both are rebuilt, so the manager and channel always come from
        // the same call.
        if (manager == null || channel == null){
            Context context = Send.getAppContext();
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            // Passing the main looper makes every manager callback in this class run on the UI
            // thread.
            channel = manager.initialize(context,Looper.getMainLooper(),null);
        }
    }

    public WifiDirectHelper(){

    }
    /**
     * Listener callback interface
     */
    public interface Listener{
        /**
         * On peer detected
         */
        void onPeerDetected();
        /**
         * On listening
         */
        void onListening();

        /**
         * When connecting to a peer
         */
        void onConnecting();

        /**
         * Socket is connected
         * @param Socket Socket object
         */
        void onConnected(GenericSocket Socket);

        /**
         * When the peer list is available
         */
        void onReadyToConnect();
        /**
         * If error is occured
         * @param errorCode reason code of the failure
         */
        void onError(int errorCode);
    }
    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Start the service to discover wifi devices
     */
    @SuppressLint("NewApi")
	public void start(){
        if(isEnabled) {
            // Any pending connect request is dropped first; the null listener means its result is
            // ignored.
            manager.cancelConnect(channel, null);
            // On Send.JELLYBEAN and later, a running discovery is stopped before a new one is
            // started.
            if (Send.API >= Send.JELLYBEAN)
            {
                manager.stopPeerDiscovery(channel, null);
            }
            Log.v(TAG,"starting discovering peers");
            // Success only means the request was accepted; the peers themselves arrive later
            // through WIFI_P2P_PEERS_CHANGED_ACTION.
            manager.discoverPeers(channel, new DiscoveryListener());
        }else{
            Log.v(TAG,"Wifi Direct not enabled");
        }
    }
    /**
     * Registers the listener for the Wi-Fi Direct status and initialises the manager
     */
    public static void isEnabled(IsEnabledListener isEnabledListener)
    {
    	// On these APIs the listener is neither stored nor called, so the caller gets no result
    	// callback and only the flag reports false.
    	if(Send.API <= Send.ICS)
    	{
    		isEnabled = false;
    	}
    	else
    	{
	        // The answer is not immediate: onReceive passes it to this listener when a
	        // WIFI_P2P_STATE_CHANGED_ACTION broadcast arrives.
	        mIsEnabledListener = isEnabledListener;
	        initialise();
    	}
    }
    /**
     * Callback for device discovery service
     */
    class DiscoveryListener implements WifiP2pManager.ActionListener{
        public void onSuccess() {
            Log.v(TAG,"Discovery Success");
            listener.onListening();
        }
        public void onFailure(int reasonCode) {
            Log.v(TAG,"Discovery Failed");
            listener.onError(reasonCode);
            // After a failure, start becomes a no-op until a state broadcast reports Wi-Fi Direct
            // enabled again.
            isEnabled=false;
        }
    }

    /**
     * Callback for peers listing service
     */
    class PeersListener implements WifiP2pManager.PeerListListener{
        public void onPeersAvailable(WifiP2pDeviceList peers) {
            Log.v(TAG, "Peers available");
            WifiDirectHelper.this.peers = peers;
            // The next peers broadcast asks for the list again.
            peerFound = false;
            // if there are any peers
            if (peers.getDeviceList().size() >= 1){
            	// onPeerDetected fires only when the list is non-empty, but onReadyToConnect below
            	// fires on every answer, even with zero peers.
            	listener.onPeerDetected();
            	for(WifiP2pDevice device:peers.getDeviceList())
            	{
            			deviceAddresses.add(device.deviceAddress);
            	}
            }
            listener.onReadyToConnect();
        }
    }
    /**
     * Callback for connection info
     */
    class ConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener{
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            InetAddress groupOwnerAddress = info.groupOwnerAddress;
            boolean IamOwner = info.isGroupOwner;

            // Check wifi direct connection status for port setup here. Only the first broadcast
            // for a formed group starts a thread, so stop() ends every thread this helper started.
            if(info.groupFormed && mServerThread == null && mConnectThread == null) {
                Log.v(TAG, "Am I owner?" + IamOwner + "owner address is " + groupOwnerAddress.getHostAddress());
                // Roles follow group ownership, so exactly one side listens and the other dials
                // the owner's address on Send.WIFI_DIRECT_PORT.
                if (IamOwner){
                    Log.v(TAG,"Starting listening");
                    mServerThread = new TcpServerThread(WifiDirectHelper.this,Send.WIFI_DIRECT_PORT);
                    mServerThread.start();
                }else{
                    Log.v(TAG,"Starting connecting");
                    mConnectThread = new TcpConnectThread(groupOwnerAddress,Send.WIFI_DIRECT_PORT,WifiDirectHelper.this);
                    mConnectThread.start();
                }
            }
        }
    }

    /**
     * Connect to a peer device via Action Listener
     * @param deviceAddress selected MAC Address from listing
     */
    public void connect(String deviceAddress){
    	// Only devices whose status is AVAILABLE can match. The loop stops at the first match, and
    	// if none matches, nothing is sent and no callback fires.
    	Collection<WifiP2pDevice> wifidevices = peers.getDeviceList();
    	for(WifiP2pDevice device : wifidevices)
        {
            // the first octet is skipped when comparing addresses
            if (device.status == WifiP2pDevice.AVAILABLE && device.deviceAddress.substring(3).equalsIgnoreCase(deviceAddress.substring(3)))
            {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = device.deviceAddress;
                // onConnecting only means the request was accepted; the socket arrives later, once
                // WIFI_P2P_CONNECTION_CHANGED_ACTION leads to ConnectionInfoListener.
                manager.connect(channel, config, new ConnectListener());
                break;
            }
        }
    }

    /**
     * Action Listener for connect
     */
    class ConnectListener implements WifiP2pManager.ActionListener {
        public void onSuccess() {
            Log.v(TAG, "Connecting to receiver via wifi direct");
            listener.onConnecting();
        }
        public void onFailure(int reason) {
            Log.v(TAG, "Connect to peer failed");
            listener.onError(reason);
        }
    }

    @Override
    public void connecting() {

    }

    @Override
    public void connected(GenericSocket socket) {
        // Called by the server or connect thread once its socket is up; the socket is passed to
        // the listener unchanged.
        listener.onConnected(socket);
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {

    }
    /**
     * Stops discovery, removes groups and closes connections
     */
	@SuppressLint("NewApi")
	public void stop(){
        // remove any group
        if (Send.API >= Send.JELLYBEAN) {

            // Results of these teardown requests are ignored, so a failure to stop is not
            // reported.
            manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener(){
                public void onSuccess() {
                }
                public void onFailure(int reason) {

                }        		
            });
            
        }else{
            // Before Send.JELLYBEAN, where stopPeerDiscovery is not called, a connect request with
            // a fixed address is sent instead, and its result is ignored.
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = "00:00:00:00:00:00";
            manager.connect(channel,config,null);
        }
        manager.removeGroup(channel, new WifiP2pManager.ActionListener(){
            public void onSuccess() {
            }
            public void onFailure(int reason) {

            }
        });
        // This only starts an asynchronous reflective lookup; the persistent groups are deleted
        // later, in ProxyListener.
        checkPersistentGroup();
        // The thread references are not cleared, so the guard in ConnectionInfoListener keeps this
        // instance from starting new threads after stop.
        if (mServerThread != null){
            mServerThread.stopThread();
        }
        if (mConnectThread != null){
            mConnectThread.stopThread();
        }
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi is enabled and notify appropriate activity
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                isEnabled = true;
                mIsEnabledListener.result(true);
                Log.v(TAG, "WIFI_P2P_STATE_CHANGED_ACTION, WIFI_P2P_STATE_ENABLED");
            } else {
                isEnabled = false;
                mIsEnabledListener.result(false);
                Log.v(TAG,"WIFI_P2P_STATE_CHANGED_ACTION, WIFI_P2P_STATE_DISABLED");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            Log.v(TAG, "WIFI_P2P_PEERS_CHANGED_ACTION");

            // Call WifiP2pManager.requestPeers() to get a list of current peers, unless a request
            // is still waiting for its answer
            if (manager != null && !peerFound) {
                // PeersListener clears this flag, which allows the next peers broadcast to request
                // again.
                peerFound = true;
                Log.v(TAG,"WIFI_P2P_PEERS_CHANGED_ACTION, requesting peers");
                manager.requestPeers(channel, new PeersListener());
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            Log.v(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION");
            // Respond to new connection or disconnections
            if (manager == null) {
                return;
            }
            WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // If connected, request connection info
            if (networkInfo.isConnected()) {
                manager.requestConnectionInfo(channel, new ConnectionInfoListener());
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            Log.v(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
        }

    }
    //Removing all Persistent Groups
    public void checkPersistentGroup(){//Check Persistent Group through Reflection
        // Searches the manager's declared methods by name. It calls requestPersistentGroupInfo
        // with a dynamic proxy that implements the listener interface, found by name, and
        // ProxyListener handles the answer. If no method has that name, nothing happens.
        Method[] mMethods = manager.getClass().getDeclaredMethods();
        for (Method m : mMethods) {
            if(m.getName().equals("requestPersistentGroupInfo")){
                try {
                    // The proxy is built with the system class loader. A missing listener
                    // interface raises ClassNotFoundException, which is only printed.
                    m.invoke(manager, channel, Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new Class[] {
                                    Class.forName("android.net.wifi.p2p.WifiP2pManager$PersistentGroupInfoListener")},
                            new ProxyListener()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calls every declared method named deletePersistentGroup with the channel, the network id and
     * a null listener, so the outcome is never reported.
     */
    public void deletePersistentGroup(int netId) {
        Method[] mMethods = manager.getClass().getDeclaredMethods();
        for (Method m : mMethods) {
            if (m.getName().equals("deletePersistentGroup"))
            {
                try {
                    m.invoke(manager, channel, netId, null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public class ProxyListener implements InvocationHandler {

        public ProxyListener() {
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Only onPersistentGroupInfoAvailable is acted on; every other call on the proxy
                // returns null.
                if(method.getName().equals("onPersistentGroupInfoAvailable"))
                    onPersistentGroupInfoAvailable(args[0]);
                return null;

            } catch (Exception e) {
                // A checked or unchecked failure from the handler is rethrown as a
                // RuntimeException that keeps only the message.
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage());

            } finally {
                // The finally block prints the method name on every proxy call, whether it
                // succeeds or throws.
                System.out.println("end method " + method.getName());
            }
        }

        /**
         * Reflectively calls getGroupList on the answer, reads getNetworkId from each group in it
         * and deletes each one. A group whose id is -1 is skipped and left in place.
         */
        public void onPersistentGroupInfoAvailable(Object persistentGroup) {
            Method[] mMethods = persistentGroup.getClass().getDeclaredMethods();
            for (Method m : mMethods) {
                if(m.getName().equals("getGroupList")){
                    try {
                        Collection<?> persistentGroups = (Collection<?>) m.invoke(persistentGroup, (Object[]) null);
                        Iterator<?> iters = persistentGroups.iterator();
                        while (iters.hasNext()) {
                            Object groupObj = iters.next();
                            Method mNetworkID = groupObj.getClass().getDeclaredMethod("getNetworkId");
                            int netId = (Integer) mNetworkID.invoke(groupObj, (Object[]) null);
                            if (netId != -1)
                                deletePersistentGroup(netId);
                        }

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
