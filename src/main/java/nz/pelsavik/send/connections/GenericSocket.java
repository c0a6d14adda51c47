/*
 * Forwards stream, close and connection-state calls to whichever socket its constructor got. Each
 * constructor sets exactly one of the two fields, and every method tests the TCP socket first,
 * otherwise using the Bluetooth one.
 */
package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Wraps either a TCP socket or a bluetooth socket, so the connection code can treat both the same.
 */
public class GenericSocket {

    private Socket mTcpSocket;
    private BluetoothSocket mBluetoothSocket;

    public GenericSocket(Socket socket) {
        mTcpSocket = socket;
    }

    public GenericSocket(BluetoothSocket socket) {
        mBluetoothSocket = socket;
    }

    public InputStream getInputStream() throws IOException {
        // Streams come straight from the wrapped socket; callers such as the connect and listen
        // code wrap them further.
        if (mTcpSocket != null) return mTcpSocket.getInputStream();
        return mBluetoothSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (mTcpSocket != null) return mTcpSocket.getOutputStream();
        return mBluetoothSocket.getOutputStream();
    }

    public void close() throws IOException {
        // Closing the socket also ends any stream taken from it.
        if (mTcpSocket != null) mTcpSocket.close();
        else mBluetoothSocket.close();
    }

    public boolean isConnected() {
        // A closed java.net.Socket still reports isConnected(), so closed counts as not connected
        if (mTcpSocket != null) return mTcpSocket.isConnected() && !mTcpSocket.isClosed();
        return mBluetoothSocket.isConnected();
    }
}
