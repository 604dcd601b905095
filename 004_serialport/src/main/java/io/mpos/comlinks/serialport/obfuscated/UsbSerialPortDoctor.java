/*
 * Drives the connection through states held in the DoctorContext. Connect resets to
 * DisconnectedState, opens the first filtered port and hands it to
 * ConnectionNeedsConfirmationState, and accessorySetupCompleted later moves to ConnectedState.
 * Sends go to whichever state is active. A cancelled flag lets a disconnect that arrives while
 * connect is still opening a port close that port again without reporting it.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.comlinks.serialport.PortNameFilter;
import io.mpos.comlinks.serialport.SerialPortListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

import java.util.List;

/**
 * The doctor keeps an eye on the comport connection and implements the
 * device-specific connection parts.
 *
 * The connection is driven by the states held in the doctor context.
 */
public class UsbSerialPortDoctor implements SerialPortDoctor {

    private PortNameFilter portNameFilter;
    private SerialPortDevice serialDevice;
    private DoctorContext doctorContext;
    /**
     * Set by disconnect and cleared by the next connect. While set, openPort closes the port
     * again, and no listener callback follows.
     */
    private boolean cancelled;

    protected String logTag = "UsbSerialPortDoctor";

    public UsbSerialPortDoctor(PortNameFilter portNameFilter, SerialPortDevice serialDevice, DoctorContext doctorContext) {
        this.cancelled = false;
        this.portNameFilter = portNameFilter;
        this.serialDevice = serialDevice;
        this.doctorContext = doctorContext;
        }

    @Override
    public void connect() {
        Log.i(logTag, "The doctor is in");
        this.cancelled = false;
        // Stops whatever state was active, releasing its listener and timers, before a new port is
        // opened.
        doctorContext.setState(new DisconnectedState());

        List<String> portNames = serialDevice.listPorts();
        List<String> availableNames = portNameFilter.filterPortNames(portNames);
        SerialPortListener listener = doctorContext.getPortListener();
        if (availableNames.isEmpty()) {
            listener.onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No serial device was found"));
        } else {
            openFirstAvailablePort(availableNames);
        }
    }

    @Override
    public void sendData(byte[] data, boolean includeInactivityTimeout) {
        // While confirming or disconnected, the active state only logs, so data sent then is
        // dropped.
        doctorContext.getState().sendData(data, includeInactivityTimeout);
    }

    @Override
    public void disconnect() {
        this.cancelled = true;
        SerialPortListener listener = doctorContext.getPortListener();
        try {
            // Switching to DisconnectedState stops the active state, and any port still connected
            // is closed by that state's delayed task.
            doctorContext.setState(new DisconnectedState());
            listener.onDisconnected();
        } catch (MposRuntimeException e) {
            listener.onError(e.getError());
        }
    }

    private void openFirstAvailablePort(List<String> portNames) {
        MposError lastError = null;
        for (String portName : portNames) {
            try {
                serialDevice.openPort(portName);
                // A failure here or in onPortOpened moves on to the next name.
                onPortOpened(portName);
                return;
            } catch (MposRuntimeException e) {
                lastError = e.getError();
            }
        }
        // Reached only when every name failed; the list is non-empty, so lastError is set.
        doctorContext.getPortListener().onError(lastError);
    }

    private void onPortOpened(String name) {
        Log.i(logTag, "Opened port " + name);
        if (cancelled) {
            try {
                serialDevice.closePort();
            } catch (MposRuntimeException e) {
                // ignore
            }
            Log.i(logTag, "Closed port because connection was cancelled");
            return;
        }
        doctorContext.getPortListener().onPortOpened(name);
        // The listener learns the port name before the confirmation state starts, so the name is
        // known when onConnected fires.
        doctorContext.setState(new ConnectionNeedsConfirmationState());
    }

    @Override
    public void accessorySetupCompleted() {
        // Set whatever the current state is. Coming from ConnectedSetupState, this changes a lost
        // device from a disconnect into an unavailable report and a reconnect attempt.
        doctorContext.setState(new ConnectedState());
    }
}
