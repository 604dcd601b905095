/*
 * Shared behaviour of the two connected states. On start a state registers a data listener, starts
 * a retry detector and prepares an inactivity timer. Every sign of loss ends in onConnectionLost,
 * which each subclass implements to pick the next state. Incoming bytes go to the port listener
 * unchanged and are also parsed into responses, so certain status responses count as a lost
 * connection.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.logger.Log;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.Arrays;

public abstract class AbstractConnectedState implements DoctorState {

    protected DoctorContext context;
    protected SerialPortDevice serialDevice;
    protected ResponseReader parser;
    protected DisconnectionDetector retryTimer;
    protected TimeoutDetector inactivityTimer;

    /**
     * Fires only after sendData armed a timeout and no data or error arrived before it ran;
     * treated as a lost link that needs a reopen.
     */
    private TimeoutDetector.TimeoutCallback inactivityCallback = () -> {
        AbstractConnectedState.this.onConnectionLost(true);
    };

    private DisconnectionDetector.DisconnectionCallback retryCallback = () -> {
        AbstractConnectedState.this.onConnectionLost(true);
    };

    protected abstract String getStateName();

    @Override
    public void start(DoctorContext context, SerialPortDevice serialDevice) {
        Log.i(getStateName(), "Starting state");
        this.context = context;
        this.serialDevice = serialDevice;
        this.parser = new ResponseReader();
        this.serialDevice.addListener(responseListener);
        this.inactivityTimer = new TimeoutDetector(inactivityCallback);
        // Started at once, so the detector watches the device for as long as this state is active.
        this.retryTimer = new DisconnectionDetector(serialDevice, context.getTimings(), retryCallback);
        this.retryTimer.start();
    }

    @Override
    public void stop() {
        Log.i(getStateName(), "Stopping state");
        releaseResources();
    }

    @Override
    public void sendData(byte[] data, boolean includeInactivityTimeout) {
        if (includeInactivityTimeout) {
            // Armed before the write, so the window also covers the write itself; the next
            // received data or error cancels it.
            int timeout = context.getTimings().getCommandTimeout();
            inactivityTimer.startTimeout(timeout);
        }
        try {
            serialDevice.writeData(data);
        } catch (MposRuntimeException e) {
            // A failed write is treated as a lost connection, not reported as an error.
            onConnectionLost(true);
        }
    }

    private SerialDataListener responseListener = new SerialDataListener() {

        @Override
        public void onDataReceived(byte[] data) {
            // reset inactivity timer
            inactivityTimer.cancelTimeout();
            // forward the data to the upper layer
            byte[] rawCopy = Arrays.copyOf(data, data.length);
            // The parser gets its own copy, so whatever the listener later does with the passed
            // array cannot change what is parsed.
            context.getPortListener().onDataReceived(data);
            processIncomingData(rawCopy);
        }

        @Override
        public void onError(MposError error) {
            // reset inactivity timer
            inactivityTimer.cancelTimeout();
            // forward the error to the upper layer
            context.getPortListener().onError(error);
        }
    };

    public void processIncomingData(byte[] data) {
        parser.feed(data);

        while (parser.hasResponse()) {
            ApduResponse response = parser.nextResponse();
            ApduResponseChecker status = new ApduResponseChecker(response);
            // Message types 10, 11 and 12 all end the connection. Other responses are left to the
            // upper layer, which already received the raw bytes.
            if (status.isMessageType10() || status.isMessageType11()) {
                onConnectionLost(true);
            } else {
                if (status.isMessageType12()) {
                    onConnectionLost(true);
                }
            }
        }
    }

    protected abstract void onConnectionLost(boolean needsReopen);

    /**
     * Subclasses call this before switching state, and the stop() that setState then calls runs it
     * a second time.
     */
    protected void releaseResources() {
        serialDevice.removeListener(responseListener);
        retryTimer.stop();
        inactivityTimer.shutdown();
    }
}
