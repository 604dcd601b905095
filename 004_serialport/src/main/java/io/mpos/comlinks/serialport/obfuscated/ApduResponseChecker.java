/*
 * Classifies a parsed APDU response. The status check reads SW1 and SW2, and the message-type
 * checks read byte 4 of the response data once the header check passes.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.specs.iso7816.ApduResponse;

public class ApduResponseChecker {

    private ApduResponse response;
    private byte[] data;

    public ApduResponseChecker(ApduResponse response) {
        this.response = response;
        this.data = response.getData();
    }

    public boolean isSuccess() {
        byte sw1 = response.getSw1();
        byte sw2 = response.getSw2();
        // Success: 0x9000
        return sw1 == (byte) 0x90 && sw2 == (byte) 0x00;
    }

    public boolean isMessageType10() {
        return hasValidHeader() && data[4] == 10;
    }

    public boolean isMessageType11() {
        return hasValidHeader() && data[4] == 11;
    }

    public boolean isMessageType12() {
        return hasValidHeader() && data[4] == 12;
    }

    /**
     * At least five data bytes are required so that data[4] is in range. The cast lets 230 compare
     * correctly against Java's signed byte.
     */
    private boolean hasValidHeader() {
        return data.length >= 5 && data[0] == (byte) 230;
    }
}
