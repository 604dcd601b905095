/*
 * Builds this command set's init and link check frames. Both wrap a four-byte ApduCommand header
 * in an IsoBlockFrame with the same two leading bytes, and the two headers share only their last
 * byte.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.iso7816.IsoBlockFrame;

public class VerifoneHandshakeCommands implements HandshakeCommands {

    public byte[] getInitCommand() {
        ApduCommand init = new ApduCommand((byte)0xd0, (byte)0x00, (byte)0x00, (byte)0x01);
        IsoBlockFrame initFrame = new IsoBlockFrame((byte)0x01, (byte)0x00, init.serialize());
        return initFrame.serialize();
    }

    public byte[] getLinkCheckCommand() {
        ApduCommand link_check = new ApduCommand((byte)0xd2, (byte)0x01, (byte)0x01, (byte)0x01);
        IsoBlockFrame initFrame = new IsoBlockFrame((byte)0x01, (byte)0x00, link_check.serialize());
        return initFrame.serialize();
    }

}
