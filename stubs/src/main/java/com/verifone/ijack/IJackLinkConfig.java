// Stand-in for the Verifone E105 audio-jack library: the audio link settings a search finds.
package com.verifone.ijack;

public class IJackLinkConfig {

    public int headBuffer;
}
