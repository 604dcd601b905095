/*
 * Callbacks that report a Bluetooth link's connection state by device name, its errors, and each
 * chunk of received bytes.
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import io.mpos.errors.MposError;

public interface BluetoothConnectionListener {
    public void onConnected(String deviceName);

    public void onConnectedButUnavailable(String deviceName);

    public void onDisconnected(String deviceName);

    public void onError(MposError error);

    public void onIncomingData(byte[] data);
}
