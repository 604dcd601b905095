/*
 * Turns two system broadcasts into ConnectionManager.onConnectionLost for the ConnectedThread it
 * belongs to: an ACL disconnect of that thread's device, or the adapter turning off. Both apply
 * only while the manager's state is 3, so broadcasts from other devices or after the loss is
 * handled do nothing.
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.mpos.logger.Log;

// a broadcast receiver for ACL disconnects and adapter state changes
public final class ConnectionStateReceiver extends BroadcastReceiver {
    public final ConnectedThread connection;

    public ConnectionStateReceiver(ConnectedThread connection) {
        this.connection = connection;
    }

    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i("BluetoothDoctor", "receiving an acl disconnect. Trouble ahead. doctor state=" + connection.manager.state + " device=" + connection.manager.helper.describeDevice(device));
            // ACL disconnect broadcasts cover every remote device, so the device must be matched
            // against this connection's device.
            if (this.connection.device.equals(device) && this.connection.manager.state == 3) {
                this.connection.manager.onConnectionLost(this.connection.device);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The state is read from the adapter itself, not from the intent's extras.
            int adapterState = this.connection.manager.adapter.getState();
            Log.i("BluetoothDoctor", "receiving a BT adapter state change. doctor state=" + connection.manager.state + " , adapter state=" + adapterState);

            // Other adapter states, such as turning off, are logged but ignored; only STATE_OFF
            // while connected counts as a loss.
            if (adapterState == BluetoothAdapter.STATE_OFF && this.connection.manager.state == 3) {
                this.connection.manager.onConnectionLost(this.connection.device);
            }
        }
    }
}
