/*
 * Runs the receiving end of a Wi-Fi or Wi-Fi Direct link and reports its progress to a Handler as
 * messages keyed by Enums ordinals. The socket is either handed in (Wi-Fi Direct), or obtained by
 * a TCP connect or server thread that gets this object as its ConnectionStatusListener. connected
 * opens the streams and starts a HandshakeThread, and handshakeCompleted starts a ListenThread
 * that reads one FileListPacket. The reply to the sender is a single int, 100 from
 * sendConfirmation or 200 from sendCancellation. toDisconnect, retrying and the static Send flags
 * decide whether a dropped link is reported and retried.
 */
package nz.pelsavik.send.connections;

import android.net.NetworkInfo;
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
import nz.pelsavik.send.connections.threads.ConnectionStatusListener;
import nz.pelsavik.send.connections.threads.HandshakeThread;
import nz.pelsavik.send.connections.threads.TcpConnectThread;
import nz.pelsavik.send.connections.threads.TcpServerThread;
import nz.pelsavik.send.helpers.Enums;

public class WifiReceive implements ConnectionStatusListener {

    private final String TAG = "WifiReceive";
    private String SERVER_ADDRESS;
    private int SERVER_PORT;
    /**
     * BEAM_MODE picks the role. When it is true this side connects out to
     * SERVER_ADDRESS:SERVER_PORT, and when false it listens on Send.WIFI_PORT. wifiDirectMode is
     * set only by the socket constructor and is cleared by retry.
     */
    private boolean BEAM_MODE, wifiDirectMode;
    /**
     * Set when retry begins and cleared when a ListenThread starts running, so reset does not
     * start a second retry while one is pending.
     */
    private boolean retrying = false;
    /**
     * Set by stop and by sendCancellation. It suppresses DISCONNECTED messages and retries for a
     * teardown requested on this side.
     */
    public boolean toDisconnect = false;

    private InputStream mInStream;
    private OutputStream mOutStream;
    private final Handler mHandler;
    private NetworkInfo mWifi;

    private TcpConnectThread mConnectThread;
    private TcpServerThread mServerThread;
    private HandshakeThread mHandshakeThread;
    private ListenThread mListenThread;
    private GenericSocket mSocket;

    public WifiReceive(Handler handler, boolean beamMode, String addr, int port) { //for TCP
        mHandler = handler;
        BEAM_MODE = beamMode;
        SERVER_ADDRESS = addr;
        SERVER_PORT = port;
    }

    /**
     * BEAM_MODE stays false here, so if retry later clears wifiDirectMode, getSocket takes the
     * server path on Send.WIFI_PORT.
     */
    public WifiReceive(GenericSocket socket, Handler handler) { //for wifi direct
        wifiDirectMode = true;
        mSocket = socket;
        mHandler = handler;
    }

    /**
     * Clearing the flag first keeps an earlier stop from silencing the new connection's reports
     * and retries.
     */
    public void start() {
        toDisconnect = false;
        getSocket();
    }

    public void stop() {
        toDisconnect = true;
        closeConnections();
    }


    public void getSocket() {
        if (wifiDirectMode) {
            connected(mSocket);
        } else {
            if (BEAM_MODE) {
                mConnectThread = new TcpConnectThread(SERVER_ADDRESS, SERVER_PORT, this);
                mConnectThread.start();
            } else {
                // SERVER_PORT is not used on this path; the server always binds Send.WIFI_PORT.
                mServerThread = new TcpServerThread(this, Send.WIFI_PORT);
                mServerThread.start();
            }
        }
    }

    /**
     * Blocks the calling thread for 2 s, then tears everything down and starts again unless stop
     * was called meanwhile. Clearing wifiDirectMode makes the restart go through TCP rather than
     * reuse the old socket.
     */
    private void retry() {
        retrying = true;
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {}
        if (!toDisconnect){
            closeConnections();
            wifiDirectMode = false;
            start();
        }
    }

    /**
     * Waits 1 s on a separate thread, then retries only if no retry is already under way.
     */
    public void reset() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

