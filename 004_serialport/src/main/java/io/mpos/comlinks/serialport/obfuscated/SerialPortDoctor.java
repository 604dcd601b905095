package io.mpos.comlinks.serialport.obfuscated;

/**
 * The doctor keeps an eye on the comport connection and implements the
 * device-specific connection parts.
 */
public interface SerialPortDoctor {

    /**
     * Results are reported through the listener, not returned.
     */
    public void connect();

    /**
     * Whether the send should also rearm the inactivity timeout. An implementation may ignore it.
     */
    public void sendData(byte[] data, boolean includeInactivityTimeout);

    public void disconnect();

    /**
     * Notify the doctor that accessory setup is finished.
     */
    void accessorySetupCompleted();
}
