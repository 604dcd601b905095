/*
 * Polls the port's isReady on a fixed delay and calls the callback each time it returns false.
 * Polling continues after a detection, so the callback repeats every interval until stop is
 * called.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.logger.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Periodically checks whether the serial port has been disconnected.
 */
public class DisconnectionDetector {

    private SerialPortDevice serialPort;
    private TimeoutConfig timeoutConfig;
    private DisconnectionCallback callback;
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public DisconnectionDetector(SerialPortDevice serialPort, TimeoutConfig timeoutConfig, DisconnectionCallback callback) {
        this.serialPort = serialPort;
        this.timeoutConfig = timeoutConfig;
        this.callback = callback;
    }

    public void start() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!serialPort.isReady()) {
                    callback.disconnectDetected();
                }
            }
        };
        int checkInterval = timeoutConfig.getDisconnectCheckInterval();
        // The first check also waits one full interval: 4000 ms with both shown timing sets.
        scheduler.scheduleWithFixedDelay(task, checkInterval, checkInterval, TimeUnit.MILLISECONDS);
        Log.i("DisconnectionDetector", "Start checking for disconnect with interval " + checkInterval);
    }

    public void stop() {
        // shutdownNow also interrupts a check in progress. The detector cannot be started again
        // afterwards.
        scheduler.shutdownNow();
    }

    public interface DisconnectionCallback {
        void disconnectDetected();
    }
}
