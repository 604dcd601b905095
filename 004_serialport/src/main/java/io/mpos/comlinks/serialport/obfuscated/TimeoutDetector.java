/*
 * Runs a single one-shot timeout. startTimeout schedules the callback after the given
 * milliseconds, replacing any pending one, and cancelTimeout withdraws it. Once the callback
 * fires, the scheduler is shut down, so later startTimeout calls are ignored.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.logger.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Small helper to manage timeouts, after a timer expired the callback will be triggered, otherwise it can be
 * cancelled.
 */
public class TimeoutDetector {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private TimeoutCallback callback;
    private Future<Void> timeoutFuture;
    private final Callable<Void> timeoutTask = new Callable<Void>() {
        @Override
        public Void call() {
            Log.i("TimeoutDetector", "Timeout expired, triggering callback");
            // The scheduler is shut down before the callback runs, so a startTimeout made from
            // inside the callback is ignored.
            scheduler.shutdown();
            if (callback != null) {
                callback.timeoutDetected();
            }
            return null;
        }
    };

    /**
     * @param callback the callback which will be triggered on timeout
     */
    public TimeoutDetector(TimeoutCallback callback) {
        this.callback = callback;
    }

    public void startTimeout(int commandTimeout) {
        if (scheduler.isShutdown()) {
            Log.w("TimeoutDetector", "Timeout tracker is already shutdown, ignoring scheduling");
            return;
        }
        // Locking on the scheduler keeps cancel-and-reschedule from interleaving with
        // cancelTimeout. Example: startTimeout(5000) at 0 ms and again at 3000 ms cancels the
        // first timeout, so the callback fires at 8000 ms.
        synchronized (scheduler) {
            if (timeoutFuture != null) {
                // cancel(false) lets a timeout that is already running finish its callback.
                timeoutFuture.cancel(false);
            }
            timeoutFuture = scheduler.schedule(timeoutTask, commandTimeout, TimeUnit.MILLISECONDS);
            Log.i("TimeoutDetector", "Request to process message with timeout (" + commandTimeout + "), scheduling new future " + timeoutFuture);
        }
    }

    public void cancelTimeout() {
        synchronized (scheduler) {
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                Log.i("TimeoutDetector", "Request to cancel timeout, invalidating future " + timeoutFuture);
                timeoutFuture = null;
            }
        }
    }

    public void shutdown() {
        cancelTimeout();
        // Unlike the shutdown in the timeout task, shutdownNow also drops tasks that have not run
        // yet.
        scheduler.shutdownNow();
    }

    public interface TimeoutCallback {
        void timeoutDetected();

    }
}
