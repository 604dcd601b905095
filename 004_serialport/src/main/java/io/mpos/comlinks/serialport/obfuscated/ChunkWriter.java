/*
 * Splits one byte array into fixed-size pieces and writes them to a jssc serial port, one piece
 * per call. Callers set the data, then call writeNextChunk until isDone returns true.
 */
package io.mpos.comlinks.serialport.obfuscated;

import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;

public class ChunkWriter {

    private SerialPort serialPort;
    private byte[] data;
    private int offset;
    private int chunkSize;

    public ChunkWriter(SerialPort serialPort, final int chunkSize) {
        this.serialPort = serialPort;
        this.chunkSize = chunkSize;
    }

    public void setData(byte[] data) {
        this.data = data;
        offset = 0;
    }

    public boolean writeNextChunk() throws SerialPortException {
        if (data == null) {
            return false;
        }
        if (offset >= data.length) {
            return false;
        }
        // With chunkSize 1024 and 2500 bytes, successive calls write bytes 0-1023, then 1024-2047,
        // then 2048-2499.
        int end = Math.min(offset + chunkSize, data.length);
        byte[] chunk = Arrays.copyOfRange(data, offset, end);
        boolean result = serialPort.writeBytes(chunk);
        // The offset advances even when writeBytes returns false, so a failed chunk is never
        // retried.
        offset = end;
        return result;
    }

    public boolean isDone() {
        if (data == null) {
            return true;
        }
        return offset == data.length;
    }
}
