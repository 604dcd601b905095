package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.logger.Log;

/**
 * Sleeps without throwing, so a ConnectThread that is woken early just checks its cancel flag.
 */
public class ThreadHelper {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.i("ThreadHelper", "sleep interrupted");
        }
    }
}
