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

    /**
     * A found device that passes the filters starts a connect at once. connectTo unregisters this
     * receiver, so normally no later ACTION_FOUND or end-of-discovery broadcast arrives.
     */
    public final void onReceive(Context ctx, Intent intent) {
        BluetoothDevice tmp_0;
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String protocolEval = this.discovery.manager.helper.describeDevice(device);
            boolean matchEqual = this.discovery.manager.helper.filteringHelper.matchesFilters(device);
            if (!matchEqual) {
                tmp_0 = null;
            } else {
                tmp_0 = device;
            }
            if (tmp_0 != null) {
                ConnectionManager parent = this.discovery.manager;
                parent.connectTo(device, false);
            } else {
                protocolEval = this.discovery.manager.helper.describeDevice(device);
                Log.i("BluetoothDoctor", "protocol " + "NEPTUNE: discovered not matching device: " + protocolEval);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery has ended without any match, which is reported as ACCESSORY_NOT_FOUND.
            ConnectionManager parent = this.discovery.manager;
            DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "No Bluetooth devices found.");
            if (parent.module != null) {
                parent.module.onError(cause);
            }
        }
    }
}
