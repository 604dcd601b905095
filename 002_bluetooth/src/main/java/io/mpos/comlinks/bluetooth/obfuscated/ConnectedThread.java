package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;

import io.mpos.errors.ErrorType;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the open socket. It reads on its own thread and hands each chunk to the module, while
 * ExternalCommunicationModule.sendData writes to output.
 */
public final class ConnectedThread extends Thread {
    //===  ATTRIBUTES

    public final ConnectionStateReceiver receiver = new ConnectionStateReceiver(this);

    public volatile boolean cancelled;

    public final InputStream input;
    public final OutputStream output;

    public final BluetoothDevice device;
    public final BluetoothSocket socket;
    public final ConnectionManager manager;

    //===  CONSTRUCT

    public ConnectedThread(ConnectionManager manager, BluetoothSocket socket, BluetoothDevice device) {
        this.manager = manager;

        this.socket = socket;
        this.device = device;

        InputStream tmpInput = null;
        OutputStream tmpOutput = null;

        // A failure here is only logged, and the streams then stay null.
        try {
            tmpInput = socket.getInputStream();
            tmpOutput = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("BluetoothDoctor", "temp sockets not created", e);
        }

        this.input = tmpInput;
        this.output = tmpOutput;
    }

    //===  LIFECYCLE

    @Override
    public final void run() {
        Log.i("BluetoothDoctor", "BEGIN ConnectedThread");

        IntentFilter intentActionFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentActionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Watches for ACL disconnects and the adapter turning off for as long as the connection
        // lives. cancel() unregisters it; a cancel() that came first is repeated, so the receiver
        // does not outlive the connection.
        this.manager.context.registerReceiver(this.receiver, intentActionFilter);
        if (cancelled) cancel();

        byte[] buffer = new byte[1024]; // buffer store for the stream
        int bytes;

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                bytes = input.read(buffer);

                // -1 means the stream has ended; the loop stops without notifying the module.
                if (bytes == -1) break;

                if (bytes == 0) continue;

                if (bytes > buffer.length) {
                    DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "reading from stream yielded incorrect number of bytes: " + bytes);
                    this.manager.module.onError(cause);
                    break;
                }

                // Each chunk is copied out so the next read can reuse the buffer. A 20-byte read,
                // for example, hands on a new 20-byte array.
                byte[] data = new byte[bytes];
                System.arraycopy(buffer, 0, data, 0, bytes);

                this.manager.module.onIncomingData(data);
            } catch (IOException e) {
                // A read failure after cancel() has closed the socket is expected, so it is not
                // logged.
                if (!cancelled)
                    Log.e("BluetoothDoctor", "input stream reading is done.", e);
                break;
            }
        }
    }

    public final void cancel() {
        cancelled = true;
        // Before run() registered it, or after an earlier cancel(), the receiver is not
        // registered, and the socket is still closed.
        try {
            this.manager.context.unregisterReceiver(this.receiver);
        } catch (Exception e) {
            // not registered
        }
        try {
            BluetoothSocket sckt = socket;
            if (sckt != null) sckt.close();
        } catch (Exception e) {
            Log.e("BluetoothDoctor", "close() of connect socket failed", e);
        }
    }
}
