/*
 * Runs one TCP link over two worker threads: a ConnectThread opens the socket, then a
 * ConnectedThread reads and writes it. It receives both threads' callbacks and turns them into
 * TcpLinkState changes, data and errors for its single state listener. That listener does nothing
 * until one is set. When an open link is lost, it starts a reconnecting ConnectThread and reports
 * CONNECTED_UNAVAILABLE until a socket opens again. Callbacks arrive on the worker threads, and
 * send and startConnectedThread lock on the instance.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.errors.MposError;
import io.mpos.logger.Log;

import java.net.Socket;

public class TcpSocketManager implements TcpConnection, SocketConnectListener, ConnectedListener {

    private String host;
    private int port;
    /**
     * Built once as host:port for logs and getAddress.
     */
    private String address;
    private TcpLinkState state;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * False for a first connect, which makes one attempt; true after a loss, which retries until
     * success or cancel.
     */
    private boolean reconnecting;
    private TcpStateListener stateListener;
    /**
     * Shared listener that drops every event; it is used before setListener and after
     * clearListener, so callbacks never meet a null listener.
     */
    private static TcpStateListener noOpListener = new TcpStateListener() {
        @Override
        public void onStateChanged(TcpLinkState state) {
            // no op
        }

        @Override
        public void onData(byte[] data) {
            // no op
        }

        @Override
        public void onError(MposError error) {
            // no op
        }
    };

    public TcpSocketManager(String host, int port) {
        this.host = host;
        this.port = port;
        address = this.host + ":" + port;

        state = TcpLinkState.IDLE;
        reconnecting = false;
        stateListener = noOpListener;
    }

    @Override
    public void connect() {
        // The state becomes CONNECTING before the thread starts, so a quick CONNECTED is not
        // overwritten, and startConnectThread cancels any attempt still running, even a
        // reconnecting one. A new connect makes a single attempt again.
        setState(TcpLinkState.CONNECTING);
        reconnecting = false;
        startConnectThread();
    }

    public void startConnectThread() {
        // Here only a thread left over from a connect still in CONNECTING is cancelled; after a
        // loss the caller cancels it itself.
        if (state == TcpLinkState.CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        // Any open ConnectedThread is closed first, so at most one socket is in use.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // After a loss, reconnecting is true until the next connect, and the ConnectThread
        // retries without limit.
        connectThread = new ConnectThread(host, port, reconnecting, this);
        connectThread.start();
    }

    @Override
    public void disconnect() {
        // Threads are stopped between DISCONNECTING and DISCONNECTED, so the listener sees both
        // states in that order. Cancelling the threads closes their sockets.
        setState(TcpLinkState.DISCONNECTING);
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        setState(TcpLinkState.DISCONNECTED);
    }

    @Override
    public void send(byte[] data) {
        synchronized (this) {
            // Data sent while not CONNECTED, for example during a reconnect, is dropped.
            if (state != TcpLinkState.CONNECTED) return;
            connectedThread.write(data);
        }
    }

    @Override
    public void setListener(TcpStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void clearListener() {
        stateListener = noOpListener;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * The listener runs on the caller's thread, which may be a worker thread.
     */
    private void setState(TcpLinkState newState) {
        state = newState;
        stateListener.onStateChanged(newState);
    }

    @Override
    public void onConnected(Socket socket) {
        // Cleared first, because startConnectedThread would otherwise cancel the thread that just
        // delivered this socket, and that cancel would close the socket.
        connectThread = null;
        startConnectedThread(socket);
    }

    @Override
    public void onConnectFailed(MposError error) {
        // Connect failures only reach onError; the state stays CONNECTING or
        // CONNECTED_UNAVAILABLE.
        stateListener.onError(error);
    }

    @Override
    public void onDataReceived(byte[] data) {
        stateListener.onData(data);
    }

    @Override
    public void onReadError(MposError error) {
        stateListener.onError(error);
    }

    @Override
    public void onConnectionLost() {
        Log.i("DefaultTcpIo", "lost connection to device=" + address);

        // Runs on the read thread; cancelling it sets its flag and closes the lost socket.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        // Set before startConnectThread, which passes it to the new thread. The state is still
        // CONNECTED at that call, so the CONNECTING branch there is skipped.
        reconnecting = true;
        startConnectThread();
        // Set after the thread starts; it lasts until startConnectedThread sets CONNECTED.
        setState(TcpLinkState.CONNECTED_UNAVAILABLE);
    }

    private synchronized void startConnectedThread(Socket socket) {
        Log.i("DefaultTcpIo", "connected()");

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(socket, this);
        connectedThread.start();

        // Set last, inside the lock that send also takes, so a send that sees CONNECTED finds the
        // new ConnectedThread.
        setState(TcpLinkState.CONNECTED);
    }
}
