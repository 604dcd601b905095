/*
 * Receives link state changes, received bytes and errors from a TcpConnection.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.errors.MposError;

public interface TcpStateListener {

    void onStateChanged(TcpLinkState state);

    void onData(byte[] data);

    void onError(MposError error);
}
