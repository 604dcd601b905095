// Stand-in for the host payment SDK's type: an ISO 7816-4 command APDU of header only (case 1).
package io.mpos.specs.iso7816;

public class ApduCommand {

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    public byte[] serialize() {
        return new byte[]{cla, ins, p1, p2};
    }
}
