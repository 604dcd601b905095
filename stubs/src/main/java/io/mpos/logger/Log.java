// Stand-in for the host payment SDK's logger: writes each line to standard error.
package io.mpos.logger;

public final class Log {

    private Log() {
    }

    public static void i(String tag, String message) {
        write("I", tag, message, null);
    }

    public static void w(String tag, String message) {
        write("W", tag, message, null);
    }

    public static void e(String tag, String message) {
        write("E", tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        write("E", tag, message, throwable);
    }

    public static void write(String level, String tag, String message, Throwable throwable) {
        System.err.println(level + "/" + tag + ": " + message + (throwable != null ? " (" + throwable + ")" : ""));
    }
}
