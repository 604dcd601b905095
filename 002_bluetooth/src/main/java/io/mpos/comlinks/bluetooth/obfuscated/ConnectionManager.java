/*
 * Holds the Bluetooth link to one accessory: the adapter, the candidate devices and the discovery,
 * connect and connected threads. The constructor checks adapter, permission and pairing, and
 * reports problems to the module. Connection follows this order: DiscoveryThread or
 * DiscoveryReceiver calls connectTo, which starts a ConnectThread. ConnectThread then calls
 * onSocketConnected, which starts a ConnectedThread and sets the state to 3. A lost link goes
 * through onConnectionLost back into connectTo with reconnect enabled. Most changes to the state
 * and thread fields happen under this object's lock.
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.mpos.comlinks.bluetooth.ExternalCommunicationModule;
import io.mpos.errors.ErrorType;
import io.mpos.logger.Log;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.errors.DefaultMposError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ConnectionManager {

    //===  ATTRIBUTES
    public final BluetoothDeviceSorter helper;
    public final BluetoothAdapter adapter;
    public final ExternalCommunicationModule module;
    /**
     * Synchronized list of devices still to try, refilled and sorted by DiscoveryThread.start;
     * ConnectThread takes its fallbacks from the front.
     */
    public final List devices;
    public final Context context;
    public int state; // 1 = none, 2 = connecting, 3 = connected
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public DiscoveryThread discoveryThread;

    //===  CONSTRUCT
    public ConnectionManager(Context context, ExternalCommunicationModule module, BluetoothAccessoryOptionsFilters filter) {
        this.devices = Collections.synchronizedList(new ArrayList());
        this.context = context;
        this.module = module;

        this.adapter = BluetoothAdapter.getDefaultAdapter();

        // Only reported; construction goes on and the later checks still run.
        if (!this.adapter.isEnabled()) {
            DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_BLUETOOTH_DISABLED, "Bluetooth is deactivated on the phone. Please activate it.");
            module.onError(cause);
        }

        this.helper = new BluetoothDeviceSorter(context, new BluetoothFilteringHelper(filter));

        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12 (API
        // 31, S) on; both must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED)
        ) {
            DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_BLUETOOTH_PERMISSION_NOT_GRANTED, "Bluetooth permission needs to be granted to connect with this device." + "If using custom SDK integration, remember to implement BLUETOOTH_SCAN and BLUETOOTH_CONNECT permission request before starting a transaction.");
            module.onError(cause);
            return;
        }

        // Only used to find out whether any paired device passes the filters; the list is not
        // kept, and DiscoveryThread reads the paired devices again.
        List<BluetoothDevice> pairedDevices = new ArrayList(this.adapter.getBondedDevices());

        Iterator<BluetoothDevice> it = pairedDevices.iterator();

        while (it.hasNext()) {
            BluetoothDevice device = it.next();

            if (!this.helper.filteringHelper.matchesFilters(device)) it.remove();
        }

        if (pairedDevices.isEmpty()) {
            DefaultMposError cause = new DefaultMposError(ErrorType.ACCESSORY_NOT_PAIRED, "Payment accessory is not paired.");
            module.onError(cause);
            return;
        }
    }

    //===  EXTERNAL FACING

    public final synchronized void connectTo(BluetoothDevice device, boolean reconnect) {

        // Unregisters the discovery receiver, so later found or finished broadcasts cannot start a
        // second connect or report "not found".
        DiscoveryThread discT = this.discoveryThread;
        if (discT != null) {
            discT.manager.context.unregisterReceiver(discT.receiver);
            this.discoveryThread = null;
        }

        ConnectThread connT;
        // A pending ConnectThread is cancelled here only while the state is 2 (connecting).
        if (state == 2 && connectThread != null) {
            connT = connectThread;
            connT.cancel();
            connectThread = null;
        }

        ConnectedThread connectedT = connectedThread;
        if (connectedT != null) {
            connectedT.cancel();
            connectedThread = null;
        }

        // Every call starts a fresh ConnectThread and sets the state to 2, whatever the state was
        // before.
        connT = new ConnectThread(this, device, reconnect);
        this.connectThread = connT;
        connT.start();

        this.setState(2);
    }

    /**
     * Runs on the ConnectThread's own thread; that thread already cleared connectThread, so the
     * first block normally finds nothing.
     */
    public final synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device) {
        ConnectThread connectT = this.connectThread;
        if (connectT != null) {
            connectT.cancel();
            connectThread = null;
        }

        ConnectedThread connectedT = this.connectedThread;
        if (connectedT != null) {
            connectedT.cancel();
            connectedThread = null;
        }

        connectedT = new ConnectedThread(this, socket, device);
        this.connectedThread = connectedT;
        connectedT.start();

        // The device's address is stored through the helper before the module is told the link is
        // up.
        this.helper.saveLastAddress(device.getAddress());

        this.setState(3);
        module.onConnected(this.helper.describeDevice(device));
    }

    public final void disconnect() {
        // Only the state write holds the lock; the thread fields after it are read and cleared
        // without the lock.
        synchronized (this) {
            this.state = 1;
        }

        ConnectedThread connectedT = this.connectedThread;
        if (connectedT != null) {
            connectedT.cancel();
            connectedThread = null;
        }

        ConnectThread connT = this.connectThread;
        if (connT != null) {
            connT.cancel();
            connectThread = null;
        }

        DiscoveryThread discT = this.discoveryThread;
        if (discT != null) {
            discT.manager.context.unregisterReceiver(discT.receiver);
            this.discoveryThread = null;
        }

        // Passes a null name, so the module's listener receives onSuccess(null).
        module.onDisconnected(null);
    }

    public final synchronized void setState(int nextState) {
        this.state = nextState;
    }

    public final void onConnectionLost(BluetoothDevice device) {
        Log.i("BluetoothDoctor", "lost connection to device=" + helper.describeDevice(device));
        // The state drops to 1 first, so ConnectionStateReceiver's state==3 check ignores any
        // further broadcast about the same loss.
        synchronized (this) {
            this.state = 1;
        }

        ConnectedThread connectedT = this.connectedThread;
        if (connectedT != null) {
            connectedT.cancel();
            connectedThread = null;
        }

        ConnectThread connT = this.connectThread;
        if (connT != null) {
            connT.cancel();
            connectThread = null;
        }

        if (this.module != null) {
            this.module.onConnectedButUnavailable(this.helper.describeDevice(device));
        }

        // reconnect=true makes the new ConnectThread retry every 10 s until it connects or is
        // cancelled; on success, onSocketConnected moves the module back to CONNECTED.
        this.connectTo(device, true);
    }
}
