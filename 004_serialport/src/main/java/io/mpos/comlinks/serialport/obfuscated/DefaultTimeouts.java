/*
 * Fixed timing values for the serial link. The values read by the shown code (disconnect check,
 * ping delay and interval, confirmation timeout, read interval) are used as milliseconds.
 */
package io.mpos.comlinks.serialport.obfuscated;

public class DefaultTimeouts implements TimeoutConfig {

    @Override
    public int getDisconnectCheckInterval() {
        return 4000;
    }

    @Override
    public int getPingInitialDelay() {
        return 15000;
    }

    @Override
    public int getPingInterval() {
        return 8000;
    }

    @Override
    public int getConfirmationTimeout() {
        return 1500;
    }

    @Override
    public int getResponseTimeout() {
        return 2000;
    }

    @Override
    public int getWriteDelay() {
        return 200;
    }

    @Override
    public int getCommandTimeout() {
        return 5000;
    }

    @Override
    public int getReadInterval() {
        return 150;
    }
}
