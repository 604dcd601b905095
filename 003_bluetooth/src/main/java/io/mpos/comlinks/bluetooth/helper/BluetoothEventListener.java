/*
 * Callbacks through which a Bluetooth link reports connection changes with a device serial,
 * received bytes, and errors.
 */
package io.mpos.comlinks.bluetooth.helper;

import io.mpos.errors.MposError;

import java.io.IOException;

public interface BluetoothEventListener {
    void onConnected(String serial);
    void onConnectedButUnavailable(String serial);
    void onDisconnected(String serial);
    void onIncomingData(byte[] buffer) throws IOException;
    void onError(MposError error);

}
