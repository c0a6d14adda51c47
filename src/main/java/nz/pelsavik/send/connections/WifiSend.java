/*
 * Runs the sending end of a Wi-Fi or Wi-Fi Direct link and reports its progress to a Handler as
 * messages keyed by Enums ordinals. The socket is handed in for Wi-Fi Direct, or else it comes
 * from a TCP server thread in beam mode or a connect thread otherwise, which is the reverse of
 * WifiReceive so that one end listens while the other connects. After connected runs the
 * handshake, handshakeCompleted starts a ListenThread that waits for one int reply from the
 * receiver. A reply of 100 posts SEND_INITIATE and 200 posts TERMINATE. A dropped plain TCP link
 * is retried only while no transfer is pending, running or finished.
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
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.connections.threads.TcpConnectThread;
import nz.pelsavik.send.connections.threads.TcpServerThread;
import nz.pelsavik.send.helpers.Enums;

public class WifiSend implements ConnectionStatusListener {

    private final String TAG = "WifiSend";
    private String SERVER_ADDRESS;
    private int SERVER_PORT;
    /**
     * True makes this side the server on Send.WIFI_PORT; false connects out to
     * SERVER_ADDRESS:SERVER_PORT.
     */
    private boolean BEAM_MODE, wifiDirectMode;
    private boolean retrying = false;
    public boolean toDisconnect = false;

    private InputStream mInStream;
    private OutputStream mOutStream;
    private final Handler mHandler;
    private BluetoothAdapter mAdapter;

    private TcpConnectThread mConnectThread;
    private TcpServerThread mServerThread;
    private HandshakeThread mHandshakeThread;
    private ListenThread mListenThread;
    private GenericSocket mSocket;

    public WifiSend(String ip, int port, Handler handler, boolean beamMode){ //for TCP
        SERVER_ADDRESS = ip;
        SERVER_PORT = port;
        mHandler = handler;
        BEAM_MODE = beamMode;
    }

    /**
     * The socket is already connected. retry never reconnects in this mode, so a drop here is only
     * reported.
     */
    public WifiSend(GenericSocket socket, Handler handler){ //for wifi direct
        wifiDirectMode = true;
        mHandler = handler;
        mSocket = socket;
    }

    public void start(){
        toDisconnect = false;
        getSocket();
    }

    public void stop(){
        toDisconnect = true;
        closeConnections();
    }


    private void getSocket(){
        if (wifiDirectMode){
            connected(mSocket);
        } else {
            if (BEAM_MODE) {
                mServerThread = new TcpServerThread(this, Send.WIFI_PORT);
                mServerThread.start();
            } else {
                mConnectThread = new TcpConnectThread(SERVER_ADDRESS, SERVER_PORT, this);
                mConnectThread.start();
            }
        }
    }

    /**
     * Unlike WifiReceive, this also checks Send.terminated and leaves wifiDirectMode unchanged, so
     * a Wi-Fi Direct sender is never restarted.
     */
    private void retry() {
        retrying = true;
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {}
        if (!toDisconnect && !Send.terminated && !wifiDirectMode){
            closeConnections();
            start();
        }
    }

    /**
     * Waits 1 s on a separate thread, then retries only if no retry is already under way.
     */
    public void reset(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

                if (!retrying) retry();
            }
        });
        thread.start();
    }

    //This closes anything related to this class
    private void closeConnections() {
        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }
        if (mServerThread != null) {
            mServerThread.stopThread();
            mServerThread = null;
        }
        // The stream close below, not the interrupt, is what ends a read blocked in ListenThread.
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
        // Reports CONNECTING under WIFI_STATUS regardless of mode, where the receiver reports
        // LISTENING.
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTING.ordinal(), -1, null);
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
        // True here and false in WifiReceive, so the two ends run the handshake with opposite
        // values of this flag.
        mHandshakeThread.start(true);
    }

    @Override
    public void disconnected() {
        if (!toDisconnect && !Send.terminated) {
            Log.e(TAG, "Remote" + ((wifiDirectMode)? "wifi direct" : "wifi") + "disconnected");
            Message msg = mHandler.obtainMessage((wifiDirectMode ? Enums.ConnectionHandler.WIFI_DIRECT_STATUS : Enums.ConnectionHandler.WIFI_STATUS).ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);
        }
        if (!Send.pendingTransfer && !toDisconnect && !Send.terminated && !wifiDirectMode) {
            Log.v(TAG, "wifi retrying");
            retry();
        }
    }

    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {
        if (wifiDirectMode) Log.v(TAG, "Wifi Direct handshake completed");
        else Log.v(TAG, "Wifi handshake completed");
        // Started before the SOCKET and CONNECTED messages are posted, so a quick reply from the
        // receiver can be read before the handler sees them.
        mListenThread = new ListenThread();
        mListenThread.start();
        Message msg;
        if (wifiDirectMode) {
            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_SOCKET.ordinal(), -1,-1, mSocket);
            mHandler.sendMessage(msg);
            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
            mHandler.sendMessage(msg);
        } else {
            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_SOCKET.ordinal(), -1,-1, mSocket);
            mHandler.sendMessage(msg);
            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.CONNECTED.ordinal(), -1, remoteInfo);
            mHandler.sendMessage(msg);
        }
    }

    public class ListenThread extends Thread {
        /**
         * Per thread, so each ListenThread posts at most one DISCONNECTED message.
         */
        private boolean disconnected = false;

        @Override
        public void run() {
            retrying  = false;
            Message msg;
            //read the reply code sent by the receiver
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(mInStream));
                // Reads four bytes as a big-endian int. Any value other than 100 or 200 falls
                // through the switch, and the thread ends without a message.
                int incominginfo = dis.readInt();
                switch (incominginfo) {
                    case 100:
                        //confirmation message sent
                        msg = mHandler.obtainMessage(Enums.ConnectionHandler.SEND_INITIATE.ordinal(), -1,-1, null);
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
                    if (!disconnected) {
                        disconnected = true;
                        Log.e(TAG, "Remote wifi device disconnected");
                        if (wifiDirectMode) {
                            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                        } else {
                            msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                        }
                        mHandler.sendMessage(msg);
                    }
                }
                // The extra transfer flags stop a socket closed during or after a transfer from
                // reconnecting. retry itself then skips Wi-Fi Direct mode.
                if (!Send.transferFinished && !Send.Transferring && !Send.pendingTransfer && !toDisconnect && !Send.terminated) {
                    retry();
                }
            }
        }
    }
}
