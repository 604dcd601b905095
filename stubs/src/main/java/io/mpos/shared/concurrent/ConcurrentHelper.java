// Stand-in for the host payment SDK's helper. Without the host's main thread, the exception goes
// to the default uncaught exception handler, as an exception escaping that thread would.
package io.mpos.shared.concurrent;

public final class ConcurrentHelper {

    private ConcurrentHelper() {
    }

    public static void throwUncaughtExceptionOnMainThread(Exception exception) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), exception);
        } else {
            exception.printStackTrace();
        }
    }
}
