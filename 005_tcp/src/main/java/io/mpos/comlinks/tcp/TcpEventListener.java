/*
 * Callbacks a TCP link handler uses to report link states, received bytes and errors to its owner.
 */
package io.mpos.comlinks.tcp;

import io.mpos.errors.MposError;

public interface TcpEventListener {
    void onConnected();

    void onConnectedUnavailable();

    void onDisconnected();

    void onDataReceived(byte[] data);

    void onError(MposError error);

}
