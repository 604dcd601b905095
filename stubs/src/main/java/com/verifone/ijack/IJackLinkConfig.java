// Stand-in for the Verifone E105 audio-jack library: the audio link settings a search finds.
package com.verifone.ijack;

public class IJackLinkConfig {

    /**
     * Milliseconds of lead-in before each block is played.
     */
    public int headBuffer;
}
