/*
 * Result of a ConnectThread: either the open socket or the mapped connect error.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.errors.MposError;

import java.net.Socket;

public interface SocketConnectListener {
    void onConnected(Socket socket);

    void onConnectFailed(MposError error);
}
