/*
 * Receives bytes read from the serial port, and read errors.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.errors.MposError;

public interface SerialDataListener {
    void onDataReceived(final byte[] data);
    void onError(final MposError error);
}
