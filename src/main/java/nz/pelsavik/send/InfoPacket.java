/*
 * Serializable description of this device, filled in once by the constructor from global state and
 * the Wi-Fi service. It sets the protocol version and the platform type, and copies the nickname
 * and Bluetooth address from Send. It then looks up a Wi-Fi IP and MAC address for the receiver to
 * connect back to. A side effect is that finding a Wi-Fi IP sets Send.WIFI_READY to true; the
 * shown code never sets it back to false.
 */
package nz.pelsavik.send;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Describes this device to the Receiver device during the initiation of a
 * connection.
 */
public class InfoPacket implements Serializable {
	private static final long serialVersionUID = 2648318648441256501L;

	public final int version;
	public final String type, nick_name, bt_address, device;
	public String wifi_address = null;
	/**
	 * Starts at the global Wi-Fi port, 6978 unless Send.WIFI_PORT has been changed.
	 */
	public int wifi_port = Send.WIFI_PORT;
	public String wifi_mac;
	public boolean wifi_direct = false;

	@SuppressWarnings("deprecation")
	public InfoPacket(Context context) {
		this.version = 1;
		this.type = "android";

		this.nick_name = Send.NICKNAME;
		this.bt_address = Send.BT_MY_ADDRESS;
		this.device = Build.MODEL;

		this.wifi_address = getWifiIp(context);
		// Only a found address flips the flag, so a null result leaves WIFI_READY with whatever
		// value it already had.
		if (this.wifi_address != null)
			Send.WIFI_READY = true;

		this.wifi_mac = getWifiMac(context);
	}

	private String getWifiMac(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	@SuppressWarnings("deprecation")
	private String getWifiIp(Context context) {
		String ip = null;
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// WifiManager reports 0 when Wi-Fi has no address, and in that case the interface scan is
		// skipped and null is returned.
		int ipAddress = wm.getConnectionInfo().getIpAddress();
		try {
			if (ipAddress != 0) {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// Only the address that Wi-Fi reports is taken, not another interface's.
						if (inetAddress.getHostAddress().equals(Formatter.formatIpAddress(ipAddress))) {
							ip = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
		}
		// If several addresses match, the last one found is kept. A SocketException while listing
		// interfaces is swallowed and gives null.
		return ip;
	}
}
