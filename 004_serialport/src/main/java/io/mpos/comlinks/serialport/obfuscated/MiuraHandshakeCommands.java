/*
 * Builds the two handshake frames for this command set. Each wraps a four-byte ApduCommand header
 * in an IsoBlockFrame built with the same two leading bytes, and the two commands differ only in
 * the second and fourth header bytes.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.iso7816.IsoBlockFrame;

public class MiuraHandshakeCommands implements HandshakeCommands {

    public byte[] getInitCommand() {
        ApduCommand serialSetup = new ApduCommand((byte)0xD0, (byte)0x00, (byte)0x00, (byte)0x00);
        IsoBlockFrame setupFrame = new IsoBlockFrame((byte)0x01, (byte)0x00, serialSetup.serialize());
        return setupFrame.serialize();
    }

    public byte[] getLinkCheckCommand() {
        ApduCommand serialSetup = new ApduCommand((byte)0xD0, (byte)0xC0, (byte)0x00, (byte)0x10);
        IsoBlockFrame setupFrame = new IsoBlockFrame((byte)0x01, (byte)0x00, serialSetup.serialize());
        return setupFrame.serialize();
    }
}
