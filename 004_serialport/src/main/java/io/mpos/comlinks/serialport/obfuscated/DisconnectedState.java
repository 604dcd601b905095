package io.mpos.comlinks.serialport.obfuscated;

import bolts.Task;

import io.mpos.errors.MposRuntimeException;
import io.mpos.logger.Log;

/**
 * If the port is still connected, sends a link check and closes the port
 * after the reconnect delay.
 */
public class DisconnectedState implements DoctorState {

    private final static String logTag = "DisconnectedConnectionState";

    @Override
    public void start(DoctorContext context, SerialPortDevice serialDevice) {
        Log.i(logTag, "Starting state " + logTag);
        // Without an open port there is nothing to check or close, and the state does nothing.
        if (!serialDevice.isConnected()) {
            return;
        }

        // Send the link check command
        HandshakeCommands commands = context.getCommands();
        try {
            // The link check is best effort. A failed write is ignored, and the port is still
            // closed later.
            serialDevice.writeData(commands.getLinkCheckCommand());
        } catch (MposRuntimeException e) {
            // ignore
        }

        // Close the port after the reconnect delay
        Task.delay(context.getTimings().getWriteDelay()).continueWith(task -> {
            try {
                serialDevice.closePort();
            } catch (MposRuntimeException e) {
                // just ignore
            }
            return null;
        });
    }

    @Override
    public void sendData(byte[] data, boolean includeInactivityTimeout) {
        Log.w(logTag, "Trying to send data while being disconnected");
    }

    @Override
    public void stop() {
        Log.i(logTag, "Stopping state " + logTag);
    }
}
