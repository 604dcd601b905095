package io.mpos.comlinks.serialport.obfuscated;

/**
 * Holds the various payloads for standard serial commands
 */
public interface HandshakeCommands {

    /**
     * The init command confirms a new connection. The link check is sent when entering the
     * disconnected state.
     */
    public byte[] getInitCommand();

    public byte[] getLinkCheckCommand();
}
