/*
 * Adapts a TCP link to the CommunicationModule contract. connect, sendData and disconnect go down
 * through a TcpConnectionHandler to a TcpSocketManager built from the host and port in the
 * accessory parameters. Link events come back up through an anonymous TcpEventListener, which maps
 * link states onto the module's connection state, hands received bytes to the communication
 * delegate and answers the pending success/failure listener. One listener field serves both
 * connect and disconnect, and each notify clears it, so a pending listener is answered at most
 * once.
 */
package io.mpos.comlinks.tcp;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.tcp.obfuscated.TcpConnection;
import io.mpos.comlinks.tcp.obfuscated.TcpConnectionHandler;
import io.mpos.comlinks.tcp.obfuscated.TcpSocketManager;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;

public class TcpCommunicationModule extends CommunicationModule {

    private TcpConnectionHandler connectionHandler;
    private TcpConnection tcpConnection;
    private TcpEventListener tcpListener;
    /**
     * Pending listener of the latest connect or disconnect call; each call replaces it, and it is
     * set to null once answered.
     */
    private SuccessFailureListener connectListener;
    private String connectionInfo;


    public TcpCommunicationModule(AccessoryParameters accessoryParameters) {
        super(accessoryParameters);
        mConnectionType = AccessoryConnectionType.TCP;
        tcpListener = new TcpEventListener() {
            @Override
            public void onConnected() {
                // Repeated CONNECTED reports are ignored, so the listener and the state change
                // each fire only once. The state turns CONNECTED before the connect listener is
                // answered, so the listener may already send data.
                if (mConnectionState == AccessoryConnectionState.CONNECTED) {
                    return;
                }
                setConnectionState(AccessoryConnectionState.CONNECTED);
                notifySuccess();
            }

            @Override
            public void onConnectedUnavailable() {
                // Repeated unavailable reports are ignored. No listener is answered here, so a
                // pending connect listener waits for CONNECTED, DISCONNECTED or an error.
                if (mConnectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
                    return;
                }
                setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
            }

            @Override
            public void onDisconnected() {
                // Not guarded like the other states: every DISCONNECTED report sets the state and
                // answers a pending listener with success, which is how a disconnect listener gets
                // its answer.
                setConnectionState(AccessoryConnectionState.DISCONNECTED);
                notifySuccess();
                connectionInfo = null;
            }

            @Override
            public void onDataReceived(final byte[] data) {
                // The callable catches any exception from the delegate and hands it to
                // ConcurrentHelper.throwUncaughtExceptionOnMainThread, so it does not escape into
                // the socket read loop.
                Task.call(() -> {
                    try {
                        if (mDelegate != null) {
                            mDelegate.onIncomingData(data);
                        }
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                    }
                    return null;
                });

            }

            @Override
            public void onError(MposError error) {
                // Connect and read errors answer the pending listener with failure and leave the
                // connection state unchanged.
                notifyFailure(error);
            }
        };
        // Host and port are fixed here, so a different remote needs a new module.
        tcpConnection = new TcpSocketManager(accessoryParameters.getTcpRemote(), accessoryParameters.getTcpPort());
        connectionHandler = new TcpConnectionHandler(tcpConnection, tcpListener);
        // Starting DISCONNECTED lets the first connect pass its state check.
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    public void sendData(byte[] data) {
        // Only CONNECTED is accepted; while connecting or in CONNECTED_BUT_UNAVAILABLE this throws
        // instead of queuing data.
        if (getConnectionState() != AccessoryConnectionState.CONNECTED) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot send data to not connected accessory. Current state is " + getConnectionState()));
        }
        connectionHandler.send(data);
    }

    public void connect(CommunicationDelegate delegate, SuccessFailureListener connectListener) {
        // Any state but DISCONNECTED is refused, including CONNECTED_BUT_UNAVAILABLE during
        // reconnect attempts. A failed connect leaves the state DISCONNECTED, so connect may be
        // called again.
        if (getConnectionState() != AccessoryConnectionState.DISCONNECTED) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_CONNECTED, "Cannot connect to already connected accessory."));
        }
        setCommunicationDelegate(delegate);
        // Stored before connecting, because the link may report back as soon as connect starts.
        this.connectListener = connectListener;
        connectionHandler.connect();
    }

    public void disconnect(SuccessFailureListener disconnectListener) {
        // Replaces any connect listener still pending, which then gets no answer. There is no
        // state check. TcpSocketManager.disconnect reports DISCONNECTED before the handler clears
        // its listener, so this listener is answered with success.
        this.connectListener = disconnectListener;
        connectionHandler.disconnect();
    }

    /**
     * With no listener pending nothing happens; otherwise it is answered once and cleared.
     */
    private void notifySuccess() {
        if (connectListener != null) {
            connectListener.onSuccess(connectionInfo);
            connectListener = null;
        }
    }

    private void notifyFailure(MposError error) {
        if (connectListener != null) {
            connectListener.onFailure(error);
            connectListener = null;
        }
    }
}
