/*
 * Controls the device's ordinary Wi-Fi link through one shared instance. getInstance makes sure
 * the static WifiManager and ConnectivityManager exist, and the query methods report enabled and
 * connected state, IP and MAC. dissociate drops the access-point link and sets toDissociate, so
 * while the instance is registered as a receiver, any later CONNECTED network broadcast
 * disconnects again. reassociate clears the flag, scans and reconnects, then after five seconds on
 * a background thread enables the first saved network found in the scan.
 */
package nz.pelsavik.send.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nz.pelsavik.send.Send;

/**
 * Wifi Helper class handles disconnection/reconnection from wifi hotspots 
 */
public class WifiHelper extends BroadcastReceiver{

    /**
     * Created eagerly when the class loads, so Send.getAppContext must already return a context at
     * that point.
     */
    private static WifiHelper instance = new WifiHelper();

    private static WifiManager wifiManager;
    private static ConnectivityManager connManager;
    /**
     * While true, onReceive drops every Wi-Fi connection that reaches CONNECTED; only reassociate
     * clears it.
     */
    private boolean toDissociate;
    public static WifiHelper getInstance(){
        // The constructor already fills both managers; these checks only refill a field that is
        // still null.
        if (wifiManager == null) {
            wifiManager = (WifiManager) Send.getAppContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (connManager == null) {
        	connManager = (ConnectivityManager) Send.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return instance;
    }
    private WifiHelper(){
        Context context = Send.getAppContext();
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) ;
    }
    /**
     * True if Wi-Fi is enabled
     */
    public boolean isEnabled(){
        return wifiManager.isWifiEnabled();
    }
    
    /**
     * True if Wi-Fi is connected
     */
    public boolean isConnected()
    {
    	boolean isConnected = false;
    	if(connManager!=null)
    	{
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	
            isConnected =mWifi.isConnected();
    	}
    	return isConnected;
    }
    
    /**
     * Get the IP Address of the device
     */
    public String getIP(){
        String ip = "";
        if (wifiManager != null){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            ip = Formatter.formatIpAddress(ipAddress);
        }
        return ip;
    }

    /**
     * Get the wifi MAC address of the device
     */
    public String getMac(){
        String mac ="";
        if (wifiManager != null) {
            // To cater the rare case where MAC address does not reurn instantaneously resulting in "" being set
            // Try upto 5 times at an interval of 100ms
            for (int i = 0; i < 5; i++) {
                String temp = wifiManager.getConnectionInfo().getMacAddress();
                if (temp != null && !temp.equals("")) {
                    mac = temp;
                    break;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        return mac;
    }

    /**
     * Disconnect from an access point but still avaliable for scan
     */
    public void dissociate(){
        // The flag is set before disconnecting so that a reconnect the system makes on its own is
        // caught and undone by onReceive.
        toDissociate = true;
        if (wifiManager != null)
            wifiManager.disconnect();
    }
    /**
     * Reconnect
     */
    public void reassociate(){
        toDissociate = false;
        if (wifiManager != null){
            // The fresh scan gives connect current results to match against the saved networks.
            wifiManager.startScan();
            wifiManager.reconnect();
            // The five-second wait gives the scan time to finish before connect reads its results.
            new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (wifiManager != null)
					{
						connect();
					}
				}
			}
            ).start();
        }
    }
    
    // Enables the first configured network that the scan found
    private void connect()
    {
    	if (wifiManager != null)
        {
    		List<ScanResult> scanResults = wifiManager.getScanResults();
    		List<String> networkSSIDs = new ArrayList<String>();
    		if(scanResults!=null && !scanResults.isEmpty())
    		{
    			for (ScanResult result : scanResults)
				{
					// Scanned names are wrapped in quotes to match the quoted form that
					// WifiConfiguration.SSID uses, so a scanned Home matches a saved "Home".
					networkSSIDs.add("\"" + result.SSID + "\"");
				}

	            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
	            // The list is null when Wi-Fi was switched off during the wait.
	            if (list != null)
	            for (WifiConfiguration wifiConfig : list)
	            {
	                // The first saved network in list order whose SSID was scanned wins. Passing
	                // true to enableNetwork disables the other saved networks so that this one is
	                // tried.
	                if(wifiConfig.SSID != null && networkSSIDs.contains(wifiConfig.SSID))
	                {
	                    wifiManager.enableNetwork(wifiConfig.networkId, true);
	                    wifiManager.reconnect();
	                    Log.e("WifiHelper", "Connecting to "+wifiConfig.networkId);
	                    break;
	                }
	            }
            }
		}
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) 
        {
            if (wifiManager != null)
            {
            	NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	    		// Only the CONNECTED state is acted on, and only while toDissociate is set.
	    		if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
	    		{
	    			if(toDissociate)
	    			{
	    				wifiManager.disconnect();	
	    			}
	    		}
        	}
        }
    }
}
