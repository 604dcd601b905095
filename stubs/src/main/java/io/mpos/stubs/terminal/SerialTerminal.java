// Stand-in for a card terminal on a serial line: reads ISO 7816-3 block frames from the given
// port (the peer end of a socat pty pair) and answers each with a frame whose INF is 90 00.
package io.mpos.stubs.terminal;

import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialTerminal {

    private static final byte[] ANSWER = new IsoBlockFrame((byte) 0x01, (byte) 0x00, new byte[]{(byte) 0x90, 0x00}).serialize();

    public static void main(String[] args) throws IOException {
        serve(args[0]);
    }

    /**
     * Answers until the line goes away.
     */
    public static void serve(String port) throws IOException {
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        byte[] buffer = new byte[1024];
        try (InputStream in = new FileInputStream(port); OutputStream out = new FileOutputStream(port)) {
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                try {
                    reader.process(Arrays.copyOf(buffer, read));
                } catch (IllegalStateException e) {
                    System.out.println("terminal: " + e.getMessage());
                }
                while (reader.hasCompleteFrame()) {
                    System.out.println("terminal got INF " + ByteHelper.toHexShortString(reader.getNextFrame().getInf()));
                    out.write(ANSWER);
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("terminal: line closed (" + e.getMessage() + ")");
        }
    }
}
