/*
 * Serial port operations that the doctors and states call: listing and opening ports by name,
 * writing bytes, registering data listeners, closing or resetting the port, and querying its
 * condition.
 */
package io.mpos.comlinks.serialport.obfuscated;

import java.util.List;

/**
 * Serial port access used by the doctors and their states.
 */
public interface SerialPortDevice {

    public List<String> listPorts();

    public void addListener(SerialDataListener portListener);

    public void removeListener(SerialDataListener portListener);

    public void openPort(String name);

    public void closePort();

    public void closePortTemporarily();

    public void resetPort();

    public void writeData(byte[] bytes);

    public boolean isConnected();

    boolean isReady();

    public boolean isAvailable();
}
