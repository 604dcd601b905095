/*
 * Runs while the link is down. It pings the device on a fixed schedule and watches the replies.
 * Incoming bytes pass through a ResponseReader, and each 0x9000 response feeds a
 * ConnectionConfirmerWithTimeout. Once the confirmation timeout passes after the last such reply,
 * the context switches to ConnectedState. A reported read error, or a failed temporary close,
 * switches it to DisconnectedState instead. Both exits run cleanup, which shuts down the ping
 * scheduler, so an instance can be started only once.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.logger.Log;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * State that keeps pinging the device and, if configured, reopens the port before each ping.
 * Data sent while in this state is dropped.
 */
public class DisconnectedTryReconnectingState implements DoctorState {

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private DoctorContext context;
    private SerialPortDevice serialPort;
    /**
     * Runs on the port's read thread. Only successful responses count, so other replies and
     * incomplete frames never reach the confirmer.
     */
    private SerialDataListener listener = new SerialDataListener() {
        @Override
        public void onDataReceived(final byte[] data) {
            reader.feed(data);
            while (reader.hasResponse()) {
                ApduResponse response = reader.nextResponse();
                ApduResponseChecker checker = new ApduResponseChecker(response);
                if (checker.isSuccess()) {
                    confirmer.messageReceived();
                }
            }
        }

        @Override
        public void onError(MposError error) {
            DisconnectedTryReconnectingState.this.onError(error);
        }
    };
    private ConnectionConfirmerWithTimeout confirmer;
    /**
     * Volatile because the ping task replaces the reader on the scheduler thread while the
     * listener reads it on the port's read thread.
     */
    private volatile ResponseReader reader;
    private boolean reconnectOnStart;

    public DisconnectedTryReconnectingState(boolean reconnectOnStart) {
        this.reconnectOnStart = reconnectOnStart;
    }

    @Override
    public void start(final DoctorContext context, final SerialPortDevice serialPort) {
        Log.i("DisconnectedTryReconnectingConnectionState", "Starting state DisconnectedTryReconnectingConnectionState");
        this.serialPort = serialPort;
        this.context = context;
        // This callback is the only path to onReconnected.
        this.confirmer = new ConnectionConfirmerWithTimeout(this.context.getTimings(),
                result -> onReconnected());
        this.reader = new ResponseReader();
        this.serialPort.addListener(listener);
        // Pinging is scheduled before the port is closed. The first run waits the initial ping
        // delay (15000 ms by default), so the port stays closed until then.
        schedulePinging();
        if (reconnectOnStart) {
            closePortTemporarily();
        }
    }

    @Override
    public void stop() {
        Log.i("DisconnectedTryReconnectingConnectionState", "Stopping state DisconnectedConnectionState");
        cleanup();
    }

    @Override
    public void sendData(final byte[] data, final boolean includeInactivityTimeout) {
        // The data is logged and dropped; nothing is queued for after reconnection.
        Log.w("DisconnectedTryReconnectingConnectionState", "Trying to send data while trying to reconnect");
    }

    /**
     * Closes the port but keeps its instance, so resetPort can reopen it on the next ping run. A
     * failure here moves to DisconnectedState.
     */
    private void closePortTemporarily() {
        try {
            serialPort.closePortTemporarily();
            Log.i("DisconnectedTryReconnectingConnectionState", "Port has been temporarily closed...");
        } catch (MposRuntimeException ex) {
            onError(ex.getError());
        }

    }

    private void schedulePinging() {
        // With reconnectOnStart, each run first reopens the port; otherwise each run only writes
        // the ping.
        Runnable task = reconnectOnStart ? reopenAndPingRunnable() : pingRunnable();
        Log.i("DisconnectedTryReconnectingConnectionState", "Scheduling pinging");
        int initialDelay = context.getTimings().getPingInitialDelay();
        int delay = context.getTimings().getPingInterval();
        // A fixed delay counts from the end of each run. With the default timings, runs start at
        // 15000 ms and then about every 8000 ms plus the run time.
        scheduler.scheduleWithFixedDelay(task, initialDelay, delay, TimeUnit.MILLISECONDS);
    }

    private void onReconnected() {
        Log.i("DisconnectedTryReconnectingConnectionState", "Looks like meat's back on the menu, boys");
        cleanup();
        context.setState(new ConnectedState());
        context.getPortListener().onConnected();
    }

    private void onError(MposError error) {
        Log.i("DisconnectedTryReconnectingConnectionState", "An error occurred!");
        cleanup();
        context.setState(new DisconnectedState());
        context.getPortListener().onError(error);
    }

    /**
     * shutdownNow also interrupts a ping run in progress. stop, onReconnected and onError all end
     * here.
     */
    private void cleanup() {
        serialPort.removeListener(listener);
        scheduler.shutdownNow();
        confirmer.stop();
    }

    private Runnable reopenAndPingRunnable() {
        return () -> {
            Log.i("DisconnectedTryReconnectingConnectionState", "Trying to open the port before pinging");
            try {
                // A fresh reader drops any partial frame bytes left over from the previous
                // attempt.
                this.reader = new ResponseReader();
                serialPort.resetPort();
                Log.i("DisconnectedTryReconnectingConnectionState", "Port reopened, sending a ping message...");
                HandshakeCommands commands = context.getCommands();
                serialPort.writeData(commands.getInitCommand());
                Log.i("DisconnectedTryReconnectingConnectionState", "Ping message sent");
                // isAvailable returns the flag set on the port's write thread, so it may still
                // hold the result of an earlier write. When it is false, the port is closed again
                // and the next run reopens it.
                if(!this.serialPort.isAvailable()) {
                    Log.i("DisconnectedTryReconnectingConnectionState",
                            "Last write failed. Closing serial port temporarily");
                    // A failure inside closePortTemporarily is caught there and leads to onError,
                    // not to the catch below.
                    closePortTemporarily();
                }

            } catch (MposRuntimeException ex) {
                Log.i("DisconnectedTryReconnectingConnectionState", "Cannot reopen port and write, this is not unexpected, we try again later");
            }
        };
    }

    private Runnable pingRunnable() {
        return () -> {
            Log.i("DisconnectedTryReconnectingConnectionState", "Sending a ping message without reopen port...");
            HandshakeCommands commands = context.getCommands();
            try {
                serialPort.writeData(commands.getInitCommand());
            } catch (MposRuntimeException ex) {
                // Swallowed so the task keeps running, as in reopenAndPingRunnable.
                Log.i("DisconnectedTryReconnectingConnectionState", "Cannot write the ping, we try again later");
            }
        };
    }
}
