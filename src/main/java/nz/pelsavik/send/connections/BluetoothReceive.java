/*
 * Keeps the receiving side's Bluetooth link. It either connects out to BT_ADDRESS (beam mode) or
 * waits for a sender, runs the handshake on the new socket, then waits for one FileListPacket. The
 * connection and handshake threads report back through the ConnectionStatusListener methods, and
 * every result reaches the owner only as Handler messages: status, socket and RECEIVE_INITIATE.
 * Replies go back as single ints written on their own threads, 100 to accept and 300 to prompt
 * Wi-Fi Direct. toDisconnect, Send.terminated and Send.pendingTransfer decide whether a dropped
 * link is reported and retried.
 */
package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;

import nz.pelsavik.send.FileListPacket;
import nz.pelsavik.send.InfoPacket;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.connections.threads.BluetoothConnectThread;
import nz.pelsavik.send.connections.threads.BluetoothServerThread;
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.helpers.BluetoothHelper;
import nz.pelsavik.send.helpers.Enums;

public class BluetoothReceive implements ConnectionStatusListener {

    private final String TAG = "BluetoothReceive";
    private String BT_ADDRESS;
    private boolean BEAM_MODE;
    /**
     * Set by stop and cleared by start; while it is set, drops are neither reported nor retried.
     */
    public boolean toDisconnect = false;

    /**
     * Taken from the socket in connected, used by ListenThread and the reply threads, and closed
     * and set to null in closeConnections.
     */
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
     * The handler comes first here, while BluetoothSend takes the address first.
     */
    public BluetoothReceive(Handler handler, String address, boolean beamMode) {
        mHandler = handler;
        BT_ADDRESS = address;
        BEAM_MODE = beamMode;
        // This can be null on a device without Bluetooth; bluetoothStatus then reports false.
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

    //Turns bluetooth on and starts listening once it is on
    public boolean bluetoothInit() {
        // The result tells whether enabling could begin; a false return means start will not be
        // called.
        return BluetoothHelper.enableWithRecord(Send.getAppContext(), new BluetoothHelper.onConnectedListener() {
            @Override
            public void onConnected() {
                start();
            }
        });
    }

    private void getSocket() {
        // In beam mode we connect to the sender, otherwise we wait for the sender to connect
        if (BEAM_MODE) {
            mConnectThread = new BluetoothConnectThread(BT_ADDRESS, this);
            mConnectThread.start();
        } else {
            mServerThread = new BluetoothServerThread(this);
            mServerThread.start();
        }
    }

    /**
     * Runs on the thread that saw the drop. It waits 2 s, and an interrupt only cuts the wait
     * short. Unless stop came in meanwhile, it tears everything down and start spawns a new
     * connect or server thread.
     */
    private void retry() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {}
        if (!toDisconnect) {
            closeConnections();
            start();
        }
    }

    public void sendConfirmation() {
        new sendConfirmation().start();
    }

    public void sendWifiDirectPrompt() {
        new sendWifiDirectPrompt().start();
    }

    //This closes anything related to this connection
    private void closeConnections() {
        // Threads are stopped before the socket closes, so none of them hands back a new socket.
        // The fields are set to null in finally even if a close throws, so a second call does
        // nothing.
        if (mServerThread != null) {
            mServerThread.stopThread();
            mServerThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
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
        // what carries the BLUETOOTH_STATUS ordinal and arg1 the status ordinal; obj is empty.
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
        // false makes this side read the sender's info packet first, matching BluetoothSend's
        // start(true).
        mHandshakeThread.start(false);
    }

    @Override
    public void disconnected() {
        // Only unexpected drops are reported. A retry is also held off once an offer is pending,
        // so the user's answer is not lost to a reconnect.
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
        // The listen thread starts reading before the owner gets the socket (obj) and then the
        // CONNECTED status with the peer's InfoPacket.
        mListenThread = new ListenThread();
        mListenThread.start();
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_SOCKET.ordinal(), -1, -1, mSocket);
        mHandler.sendMessage(msg);
        msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
        mHandler.sendMessage(msg);
    }

    /**
     * Reads exactly one FileListPacket and ends. pendingTransfer is set before the message goes
     * out, so a later drop is not retried while the user decides.
     */
    public class ListenThread extends Thread {

        @Override
        public void run() {
            Message msg;
            try {
                PacketInputStream ois = new PacketInputStream(new BufferedInputStream(mInStream));
                FileListPacket fileList = ois.readPacket(FileListPacket.class);
                Send.pendingTransfer = true;
                msg = mHandler.obtainMessage(Enums.ConnectionHandler.RECEIVE_INITIATE.ordinal(), -1, -1, fileList);
                mHandler.sendMessage(msg);
            } catch (ClassNotFoundException | OptionalDataException ignored) {
            } catch (IOException e) {
                // A packet of another type surfaces as an InvalidClassException, an IOException,
                // and is handled like a drop.
                if (!toDisconnect && !Send.terminated) {
                    Log.e(TAG, "Remote bluetooth device disconnected");
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                    mHandler.sendMessage(msg);
                }
                if (!Send.pendingTransfer && !toDisconnect && !Send.terminated) {
                    Log.v(TAG, "bluetooth retrying");
                    retry();
                }
            }
        }
    }

    /**
     * Writes 100 as four big-endian bytes on its own thread, off the caller's thread. If the write
     * fails, the owner is told the link is down.
     */
    private class sendConfirmation extends Thread {
        public void run() {
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(mOutStream));
                dos.writeInt(100);
                dos.flush();
            } catch (IOException e) {
                Log.e(TAG, "Cannot send confirmation");
                Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.BLUETOOTH_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                mHandler.sendMessage(msg);
            }
        }
    }

    //The sender answers 300 by starting wifi direct; its confirmation or cancellation still follows
    private class sendWifiDirectPrompt extends Thread {
        public void run() {
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(mOutStream));
                // Unlike the confirmation, a failed prompt is only logged.
                dos.writeInt(300);
                dos.flush();
            } catch (IOException e) {
                Log.e(TAG, "Cannot send wifi direct prompt");
            }
        }
    }
}
