/*
 * Groups two enums: ConnectionHandler names connection steps and events across Bluetooth, Wi-Fi
 * and Wi-Fi Direct, and ConnectionStatus names the states a connection can report, from listening
 * through connected to disconnected or timed out.
 */
package nz.pelsavik.send.helpers;

public class Enums {

    /*
     * Enum used to handle connection
     */
    public static enum ConnectionHandler {
        BLUETOOTH_STATUS,
        SEND_INITIATE,
        RECEIVE_INITIATE,
        BLUETOOTH_SOCKET,
        TERMINATE,
        WIFI_STATUS,
        WIFI_SOCKET,
        DELAY_TERMINATE,
        WIFI_DIRECT_INITIATE,
        WIFI_DIRECT_SOCKET,
        BLUETOOTH_CONNECTING,
        WIFI_DIRECT_CONNECTING,
        WIFI_CONNECTING,
        WIFI_DIRECT_STATUS,
        TIME_OUT,
        WIFI_DIRECT_LISTENING,
        WIFI_DIRECT_CONNECTED
    }

    /*
     * Enums used for connection status reporting
     */
    public static enum ConnectionStatus {
        LISTENING,
        PEER_DETECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        TIMEOUT
    }
}