                if (!retrying) retry();
            }
        });
        thread.start();
    }

    public void sendConfirmation() {
        new sendConfirmation().start();
    }

    public void sendCancellation(){
        new sendCancellation().start();
    }


    //This closes anything related to this connection
    private void closeConnections() {
        if (mServerThread != null) {
            mServerThread.stopThread();
            mServerThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.stopThread();
            mConnectThread = null;
        }
        // Interrupting does not end a blocked socket read; closing the socket and streams below is
        // what ends it.
        if (mListenThread != null) {
            mListenThread.interrupt();
            mListenThread = null;
        }
        // The finally block nulls the fields even if a close throws, so the next connected call
        // starts from empty state.
        if (mSocket != null) {
            try {
                if (mInStream != null) mInStream.close();
                if (mOutStream != null) mOutStream.close();
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close wifi socket");
            } finally {
                mInStream = null;
                mOutStream = null;
                mSocket = null;
            }
        }
    }

    @Override
    public void connecting() {
        // Always posted under WIFI_STATUS, even in Wi-Fi Direct mode.
        Message msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.LISTENING.ordinal(), -1, null);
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
        // The receiver passes false and WifiSend passes true, so the two ends run the handshake
        // with opposite values of this flag.
        mHandshakeThread.start(false);
    }

    @Override
    public void disconnected() {
        if (!toDisconnect && !Send.terminated) {
            Log.e(TAG, "Remote" + ((wifiDirectMode)? "wifi direct" : "wifi") + "disconnected");
            Message msg = mHandler.obtainMessage((wifiDirectMode ? Enums.ConnectionHandler.WIFI_DIRECT_STATUS : Enums.ConnectionHandler.WIFI_STATUS).ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
            mHandler.sendMessage(msg);
        }
        // A retry also needs no pending transfer and plain TCP mode, since a Wi-Fi Direct socket
        // cannot be reopened here.
        if (!Send.pendingTransfer && !toDisconnect && !Send.terminated && !wifiDirectMode) {
            Log.v(TAG, "wifi retrying");
            retry();
        }
    }

    @Override
    public void handshakeCompleted(InfoPacket remoteInfo) {
        if (wifiDirectMode) Log.v(TAG, "Wifi Direct handshake completed");
        else Log.v(TAG, "Wifi handshake completed");
        // The listener starts before the SOCKET and CONNECTED messages are posted, so the packet
        // read may begin before the handler sees them. The socket message always precedes the
        // status.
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
        FileListPacket packet = null;

        @Override
        public void run() {
            // Clearing the flag lets a later reset or disconnect trigger a fresh retry.
            retrying  = false;
            Message msg;
            try {
                // Exactly one packet is read, then the thread ends; further traffic on mInStream
                // is left to whoever took the socket from the WIFI_SOCKET message.
                PacketInputStream ois = new PacketInputStream(new BufferedInputStream(mInStream));
                packet = ois.readPacket(FileListPacket.class);
                // Set before RECEIVE_INITIATE is posted so a drop from now on no longer triggers
                // an automatic retry.
                Send.pendingTransfer = true;
                msg = mHandler.obtainMessage(Enums.ConnectionHandler.RECEIVE_INITIATE.ordinal(), -1, -1, packet);
                mHandler.sendMessage(msg);
            } catch (ClassNotFoundException | OptionalDataException ignored) {
            } catch (IOException e) {
                if (!toDisconnect && !Send.terminated) {
                    Log.e(TAG, "Remote wifi device disconnected");
                    msg = mHandler.obtainMessage((wifiDirectMode ? Enums.ConnectionHandler.WIFI_DIRECT_STATUS : Enums.ConnectionHandler.WIFI_STATUS).ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                    mHandler.sendMessage(msg);
                }
                // Unlike disconnected(), this path retries in Wi-Fi Direct mode too, and retry
                // then switches to TCP.
                if (!Send.pendingTransfer && !toDisconnect && !Send.terminated) {
                    Log.v(TAG, "wifi retrying");
                    retry();
                }
            }
        }
    }

    /**
     * Writes 100 as a four-byte big-endian int. WifiSend's ListenThread turns it into
     * SEND_INITIATE.
     */
    private class sendConfirmation extends Thread {
        public void run(){
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(mOutStream));
                dos.writeInt(100);
                // The buffered wrapper holds the four bytes until this flush; it is never closed,
                // so the socket stream stays open.
                dos.flush();
            } catch (IOException e) {
                Log.e(TAG, "Cannot send confirmation");
                Message msg;
                if (wifiDirectMode) {
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_DIRECT_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                } else {
                    msg = mHandler.obtainMessage(Enums.ConnectionHandler.WIFI_STATUS.ordinal(), Enums.ConnectionStatus.DISCONNECTED.ordinal(), -1, null);
                }
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Writes 200, which WifiSend maps to TERMINATE, then always stops this side whether or not the
     * write succeeded. toDisconnect is set before stop so the resulting socket close is neither
     * reported nor retried.
     */
    private class sendCancellation extends Thread {
        public void run(){
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(mOutStream));
                dos.writeInt(200);
                dos.flush();
                toDisconnect = true;
            } catch (IOException e) {
            } finally {
                toDisconnect = true;
                WifiReceive.this.stop();
            }
        }
    }
}
