/*
 * A connection phase that the context starts and stops, and that handles sends while it is active.
 */
package io.mpos.comlinks.serialport.obfuscated;

public interface DoctorState {

    public void start(DoctorContext context, SerialPortDevice serialDevice);

    public void stop();

    public void sendData(byte[] data, boolean includeInactivityTimeout);

}
