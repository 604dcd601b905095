/*
 * Callbacks that a doctor or its states use to report port, connection, data and error events up
 * to the communication module.
 */
package io.mpos.comlinks.serialport;

import io.mpos.errors.MposError;

public interface SerialPortListener {

    void onPortOpened(String name);

    void onConnected();

    void onUnavailable();

    void onDisconnected();

    void onDataReceived(byte[] data);

    void onError(MposError error);

}
