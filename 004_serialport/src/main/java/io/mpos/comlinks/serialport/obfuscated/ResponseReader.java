/*
 * Buffers raw serial bytes in an IsoBlockFrameReader and turns the INF field of each complete
 * frame into an ApduResponse. Callers feed bytes, then take responses while hasResponse returns
 * true.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.logger.Log;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.ApduResponse;

public class ResponseReader {

    private IsoBlockFrameReader frameReader;

    public ResponseReader() {
        frameReader = new IsoBlockFrameReader();
    }

    public void feed(byte[] data) {
        try {
            frameReader.process(data);
        } catch (Exception e) {
            // Errors are logged and swallowed, so a bad chunk does not throw into the caller's
            // read callback.
            Log.e("ResponseReader", "FrameReader can't process data", e);
        }
    }

    public boolean hasResponse(){
        return frameReader.hasCompleteFrame();
    }

    public ApduResponse nextResponse() {
        return ApduResponse.deserialize(frameReader.getNextFrame().getInf());
    }
}
