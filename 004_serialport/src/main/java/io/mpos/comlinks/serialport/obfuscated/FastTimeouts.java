package io.mpos.comlinks.serialport.obfuscated;

/**
 * Identical to DefaultTimeouts except the read poll, which runs every 15 ms instead of 150 ms.
 */
public class FastTimeouts implements TimeoutConfig {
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
        return 15;
    }
}
