/*
 * Reads bytes from a connected Bluetooth socket on its own thread and passes each chunk to the
 * manager's callback. Writes go straight to the socket's output stream from the caller's thread.
 * BluetoothConnectionManager.connected() builds and starts it, and cancel() ends it by closing the
 * socket, which makes the blocking read fail. While it runs, it listens for ACL disconnect
 * broadcasts. One for its own device that arrives while the manager is CONNECTED tears down the
 * manager's threads, reports the device as connected but unavailable, and calls connectTo with
 * reconnect true, so ConnectThread keeps retrying.
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.mpos.comlinks.bluetooth.filter.BluetoothHelper;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ConnectedThread
        extends Thread {
    final BluetoothConnectionManager manager;
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        private ConnectedThread owner = ConnectedThread.this;

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothConnectionManager manager = owner.manager;
            BluetoothDevice ownerDevice = owner.device;
            Log.i("BluetoothDoctor", "receiving a acl disconnect. Trouble ahead. state=" + manager.state + " device=" + BluetoothHelper.describe(device));
            // All three checks must pass. A broadcast for another device, or one that arrives
            // after the state has left CONNECTED, is only logged above. This includes a repeated
            // broadcast after this handler set STATE_NONE.
            if ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                    && (owner.device.equals(device))
                    && (owner.manager.state == BluetoothConnectionManager.STATE_CONNECTED)) {
                Log.i("BluetoothDoctor", "lost connection to device=" + BluetoothHelper.describe(ownerDevice));
                // The state is set to NONE first, so the read loop's state check stops delivering
                // data and any later broadcast fails the check above.
                manager.setState(BluetoothConnectionManager.STATE_NONE);
                // Cancel any thread currently running a connection
                if (manager.connectedThread != null) {
                    // manager.connectedThread is normally this receiver's owner, so this cancel()
                    // unregisters the receiver that is running and closes the owner's socket.
                    manager.connectedThread.cancel();
                    manager.connectedThread = null;
                }
                // Cancel the thread that completed the connection
                if (manager.connectThread != null) {
                    manager.connectThread.cancel();
                    manager.connectThread = null;
                }
                if (manager.callback != null) {
                    manager.callback.onConnectedButUnavailable(BluetoothHelper.describe(ownerDevice));
                }

                // With reconnect true, ConnectThread sleeps 5000 ms before each attempt and loops
                // with no attempt limit until it connects or is cancelled.
                manager.connectTo(ownerDevice, true);
            }
        }
    };
    BluetoothDevice device;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile boolean cancelled;
    private BluetoothSocket socket;

    public ConnectedThread(BluetoothConnectionManager manager, BluetoothSocket socket, BluetoothDevice device) {
        this.manager = manager;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        this.device = device;
        // Get the BluetoothSocket input and output streams
        try {
            // If either stream cannot be obtained, the error is only logged and the matching field
            // stays null.
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("BluetoothDoctor", "temp sockets not created", e);
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    public final void run() {
        Log.i("BluetoothDoctor", "BEGIN mConnectedThread");
        // One 1024-byte buffer is reused for every read. Each chunk is copied out before delivery,
        // so the next read cannot overwrite the array the callback received.
        byte[] buffer = new byte[1024];
        int bytes;
        IOException e;
        // Registered when the thread runs. cancel() unregisters it; a cancel() that came first is
        // repeated, so the receiver does not outlive the thread.
        manager.context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        if (cancelled) {
            cancel();
        }
        while (true) {
            try {
                // read() blocks until data arrives. A return of -1 (end of stream) ends the thread
                // without logging.
                bytes = inputStream.read(buffer);
                if (bytes == -1) {
                    return;
                }
            } catch (IOException readException) {
                // This includes the IOException that cancel() causes by closing the socket.
                e = readException;
                break;
            }

            // A zero-length read delivers nothing and the loop reads again.
            if (bytes == 0) continue;

            try {
                if (bytes > 1024) {
                    final DefaultMposError error = new DefaultMposError(ErrorType.ACCESSORY_ERROR,
                            "reading from stream yielded incorrect number of bytes: " + bytes);
                    manager.callback.onError(error);
                    return;
                }
                // Hand a copy of the read bytes to the callback
                byte[] copy = new byte[bytes];
                System.arraycopy(buffer, 0, copy, 0, bytes);
                synchronized (this) {
                    // Data read after the manager has left STATE_CONNECTED, for example after
                    // stop() or a disconnect broadcast, is dropped and the thread ends.
                    if (manager.state != BluetoothConnectionManager.STATE_CONNECTED) {
                        return;
                    }
                }
                manager.callback.onIncomingData(copy);
            } catch (IOException e2) {
                e = e2;
                break;
            }
        }
        // After cancel(), the read failure is expected, so it is logged only when the thread was
        // not cancelled.
        if (!cancelled) {
            Log.e("BluetoothDoctor", "input stream reading is done.", e);
        }
        return;
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    public final void write(byte[] buffer) {
        try {
            // Failures are logged and swallowed, so BluetoothConnectionManager.write() and its
            // callers never see a write error.
            outputStream.write(buffer);
        } catch (Exception e) {
            Log.e("BluetoothDoctor", "Exception during write", e);
        }
    }

    public final void cancel() {
        cancelled = true;
        // Unregistered before the socket is closed. Before run() registered it, or after an
        // earlier cancel(), it is not registered, and the socket is still closed.
        try {
            // The receiver is registered in run(), not in the constructor. The catch covers a
            // cancel() that comes before run() registers it, or a second cancel().
            manager.context.unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
            // not registered
        }
        try {
            if (socket != null) {
                // Closing the socket unblocks the read in run(), so the loop leaves through its
                // IOException path.
                socket.close();
            }
        } catch (Exception e) {
            Log.e("BluetoothDoctor", "close() of connect socket failed", e);
        }
    }
}
