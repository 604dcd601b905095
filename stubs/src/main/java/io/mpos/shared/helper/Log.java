// Stand-in for the host payment SDK's logger: hands each line to io.mpos.logger.Log.
package io.mpos.shared.helper;

public final class Log {

    private Log() {
    }

    public static void t(String tag, String message) {
        io.mpos.logger.Log.write("T", tag, message, null);
    }

    public static void d(String tag, String message) {
        io.mpos.logger.Log.write("D", tag, message, null);
    }

    public static void i(String tag, String message) {
        io.mpos.logger.Log.write("I", tag, message, null);
    }

    public static void w(String tag, String message) {
        io.mpos.logger.Log.write("W", tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        io.mpos.logger.Log.write("W", tag, message, throwable);
    }

    public static void e(String tag, String message) {
        io.mpos.logger.Log.write("E", tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        io.mpos.logger.Log.write("E", tag, message, throwable);
    }
}
