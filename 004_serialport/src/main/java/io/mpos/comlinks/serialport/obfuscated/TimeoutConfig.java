/*
 * Declares eight int getters through which an implementation supplies each wait and interval a
 * serial link uses, from disconnect checks and pings to writes, commands and reads.
 */
package io.mpos.comlinks.serialport.obfuscated;

/**
 * Timings of a serial link, all in milliseconds.
 */
public interface TimeoutConfig {

    public int getDisconnectCheckInterval();

    public int getPingInitialDelay();

    public int getPingInterval();

    public int getConfirmationTimeout();

    public int getResponseTimeout();

    public int getWriteDelay();

    public int getCommandTimeout();

    public int getReadInterval();
}
