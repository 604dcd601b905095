// Stand-in for the host payment SDK's helper.
package io.mpos.specs.helper;

public final class ByteHelper {

    private static final int SHORT_LENGTH = 64;

    private ByteHelper() {
    }

    /**
     * Hex bytes separated by spaces; past 64 bytes the rest is only counted.
     */
    public static String toHexShortString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < Math.min(bytes.length, SHORT_LENGTH); i++) {
            if (i > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02X", bytes[i]));
        }
        if (bytes.length > SHORT_LENGTH) {
            hex.append(" ... (").append(bytes.length).append(" bytes)");
        }
        return hex.toString();
    }
}
