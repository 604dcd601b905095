/*
 * Handles the discovery broadcasts that DiscoveryThread registers. The first found device that
 * passes the filters is passed to connectTo. The end of a discovery that found no match is
 * reported to the module as ACCESSORY_NOT_FOUND.
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.mpos.errors.ErrorType;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

// a broadcast receiver for found devices and the end of discovery
public final class DiscoveryReceiver extends BroadcastReceiver {
    public final DiscoveryThread discovery;

    public DiscoveryReceiver(DiscoveryThread discovery) {
        this.discovery = discovery;
    }

    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (this.discovery.manager.helper.filteringHelper.matchesFilters(device)) {
                // connectTo unregisters this receiver, so only the first matching device is used
                // and the later "finished" broadcast is not seen.
                this.discovery.manager.connectTo(device, false);
            } else {
                Log.i("BluetoothDoctor", "protocol NEPTUNE: discovered not matching device: " + this.discovery.manager.helper.describeDevice(device));
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Only reached if no matching device was found first, since a match would have
            // unregistered this receiver.
            ConnectionManager parent = this.discovery.manager;
            DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No Bluetooth devices found.");
            if (parent.module != null) {
                parent.module.onError(cause);
            }
        }
    }
}
