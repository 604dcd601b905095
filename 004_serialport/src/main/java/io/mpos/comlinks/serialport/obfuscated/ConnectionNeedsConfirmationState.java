/*
 * Confirms a freshly opened port. Start registers a response parser, arms a ping timeout and
 * writes the init command. Each success response cancels that timeout and informs the confirmation
 * timer; once the timer confirms, the state moves to ConnectedSetupState and reports connected. A
 * second ping timeout or a port error instead closes the port, moves to DisconnectedState and
 * reports an error. Data sent while confirming is dropped with a warning.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Confirms the connection by sending the init command and waiting for an
 * acknowledgement. A ping that times out is retried once after a port reset.
 */
public class ConnectionNeedsConfirmationState implements DoctorState {

    private final static String logTag = "ConnectionNeedsConfirmationConnectionState";

    private DoctorContext context;
    private SerialPortDevice serialDevice;
    private ConnectionConfirmerWithTimeout confirmationTimer;

    private ResponseReader parser;

    /**
     * Handle to the pending ping timeout, replaced each time a ping is sent; cancelled on success,
     * on abort and on stop.
     */
    private ScheduledFuture<?> pingTask;
    /**
     * Timeouts seen so far; reset to zero on every start.
     */
    private int pingCount;

    @Override
    public void start(DoctorContext context, SerialPortDevice serialDevice) {
        Log.i(logTag, "Starting state " + logTag);
        this.context = context;
        this.serialDevice = serialDevice;
        // onConfirmed is called through the ConnectionConfirmerWithTimeout, which receives acks
        // through messageReceived(). The callback argument is ignored.
        this.confirmationTimer = new ConnectionConfirmerWithTimeout(context.getTimings(), (x) -> onConfirmed());
        this.parser = new ResponseReader();
        this.serialDevice.addListener(responseListener);
        this.pingCount = 0;
        // Listener and parser are in place before the first ping is written, so an early reply is
        // not missed.
        startConfirmation();
    }

    @Override
    public void stop() {
        Log.i(logTag, "Stopping state " + logTag);
        stopTimers();
    }

    @Override
    public void sendData(byte[] data, boolean includeInactivityTimeout) {
        Log.w(logTag, "Trying to send data while waiting for link confirmation");
    }

    private void startConfirmation() {
        // The timeout is armed before the write, so if the write fails and the state aborts,
        // stopTimers can still cancel it.
        schedulePingTimeout();
        sendPing();
    }

    private void sendPing() {
        try {
            HandshakeCommands commands = context.getCommands();
            serialDevice.writeData(commands.getInitCommand());
        } catch (MposRuntimeException e) {
            onError(e.getError());
        }
    }

    private void schedulePingTimeout() {
        Runnable timeoutTask = () -> onPingTimeout();
        // Delay in milliseconds, taken from getConfirmationTimeout. The executor is shut down at
        // once: it still runs the scheduled task, and its thread then ends.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        pingTask = executor.schedule(timeoutTask, context.getTimings().getConfirmationTimeout(), TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    private void onPingTimeout() {
        pingCount++;
        Log.i(logTag, "Confirm ping timed out, count " + pingCount);
        // Give two attempts before canceling
        if (pingCount < 2) {
            // Trace: the first timeout makes pingCount 1, so the port is reset and a new ping goes
            // out with a fresh timeout; a second timeout makes it 2 and confirmation is abandoned.
            serialDevice.resetPort();
            startConfirmation();
        } else {
            // The port is closed before DisconnectedState starts, and that state writes its link
            // check only while isConnected still reports true.
            abortConfirmation();
            context.setState(new DisconnectedState());
            context.getPortListener().onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED));
        }
    }

    /**
     * Handles both a failed init write and errors from the device listener; unlike a timeout, an
     * error is never retried.
     */
    private void onError(MposError error) {
        Log.i(logTag, "Error occurred during confirmation phase");
        abortConfirmation();
        context.setState(new DisconnectedState());
        context.getPortListener().onError(error);
    }

    private void onConfirmed() {
        Log.i(logTag, "Timeout is out and no others are waiting, connection confirmed!");
        stopTimers();
        // The state is switched before onConnected, so the module's success callback already finds
        // ConnectedSetupState handling sends.
        context.setState(new ConnectedSetupState());
        context.getPortListener().onConnected();
    }

    private SerialDataListener responseListener = new SerialDataListener() {

        @Override
        public void onDataReceived(byte[] data) {
            parser.feed(data);
            while (parser.hasResponse()) {
                ApduResponse response = parser.nextResponse();
                ApduResponseChecker status = new ApduResponseChecker(response);
                // Each success response cancels the ping timeout and counts as an acknowledgement;
                // other responses are ignored while confirming.
                if (status.isSuccess()) {
                    pingTask.cancel(true);
                    confirmationTimer.messageReceived();
                }
            }
        }

        @Override
        public void onError(MposError error) {
            ConnectionNeedsConfirmationState.this.onError(error);
        }
    };

    private void abortConfirmation() {
        serialDevice.closePort();
        stopTimers();
    }

    private void stopTimers() {
        serialDevice.removeListener(responseListener);
        if (pingTask != null) {
            pingTask.cancel(true);
        }
        confirmationTimer.stop();
    }
}
