// Stand-in for the host payment SDK's helper.
package io.mpos.shared.helper;

public final class Helper {

    private Helper() {
    }

    /**
     * Runs the task on a new background thread.
     */
    public static void runAsync(Runnable task) {
        new Thread(task, "Helper.runAsync").start();
    }
}
