package io.mpos.comlinks.bluetooth.helper;

import io.mpos.errors.MposError;

public interface BluetoothEventListener {
    void onConnected(String serial);
    void onConnectedButUnavailable(String serial);
    void onDisconnected(String serial);
    void onIncomingData(byte[] buffer);
    void onError(MposError error);

}
