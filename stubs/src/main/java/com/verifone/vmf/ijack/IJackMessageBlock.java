// Stand-in for the Verifone E105 audio-jack library: one block on the audio link,
// SEQ FLAGS LEN PAYLOAD CHECK, FLAGS bit 0 marking the last block of a message and CHECK the XOR of
// the bytes before it.
package com.verifone.vmf.ijack;

import java.util.Arrays;

public class IJackMessageBlock {

    static final int MAX_PAYLOAD = 64;
    private static final int LAST = 0x01;

    private final byte[] data;

    public IJackMessageBlock(byte[] data) {
        this.data = data;
    }

    IJackMessageBlock(int sequence, boolean last, byte[] payload) {
        data = new byte[payload.length + 4];
        data[0] = (byte) sequence;
        data[1] = (byte) (last ? LAST : 0);
        data[2] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 3, payload.length);
        data[data.length - 1] = check(data);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * All bytes that the header announces are there.
     */
    public boolean isComplete() {
        return data != null && data.length >= 4 && data.length == (data[2] & 0xFF) + 4;
    }

    public boolean isValid() {
        return isComplete() && (data[2] & 0xFF) <= MAX_PAYLOAD && check(data) == data[data.length - 1];
    }

    public boolean isLast() {
        return (data[1] & LAST) != 0;
    }

    byte[] getPayload() {
        return Arrays.copyOfRange(data, 3, data.length - 1);
    }

    private static byte check(byte[] block) {
        byte check = 0;
        for (int i = 0; i < block.length - 1; i++) {
            check ^= block[i];
        }
        return check;
    }
}
