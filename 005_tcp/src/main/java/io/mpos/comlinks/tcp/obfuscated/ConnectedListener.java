/*
 * Callbacks from the socket read loop: received bytes, read errors and connection loss.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.errors.MposError;

public interface ConnectedListener {
    void onDataReceived(byte[] data);

    void onReadError(MposError e);

    void onConnectionLost();
}
