/*
 * Two static pass-throughs return a client RFCOMM socket for a device and a listening server
 * socket on the adapter, both keyed by the given UUID.
 */
package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM sockets for devices below API 9, which have no insecure calls: the platform's own ones are used.
 */
public class InsecureBluetooth {

    public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, boolean encrypt) throws IOException {
        // The returned socket is not connected yet; the caller still calls connect on it.
        return device.createRfcommSocketToServiceRecord(uuid);
    }

    public static BluetoothServerSocket listenUsingRfcommWithServiceRecord(BluetoothAdapter adapter, String name, UUID uuid, boolean encrypt) throws IOException {
        // name labels the service record; the caller must accept on the returned server socket.
        return adapter.listenUsingRfcommWithServiceRecord(name, uuid);
    }
}
