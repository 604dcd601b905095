// Stand-in for the host payment SDK's type: an ISO 7816-3 T=1 block, NAD PCB LEN INF LRC, the LRC
// being the XOR of all bytes before it.
package io.mpos.specs.iso7816;

public class IsoBlockFrame {

    private final byte nad;
    private final byte pcb;
    private final byte[] inf;

    public IsoBlockFrame(byte nad, byte pcb, byte[] inf) {
        this.nad = nad;
        this.pcb = pcb;
        this.inf = inf;
    }

    public byte[] getInf() {
        return inf;
    }

    public byte[] serialize() {
        byte[] frame = new byte[inf.length + 4];
        frame[0] = nad;
        frame[1] = pcb;
        frame[2] = (byte) inf.length;
        System.arraycopy(inf, 0, frame, 3, inf.length);
        frame[frame.length - 1] = lrc(frame, frame.length - 1);
        return frame;
    }

    public static byte lrc(byte[] bytes, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc ^= bytes[i];
        }
        return lrc;
    }
}
