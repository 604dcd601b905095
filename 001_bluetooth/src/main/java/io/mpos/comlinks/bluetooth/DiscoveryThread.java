/*
 * Picks a device for BluetoothConnectionManager.start(). Its start() filters and ranks the
 * adapter's bonded devices, hands the best one to connectTo, and queues the rest in pendingDevices
 * for ConnectThread to fall back on. Only when no bonded device matches does it start a Bluetooth
 * discovery. run() is empty, so this work runs on the caller's thread inside start(). During
 * discovery, the receiver connects to a found device that matches, and reports ACCESSORY_NOT_FOUND
 * when discovery finishes.
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.mpos.comlinks.bluetooth.filter.BluetoothHelper;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.ArrayList;

final class DiscoveryThread extends Thread {
    BluetoothConnectionManager manager;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        private DiscoveryThread owner = DiscoveryThread.this;

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice curDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A non-null filterDevice result counts as a match. connectTo then cancels this
                // thread through the manager, which unregisters the receiver, so later found
                // devices are not acted on.
                if (owner.manager.bluetoothHelper.filterDevice(curDevice) != null) {
                    owner.manager.connectTo(curDevice, false);
                } else {
                    Log.i("BluetoothDoctor", "protocol NEPTUNE: discovered not matching device: " + BluetoothHelper.describe(curDevice));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This runs only if no match has been found, because a match would already have
                // unregistered the receiver.
                owner.manager.reportError(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No Bluetooth devices found."));
            }
        }
    };

    public DiscoveryThread(BluetoothConnectionManager manager) {
        this.manager = manager;

        // Register for broadcasts when a device is discovered
        manager.context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Register for broadcasts when discovery has finished
        manager.context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    public final void run() {
    }

    public final void cancel() {
        manager.context.unregisterReceiver(discoveryReceiver);
    }

    /**
     * Connects to the best matching paired device, or starts a discovery if there is none.
     */
    public final synchronized void start() {
        super.start();
        BluetoothDevice device = null;
        final ArrayList paired = new ArrayList(manager.adapter.getBondedDevices());

        manager.bluetoothHelper.removeNonMatching(paired);

        // now sort them by preference
        manager.bluetoothHelper.sortByScore(paired);

        // Clearing first drops any devices queued by an earlier start() before the new ranking is
        // added in score order.
        manager.pendingDevices.clear();
        manager.pendingDevices.addAll(paired);
        // Get the BluetoothDevice object
        if (manager.pendingDevices.size() > 0) {
            // The first device in score order is tried now. The rest stay queued, and
            // ConnectThread takes them one at a time after each failed attempt.
            device = (BluetoothDevice) manager.pendingDevices.remove(0);
        }

        if (device == null) {
            manager.adapter.startDiscovery();
        } else {
            manager.connectTo(device, false);
        }
    }
}
