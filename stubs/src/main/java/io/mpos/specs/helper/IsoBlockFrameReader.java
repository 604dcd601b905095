// Stand-in for the host payment SDK's type: collects bytes as they arrive and cuts them into
// ISO 7816-3 block frames; a frame may come split over several reads.
package io.mpos.specs.helper;

import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class IsoBlockFrameReader {

    private byte[] pending = new byte[0];
    private final Queue<IsoBlockFrame> frames = new ArrayDeque<>();

    /**
     * Throws IllegalStateException for a frame whose LRC does not match; that frame is dropped and
     * the bytes after it are kept.
     */
    public void process(byte[] data) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(pending, 0, pending.length);
        joined.write(data, 0, data.length);
        pending = joined.toByteArray();

        while (pending.length >= 4) {
            int frameLength = (pending[2] & 0xFF) + 4;
            if (pending.length < frameLength) {
                return;
            }
            byte[] frame = Arrays.copyOf(pending, frameLength);
            pending = Arrays.copyOfRange(pending, frameLength, pending.length);
            if (IsoBlockFrame.lrc(frame, frameLength - 1) != frame[frameLength - 1]) {
                throw new IllegalStateException("LRC mismatch in frame " + ByteHelper.toHexShortString(frame));
            }
            frames.add(new IsoBlockFrame(frame[0], frame[1], Arrays.copyOfRange(frame, 3, frameLength - 1)));
        }
    }

    public boolean hasCompleteFrame() {
        return !frames.isEmpty();
    }

    public IsoBlockFrame getNextFrame() {
        return frames.poll();
    }
}
