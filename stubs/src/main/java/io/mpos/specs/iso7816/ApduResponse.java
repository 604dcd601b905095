// Stand-in for the host payment SDK's type: an ISO 7816-4 response APDU, its data followed by the
// status words SW1 SW2.
package io.mpos.specs.iso7816;

import java.util.Arrays;

public class ApduResponse {

    private final byte[] data;
    private final byte sw1;
    private final byte sw2;

    public ApduResponse(byte[] data, byte sw1, byte sw2) {
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public static ApduResponse deserialize(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("A response APDU needs at least SW1 and SW2");
        }
        int length = bytes.length;
        return new ApduResponse(Arrays.copyOf(bytes, length - 2), bytes[length - 2], bytes[length - 1]);
    }

    public byte[] getData() {
        return data;
    }

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }
}
