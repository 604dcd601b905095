/*
 * Connects without a handshake: it lists the ports, keeps the names the filter accepts, opens the
 * first one that works and reports connected at once. Received bytes and errors pass straight to
 * the SerialPortListener, and write or close failures are reported as errors instead of being
 * thrown. No states or timers are used, so accessorySetupCompleted has no effect.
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
 * Default doctor just performing basic port listing / opening and sending
 * messages.
 */
public class DefaultSerialPortDoctor implements SerialPortDoctor {

    private PortNameFilter portNameFilter;
    private SerialPortDevice serialDevice;
    private SerialPortListener listener;

    /**
     * Added only after a port opens, and removed only on a successful disconnect.
     */
    private SerialDataListener serialPortListener = new SerialDataListener() {
        @Override
        public void onDataReceived(byte[] data) {
            listener.onDataReceived(data);
        }

        @Override
        public void onError(MposError error) {
            listener.onError(error);
        }
    };


    public DefaultSerialPortDoctor(PortNameFilter portNameFilter, SerialPortDevice serialDevice, SerialPortListener listener) {
        this.portNameFilter = portNameFilter;
        this.serialDevice = serialDevice;
        this.listener = listener;
    }

    @Override
    public void connect() {
        List<String> portNames = serialDevice.listPorts();
        List<String> availableNames = portNameFilter.filterPortNames(portNames);
        if (availableNames.isEmpty()) {
            listener.onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND));
        } else {
            openFirstAvailablePort(availableNames);
        }
    }

    @Override
    public void sendData(byte[] data, boolean includeInactivityTimeout) {
        Log.w("DefaultSerialPortDoctor", "Sending data but ignoring timeout if selected (not implemented)");
        try {
            serialDevice.writeData(data);
        } catch (MposRuntimeException e) {
            // A write failure becomes a listener error and leaves the connection state to the
            // module.
            listener.onError(e.getError());
        }
    }

    @Override
    public void disconnect() {
        try {
            // If closing throws, onDisconnected is skipped and the data listener stays registered;
            // only onError is called.
            serialDevice.closePort();
            listener.onDisconnected();
            serialDevice.removeListener(serialPortListener);
        } catch (MposRuntimeException e) {
            listener.onError(e.getError());
        }
    }

    @Override
    public void accessorySetupCompleted() {
        // nothing to do for this doctor
    }

    private void openFirstAvailablePort(List<String> portNames) {
        MposError lastError = null;
        for (String portName : portNames) {
            try {
                serialDevice.openPort(portName);
                // Registered only after openPort succeeds, so a failed open leaves no listener
                // behind.
                serialDevice.addListener(serialPortListener);
                listener.onPortOpened(portName);
                listener.onConnected();
                return;
            } catch (MposRuntimeException e) {
                lastError = e.getError();
            }
        }
        // Reached only when every candidate failed; the list is non-empty here, so lastError holds
        // the last failure.
        listener.onError(lastError);
    }

}
