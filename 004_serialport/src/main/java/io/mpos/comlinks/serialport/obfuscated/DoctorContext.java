/*
 * Shared context each state receives: timeouts, handshake commands, the port listener for upward
 * events, and access to the current state.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.comlinks.serialport.SerialPortListener;

/**
 * An aggregate used as context by states
 */
public interface DoctorContext {

    public TimeoutConfig getTimings();
    public HandshakeCommands getCommands();

    public DoctorState getState();
    public void setState(DoctorState nextState);
    public SerialPortListener getPortListener();
}
