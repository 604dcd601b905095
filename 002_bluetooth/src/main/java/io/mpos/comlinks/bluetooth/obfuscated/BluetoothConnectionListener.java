package io.mpos.comlinks.bluetooth.obfuscated;

import io.mpos.errors.MposError;

/**
 * Receives connection state changes, errors and raw incoming bytes from a link.
 */
public interface BluetoothConnectionListener {
    public void onConnected(String str);

    public void onConnectedButUnavailable(String str);

    public void onDisconnected(String str);

    public void onError(MposError mPOSError);

    public void onIncomingData(byte[] bArr);
}
