package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import io.mpos.comlinks.bluetooth.filter.BluetoothDeviceFilter;
import io.mpos.comlinks.bluetooth.filter.BluetoothHelper;
import io.mpos.comlinks.bluetooth.helper.BluetoothEventListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.errors.DefaultMposError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns at most one discovery, connect and connected thread, which the synchronized methods swap.
 * State goes NONE to CONNECTING in connectTo, to CONNECTED in connected, and back to NONE in stop
 * or on an ACL disconnect.
 */
final class BluetoothConnectionManager {

    static final int STATE_NONE = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    final BluetoothAdapter adapter;

    /**
     * The callback that informs about Bluetooth state changes.
     */
    final BluetoothEventListener callback;

    final Context context;
    final BluetoothHelper bluetoothHelper;
    ConnectedThread connectedThread;
    /**
     * Paired matches still to try, best first. ConnectThread takes the next one after a failed
     * single attempt. The list is synchronized because discovery and connect threads both touch
     * it.
     */
    List pendingDevices = Collections.synchronizedList(new ArrayList());
    private DiscoveryThread discoveryThread;

    ConnectThread connectThread;

    /**
     * Starts at 0, which matches none of the STATE constants until the first setState.
     */
    int state;

    /**
     * Constructor. Prepares a new Bluetooth connection session.
     *
     * @param context The context used to register broadcast receivers
     * @param callback The listener that is informed about connection changes and incoming data
     */
    public BluetoothConnectionManager(Context context, BluetoothEventListener callback, BluetoothAccessoryOptionsFilters filters) {
        this.context = context;
        this.callback = callback;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The error is reported, but construction still continues.
        if (!adapter.isEnabled()) {
            reportError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Bluetooth is deactivated -> abort"));
        }
        final BluetoothDeviceFilter deviceFilter = new BluetoothDeviceFilter(filters);
        bluetoothHelper = new BluetoothHelper(context, deviceFilter);
    }

    void reportError(final MposError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Cancels running connection threads and starts looking for a matching device.
     */
    public final synchronized void start() {

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // The constructor registers the broadcast receivers. start() may call connectTo
        // synchronously, re-entering this monitor on the same thread.
        discoveryThread = new DiscoveryThread(this);
        discoveryThread.start();
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param reconnect true to keep retrying after a lost connection,
     *                  false for a single connection attempt.
     */
    final synchronized void connectTo(BluetoothDevice device, boolean reconnect) {
        // Unregistering discovery here means later FOUND broadcasts cannot start competing
        // connects.
        if (discoveryThread != null) {
            discoveryThread.cancel();
            discoveryThread = null;
        }

        if (state == STATE_CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(this, device, reconnect);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    final synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(this, socket, device);
        connectedThread.start();

        bluetoothHelper.saveLastDevice(device.getAddress());
        setState(STATE_CONNECTED);

        // The listener runs while this monitor is held.
        callback.onConnected(BluetoothHelper.describe(device));
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see ConnectedThread#write(byte[])
     */
    public final void write(byte[] out) {
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Writes while not CONNECTED are dropped silently.
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Stop all threads
     */
    public final synchronized void stop() {
        setState(STATE_NONE);

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (discoveryThread != null) {
            discoveryThread.cancel();
            discoveryThread = null;
        }

        // Always reported, even when no thread was running.
        callback.onDisconnected(null);
    }
}
