/*
 * Chooses the first device to connect to. Paired devices that pass the filters are sorted by the
 * helper's score and stored in manager.devices. The first one is connected straight away. If there
 * is none, a system discovery is started instead, and DiscoveryReceiver handles its results.
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;

public final class DiscoveryThread extends Thread {
    //===  ATTRIBUTES

    public final ConnectionManager manager;
    public final DiscoveryReceiver receiver;

    //===  CONSTRUCT

    public DiscoveryThread(ConnectionManager manager) {
        this.manager = manager;
        this.receiver = new DiscoveryReceiver(this);

        IntentFilter actionFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Registered when the thread is built and kept until connectTo or
        // ConnectionManager.disconnect unregisters it.
        manager.context.registerReceiver(this.receiver, actionFilter);

        actionFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        manager.context.registerReceiver(this.receiver, actionFilter);
    }

    //===  LIFECYCLE

    @Override
    public final void run() {
        /* nothing here, everything happens in start() */
    }

    @Override
    public final synchronized void start() {
        // run() is empty, so the new thread ends at once; the rest of start() runs on the calling
        // thread.
        super.start();

        ArrayList<BluetoothDevice> devices = new ArrayList(this.manager.adapter.getBondedDevices());

        Iterator<BluetoothDevice> i = devices.iterator();

        while (i.hasNext()) {
            BluetoothDevice device = i.next();

            if (!this.manager.helper.filteringHelper.matchesFilters(device)) i.remove();
        }

        this.manager.helper.sortByScore(devices);
        this.manager.devices.clear();
        this.manager.devices.addAll(devices);

        BluetoothDevice match = null;
        if (this.manager.devices.size() > 0) {
            // For example, paired matches sorted as [B, A, C] connect to B first and leave [A, C]
            // for ConnectThread to fall back on.
            match = (BluetoothDevice) this.manager.devices.remove(0);
        }

        if (match == null) {
            // Results arrive through DiscoveryReceiver, which connects to the first match or
            // reports ACCESSORY_NOT_FOUND when discovery finishes.
            this.manager.adapter.startDiscovery();
        } else {
            this.manager.connectTo(match, false);
        }
    }
}
