/*
 * Calls the finish listener once the confirmation timeout passes with no newer message. Each
 * messageReceived raises a shared counter and schedules a task that lowers it after the timeout.
 * Only the task that brings the counter to zero calls onFinished, passing null.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.logger.Log;
import io.mpos.shared.communicationmodules.FinishListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionConfirmerWithTimeout {
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private FinishListener finishListener;
    private TimeoutConfig timeoutConfig;

    public ConnectionConfirmerWithTimeout(TimeoutConfig timeoutConfig, FinishListener finishListener) {
        this.timeoutConfig = timeoutConfig;
        this.finishListener = finishListener;
    }

    public void messageReceived() {
        pendingCount.incrementAndGet();
        startTimeout();
    }

    public void stop() {
        scheduler.shutdownNow();
    }

    private void startTimeout() {
        Runnable task = () -> {
            // Example with a 1500 ms timeout and messages at 0 ms and 1000 ms: the count goes 1,
            // then 2, then 1 at 1500 ms and 0 at 2500 ms, which fires the listener.
            if (pendingCount.decrementAndGet() == 0){
                finishListener.onFinished(null);
            }
        };
        Log.i("ConnectionConfirmerWithTimeout", "Message received, starting a timeout");
        scheduler.schedule(task, timeoutConfig.getConfirmationTimeout(), TimeUnit.MILLISECONDS);
    }
}
