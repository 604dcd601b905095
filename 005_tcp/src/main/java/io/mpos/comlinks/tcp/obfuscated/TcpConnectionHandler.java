/*
 * Sits between the module and a TcpConnection. It registers itself as the connection's state
 * listener and turns link states, data and errors into TcpEventListener calls.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.comlinks.tcp.TcpEventListener;
import io.mpos.errors.MposError;

public class TcpConnectionHandler implements TcpStateListener {
    private TcpConnection connection;
    private String address;
    private TcpEventListener listener;

    public TcpConnectionHandler(TcpConnection connection, TcpEventListener listener) {
        this.connection = connection;
        this.address = this.connection.getAddress();
        this.listener = listener;
    }

    public void connect() {
        // Set before connect, so state changes raised while connecting reach this handler.
        connection.setListener(this);
        connection.connect();
    }

    public void send(byte[] data) {
        connection.send(data);
    }

    public void disconnect() {
        // Disconnect runs before the listener is cleared, so the final DISCONNECTED still reaches
        // the module.
        connection.disconnect();
        connection.clearListener();
    }

    @Override
    public void onStateChanged(TcpLinkState state) {
        switch (state) {
            case CONNECTED:
                listener.onConnected();
                break;
            case CONNECTED_UNAVAILABLE:
                listener.onConnectedUnavailable();
                break;
            case DISCONNECTED:
                listener.onDisconnected();
                break;
            // Other states, such as CONNECTING and DISCONNECTING, are not passed on.
            default:
                break;
        }
    }

    @Override
    public void onData(byte[] data) {
        listener.onDataReceived(data);
    }

    @Override
    public void onError(MposError error) {
        listener.onError(error);
    }
}
