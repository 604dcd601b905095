// Stand-in for the Verifone E105 audio-jack library: a message on the audio link, split into
// blocks of at most 64 bytes to send, or joined again from the blocks received.
package com.verifone.vmf.ijack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IJackMessage implements Iterable<IJackMessageBlock> {

    private final List<IJackMessageBlock> blocks = new ArrayList<>();

    public IJackMessage() {
    }

    public IJackMessage(byte[] data) {
        int offset = 0;
        do {
            int end = Math.min(offset + IJackMessageBlock.MAX_PAYLOAD, data.length);
            blocks.add(new IJackMessageBlock(blocks.size(), end == data.length, Arrays.copyOfRange(data, offset, end)));
            offset = end;
        } while (offset < data.length);
    }

    public void addBlock(IJackMessageBlock block) {
        blocks.add(block);
    }

    public boolean isComplete() {
        return !blocks.isEmpty() && blocks.get(blocks.size() - 1).isLast();
    }

    public byte[] getData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (IJackMessageBlock block : blocks) {
            byte[] payload = block.getPayload();
            data.write(payload, 0, payload.length);
        }
        return data.toByteArray();
    }

    public void clear() {
        blocks.clear();
    }

    @Override
    public Iterator<IJackMessageBlock> iterator() {
        return blocks.iterator();
    }
}
