/*
 * Sender-side counterpart of BluetoothReceive with the roles mirrored: beam mode listens,
 * otherwise it connects to BT_ADDRESS, and it writes its info packet first in the handshake. After
 * the handshake, ListenThread reads the receiver's int replies: any number of 300s, then 100 to go
 * ahead or 200 to stop, each turned into a Handler message. Drops are reported and retried under
 * the same toDisconnect and Send flags, and the listen thread also holds off a retry while a
 * transfer runs or has finished.
 */
package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.threads.BluetoothConnectThread;
import nz.pelsavik.send.connections.threads.BluetoothServerThread;
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.helpers.Enums;

public class BluetoothSend implements ConnectionStatusListener {

    private final String TAG = "BluetoothSend";
    private String BT_ADDRESS;
    private boolean BEAM_MODE;
    /**
     * Set by stop and cleared by start; it keeps stopped links from being reported or retried.
     */
    public boolean toDisconnect = false;

    private InputStream mInStream;
    private OutputStream mOutStream;
    private final Handler mHandler;
    private BluetoothAdapter mAdapter;

    private BluetoothConnectThread mConnectThread;
    private BluetoothServerThread mServerThread;
    private HandshakeThread mHandshakeThread;
    private ListenThread mListenThread;
    private GenericSocket mSocket;

    /**
     * The address comes first here, unlike in BluetoothReceive's constructor.
     */
    public BluetoothSend(String address, Handler handler, boolean beamMode) {
        BT_ADDRESS = address;
        mHandler = handler;
        BEAM_MODE = beamMode;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void start() {
        toDisconnect = false;
        getSocket();
    }

    public void stop() {
        toDisconnect = true;
        closeConnections();
    }

    public boolean bluetoothStatus() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    private void getSocket() {
        // In beam mode the receiver connects to us, otherwise we connect to the receiver
        if (BEAM_MODE) {
            mServerThread = new BluetoothServerThread(this);
            mServerThread.start();
        } else {
            mConnectThread = new BluetoothConnectThread(BT_ADDRESS, this);
            mConnectThread.start();
        }
    }

    /**
     * Waits 2 s, then rebuilds the link unless stop was called or the app has terminated.
     */
    private void retry() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {}
        if (!toDisconnect && !Send.terminated) {
            closeConnections();
            start();
        }
    }

    //This closes anything related to this class
    private void closeConnections() {
        // Threads are stopped first, then the streams and the socket are closed; the fields are
        // set to null even if a close throws.
        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }
        if (mServerThread != null) {
            mServerThread.stopThread();
            mServerThread = null;
        }
        if (mListenThread != null) {
            mListenThread.interrupt();
            mListenThread = null;
        }
        if (mSocket != null) {
            try {
                if (mInStream != null) mInStream.close();
                if (mOutStream != null) mOutStream.close();
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close bluetooth socket");
            } finally {
                mInStream = null;
                mOutStream = null;
                mSocket = null;
            }
        }
    }

    @Override
    public void connecting() {
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTING.ordinal(), -1, null);
        mHandler.sendMessage(msg);
    }

    @Override
    public void connected(GenericSocket Socket) {
        //When connected, open the streams and start the handshake
        mSocket = Socket;
        try {
            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mHandshakeThread = new HandshakeThread(this, mSocket);
        // true makes this side write its info packet before reading the receiver's.
        mHandshakeThread.start(true);
    }

    @Override
    public void disconnected() {
        if (!toDisconnect && !Send.terminated) {
            Log.e(TAG, "Remote bluetooth disconnected");
            Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);
        }
        if (!Send.pendingTransfer && !toDisconnect && !Send.terminated) {
            Log.v(TAG, "bluetooth retrying");
            retry();
        }
    }

    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {
        Log.v(TAG, "Bluetooth handshake completed");
        mListenThread = new ListenThread();
        mListenThread.start();
        // The socket goes to the owner in obj, followed by the CONNECTED status carrying the
        // receiver's InfoPacket.
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_SOCKET.ordinal(), -1, -1, mSocket);
        mHandler.sendMessage(msg);
        msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
        mHandler.sendMessage(msg);
    }

    /**
     * One reply decides the outcome. For example, the stream 300, 300, 100 sends two
     * WIFI_DIRECT_INITIATE messages and then SEND_INITIATE. Any other final value sends nothing,
     * and the thread ends.
     */
    public class ListenThread extends Thread {

        @Override
        public void run() {
            Message msg;
            //read the reply codes sent by the receiver
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(mInStream));
                int incominginfo = dis.readInt();
                //a wifi direct prompt comes before the confirmation or cancellation, so keep listening
                while (incominginfo == 300) {
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_INITIATE.ordinal(), -1, -1, null);
                    mHandler.sendMessage(msg);
                    incominginfo = dis.readInt();
                }
                switch (incominginfo) {
                    case 100:
                        //confirmation message sent
                        msg = mHandler.obtainMessage(Enums.ConnectionHandler.SEND_INITIATE.ordinal(), -1, -1, null);
                        mHandler.sendMessage(msg);
                        break;
                    case 200:
                        //cancellation message sent
                        msg = mHandler.obtainMessage(Enums.ConnectionHandler.TERMINATE.ordinal(), -1, -1, null);
                        mHandler.sendMessage(msg);
                        break;
                }
            } catch (IOException e) {
                if (!toDisconnect && !Send.terminated) {
                    Log.e(TAG, "Remote bluetooth device disconnected");
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                    mHandler.sendMessage(msg);
                }
                // Besides the usual flags, no retry happens during or after a transfer, so a link
                // closed at its end does not reconnect.
                if (!Send.transferFinished && !Send.Transferring && !Send.pendingTransfer && !toDisconnect && !Send.terminated) {
                    retry();
                }
            }
        }
    }
}
