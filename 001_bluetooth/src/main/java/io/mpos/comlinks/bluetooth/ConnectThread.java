package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.text.format.DateUtils;

import io.mpos.comlinks.bluetooth.filter.BluetoothHelper;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;

/**
 * Opens a socket to one device. With reconnect false it makes one attempt, then falls back to the
 * next pending device or reports ACCESSORY_NOT_FOUND. With reconnect true it loops until connected or
 * cancelled.
 */
final class ConnectThread extends Thread {
    private int attempts;
    private BluetoothDevice device;
    private boolean reconnect;
    private volatile BluetoothSocket socket;
    private BluetoothConnectionManager manager;
    private volatile boolean cancelled;

    public ConnectThread(BluetoothConnectionManager manager, BluetoothDevice device, boolean reconnect) {
        this.manager = manager;
        this.device = device;
        this.reconnect = reconnect;
    }

    public final void run() {
        Log.i("BluetoothDoctor", "BEGIN mConnectThread");
        setName("ConnectThread");

        // Cancel discovery before connecting

        // Make a connection to the BluetoothSocket
        final int maxAttempts = 1;
        // An ongoing discovery slows down connection attempts.
        manager.adapter.cancelDiscovery();
        // Used only to log how long the device has been unreachable.
        long downtime = System.currentTimeMillis();
        while ((reconnect || attempts < maxAttempts)) {
            if (cancelled) {
                return;
            }

            attempts++;

            // After a connection loss, wait before trying again.
            if (reconnect) {
                // The sleep is not interrupted by cancel(); the flag is checked once it wakes.
                SystemClock.sleep(5000);
            }

            if (reconnect) {
                Log.i("BluetoothDoctor", "Trying to connect after a connection loss, device=" + BluetoothHelper.describe(device) + ". No signs of life since=" +
                        DateUtils.formatElapsedTime((System.currentTimeMillis() - downtime) / 1000));
            } else {
                Log.i("BluetoothDoctor", "Trying to connect. device=" + BluetoothHelper.describe(device) +
                        " attempts=[" + attempts + "/" + maxAttempts + "]");
            }
            try {
                if (cancelled) {
                    return;
                }
                // Get a BluetoothSocket for a connection with the
                // given BluetoothDevice
                socket = BluetoothHelper.connectSocket(device);
                // Clearing the manager's reference first keeps connected() from cancelling this
                // thread, which would close the socket just opened. The check and the hand-over
                // hold the manager's lock, so a stop() comes either before, and is seen here, or
                // after, and closes the connection.
                synchronized (manager) {
                    manager.connectThread = null;
                    // cancel() may have arrived while connectSocket was blocking.
                    if (cancelled) {
                        if (socket != null) {
                            socket.close();
                        }
                        return;
                    }
                    manager.connected(socket, device);
                }
                return;
            } catch (IOException e) {
                Log.e("BluetoothDoctor", "connect failed. error=" + e.getLocalizedMessage());
            }
        }

        // try the next pending paired device, if any
        if (manager.pendingDevices.size() > 0) {
            final BluetoothDevice pairedDevice = (BluetoothDevice) manager.pendingDevices.remove(0);
            manager.connectTo(pairedDevice, false);
        } else {
            manager.reportError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND,
                    "Connecting failed! devices=" + BluetoothHelper.describe(device) +
                            " Perhaps the device(s) is/are off or in pairing mode. You may also want to specify a name or MAC filter if it is the wrong device."));
        }
    }

    /**
     * Closing the socket makes a blocking connect fail with IOException.
     */
    public final void cancel() {
        cancelled = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("BluetoothDoctor", "close() of connect socket failed", e);
        }
    }
}
