/*
 * Owns a connected socket. run reads up to 1024 bytes at a time and hands each chunk, copied to
 * its exact length, to a ConnectedListener. write queues outgoing bytes on a single-thread
 * executor so callers do not block on the socket. End of stream or a read exception reports
 * connection loss, unless cancel set its flag first, in which case the loop just ends.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectedThread extends Thread {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile boolean cancelled;
    private ConnectedListener listener;
    /**
     * single-threaded {@link Executor} used by {@link #write(byte[])}
     */
    private ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    public ConnectedThread(Socket socket, ConnectedListener listener) {
        this.socket = socket;
        this.listener = listener;
        // If getting a stream fails, the error is only logged and that stream stays null.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException error) {
            Log.e("ConnectedThread", "temp sockets not created", error);
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    @Override
    public void run() {
        Log.i("ConnectedThread", "BEGIN mConnectedThread");
        byte[] buffer = new byte[1024]; // buffer store for the stream
        int bytes; // bytes returned from read()

        while (true) {
            try {
                // Blocks until bytes arrive, the stream ends or the socket is closed.
                bytes = inputStream.read(buffer);
                // -1 means the peer closed the connection.
                if (bytes == -1) {
                    Log.w("ConnectedThread", "Input stream reading returned -1. Triggering connection lost procedures.");
                    notifyConnectionLost();
                    return;
                } else if (bytes == 0) {
                    continue;
                } else if (bytes > 1024) {
                    notifyError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "reading from stream yielded incorrect number of bytes: " + bytes));
                    return;
                }
                // Copied because buffer is reused by the next read; a read of 37 bytes hands on a
                // 37-byte array.
                byte[] cutoff = new byte[bytes];
                System.arraycopy(buffer, 0, cutoff, 0, bytes);
                notifyData(cutoff);
            } catch (Exception ex) {
                // The close in cancel makes read throw; with the flag set this is treated as a
                // deliberate stop and no loss is reported.
                if (cancelled) {
                    Log.e("ConnectedThread", "input stream reading is done, no further handling following.");
                    break;
                }

                Log.e("ConnectedThread", "Input stream reading is done (before). Triggering connection lost procedures.", ex);
                notifyConnectionLost();
                Log.i("ConnectedThread", "Input stream reading is done (after).");
                break;
            }
        }
    }

    public void write(final byte[] buffer) {
        // Writes run in call order on one thread; a failed write is only logged and never reaches
        // the listener.
        writeExecutor.execute(() -> {
            try {
                outputStream.write(buffer);
            } catch (Exception ex) {
                Log.e("ConnectedThread", "Exception during write", ex);
            }
        });
    }

    public void cancel() {
        // The flag is set before closing, so the read exception caused by the close is seen as
        // cancellation. The write thread ends once the writes already queued are done.
        cancelled = true;
        writeExecutor.shutdown();

        Log.i("ConnectedThread", "ConnectedThread#cancel");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("ConnectedThread", "close() of connect mSocket failed", e);
        }
    }

    private void notifyError(MposError error) {
        listener.onReadError(error);
    }

    private void notifyData(byte[] data) {
        listener.onDataReceived(data);
    }

    private void notifyConnectionLost() {
        listener.onConnectionLost();
    }
}
