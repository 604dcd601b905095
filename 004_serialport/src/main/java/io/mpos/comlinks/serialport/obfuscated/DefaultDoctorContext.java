/*
 * Holds the device, port listener, handshake commands and timeouts that all states share. It also
 * keeps the current state, which setState swaps by stopping the old state and starting the new one
 * on the same device.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.comlinks.serialport.SerialPortListener;
import io.mpos.logger.Log;

public class DefaultDoctorContext implements DoctorContext {

    private static String logTag = "DefaultDoctorContext";

    private SerialPortDevice serialDevice;
    private SerialPortListener portListener;
    private DoctorState state;
    private TimeoutConfig timings;
    private HandshakeCommands commands;

    public DefaultDoctorContext(SerialPortDevice device, SerialPortListener portListener, HandshakeCommands commands, TimeoutConfig timings) {
        this.serialDevice = device;
        this.portListener = portListener;
        this.commands = commands;
        this.timings = timings;
    }

    public DoctorState getState() {
        return state;
    }

    @Override
    public synchronized void setState(DoctorState nextState) {
        Log.i(logTag, "request to stop previous state " + state);
        if (this.state != null) {
            this.state.stop();
        }
        // The state is stored before start runs, so a start that itself calls setState nests
        // correctly and leaves its own state active. Because synchronized is reentrant, that
        // nested call does not block.
        this.state = nextState;
        Log.i(logTag, "request to start new state " + state);
        this.state.start(this, serialDevice);
    }

    @Override
    public SerialPortListener getPortListener() {
        return portListener;
    }

    @Override
    public TimeoutConfig getTimings() {
        return timings;
    }

    @Override
    public HandshakeCommands getCommands() {
        return commands;
    }
}
