/*
 * Opens an RFCOMM socket to one device on its own thread. It retries a fixed number of times, or
 * keeps retrying without end in reconnect mode. On success it passes the socket to
 * ConnectionManager.onSocketConnected. After the normal attempts run out, it moves on to the next
 * candidate in manager.devices, or reports ACCESSORY_NOT_FOUND if none is left. Other threads stop
 * it through cancel().
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.text.format.DateUtils;

import io.mpos.errors.ErrorType;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

import java.io.IOException;

public final class ConnectThread extends Thread {
    //===  ATTRIBUTES

    public final BluetoothDevice device;

    public final ConnectionManager manager;
    /**
     * When true, the retry loop has no limit and waits before each try; it ends only on success or
     * cancel.
     */
    public final boolean reconnect;

    public volatile boolean cancelled;
    public volatile BluetoothSocket socket;

    /**
     * Counts the tries made so far; the attempt log shows it as "n/3" in normal mode.
     */
    public int attempts;

    //===  CONSTRUCT

    public ConnectThread(ConnectionManager manager, BluetoothDevice device, boolean reconnect) {
        this.manager = manager;
        this.device = device;
        this.reconnect = reconnect;
    }

    //===  LIFECYCLE

    @Override
    public final void run() {
        Log.i("BluetoothDoctor", "BEGIN ConnectThread");

        int MAX_ATTEMPTS = 3; // number of connection attempts before giving up, unless reconnecting
        int WAIT_IN_S = 10;
        setName("ConnectThread");

        // Cancel discovery before connecting
        manager.adapter.cancelDiscovery();

        final long pairStartTimestamp = System.currentTimeMillis();

        // Normal mode tries with attempts at 0, 1 and 2, so three tries in all, then leaves the
        // loop; in reconnect mode this condition is always true.
        while (attempts < MAX_ATTEMPTS || reconnect) {
            if (cancelled) return;
            attempts++;

            if (reconnect) {
                // The 10 s wait comes before every reconnect try, including the first, so the link
                // is never reopened straight after it drops.
                SystemClock.sleep(WAIT_IN_S * 1000);
                Log.i("BluetoothDoctor", "Trying to connect after a connection loss, device=" + manager.helper.describeDevice(device) + ". No signs of life since=" + DateUtils.formatElapsedTime((System.currentTimeMillis() - pairStartTimestamp) / 1000));
            } else {
                Log.i("BluetoothDoctor", "Trying to connect. device=" + manager.helper.describeDevice(device) + " attempts=[" + attempts + "/" + MAX_ATTEMPTS + "]");
            }

            try {
                if (cancelled) return;
                BluetoothSocket tmp = device.createRfcommSocketToServiceRecord(BluetoothDeviceSorter.sppUuid);
                // This is a blocking call and will only return on a
                // successful connection or an exception, which closes the socket
                try {
                    tmp.connect();
                } catch (IOException e) {
                    tmp.close();
                    throw e;
                }
                // The socket is stored so cancel() can close it; connectThread is cleared under
                // the lock, so onSocketConnected finds nothing to cancel and does not close this
                // new socket.
                socket = tmp;
                synchronized (manager) {
                    manager.connectThread = null;
                }

                // Handles a cancel that arrived while connect() was blocking: the socket is closed
                // and the manager is never told.
                if (cancelled) {
                    if (tmp == null) return;
                    tmp.close();
                    return;
                }
                manager.onSocketConnected(tmp, device);
                return;
            } catch (IOException e) {
                Log.e("BluetoothDoctor", "connect failed. error=" + e.getLocalizedMessage());
            }
        }

        // Reached only after three failed normal tries; a cancelled thread returns from inside the
        // loop and never gets here.
        if (!this.reconnect && attempts >= MAX_ATTEMPTS) {
            if (manager.devices.size() > 0) {
                // For example, if the sorted candidates were [B, A, C] and B failed, this removes
                // A and starts a new ConnectThread for A, leaving [C].
                BluetoothDevice otherDevice = (BluetoothDevice) manager.devices.remove(0);
                manager.connectTo(otherDevice, false);
            } else {
                DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Connecting failed! devices=" + manager.helper.describeDevice(device) + " Perhaps the device(s) is/are off or in pairing mode. You may also want to specify a name or MAC filter if it is the wrong device.");
                if (manager.module != null) {
                    manager.module.onError(cause);
                }
            }
        }
    }

    public final void cancel() {
        try {
            // The flag is set before the socket is closed, so the loop stops at its next cancelled
            // check.
            cancelled = true;
            BluetoothSocket sckt = socket;
            if (sckt != null) sckt.close();
        } catch (Exception e) {
            Log.e("BluetoothDoctor", "close() of connect socket failed", e);
        }
    }
}
