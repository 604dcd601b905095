package io.mpos.comlinks.bluetooth.filter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Combines the device filter with the persisted last connected device, and opens serial port
 * connections.
 */
public final class BluetoothHelper {

    BluetoothDeviceFilter deviceFilter;

    private SharedPreferences preferences;
    private String lastDeviceAddress;

    /**
     * The standard Serial Port Profile UUID, also used by the filter when scoring.
     */
    public final static UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");


    public BluetoothHelper(Context context, BluetoothDeviceFilter deviceFilter) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read only here, so saveLastDevice() affects only helpers created afterwards.
        lastDeviceAddress = preferences.getString("MPOS:BH:LBD", null);
        this.deviceFilter = deviceFilter;
    }

    /**
     * Used to describe the device for logging purposes
     * @param device Device
     * @return String describing the device
     */
    public static String describe(BluetoothDevice device) {
        return String.format("[%s] %s", device.getAddress(), device.getName());
    }

    /**
     * Save device address as last device (shared preference)
     * @param deviceAddress Address of last connected device
     */
    public final void saveLastDevice(String deviceAddress) {
        // A null address keeps the previously stored one.
        if (deviceAddress == null) {
            return;
        }

        // apply() writes to disk asynchronously and does not report failure.
        preferences.edit().putString("MPOS:BH:LBD", deviceAddress).apply();
    }

    /**
     * Connects a Bluetooth serial socket, falling back to channel 1 if the regular connection fails
     * @param device Device to connect to
     * @return the socket
     */
    public static BluetoothSocket connectSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket;
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);

        try {
            socket.connect();
        } catch (Exception e) {
            socket.close();
            try {
                // fall back to a hidden method
                socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // Uses the hidden createRfcommSocket(int) to open RFCOMM channel 1 directly,
                // without looking up the UUID. Every failure closes the socket at hand and reaches
                // the caller as an IOException.
                Method hiddenMethod = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", int.class);
                BluetoothSocket insecureSocket = socket;
                socket = (BluetoothSocket) hiddenMethod.invoke(socket.getRemoteDevice(), 1);
                insecureSocket.close();
                socket.connect();
            } catch (IOException ioe) {
                socket.close();
                throw ioe;
            } catch (InvocationTargetException ite) {
                Log.w("BluetoothHelper", "fallback connection failed: " + ite.getLocalizedMessage(), ite);
                socket.close();
                throw new IOException("fallback connection failed", ite);
            } catch (NoSuchMethodException nsme) {
                Log.w("BluetoothHelper", "fallback connection failed: " + nsme.getLocalizedMessage(), nsme);
                socket.close();
                throw new IOException("fallback connection failed", nsme);
            } catch (IllegalAccessException iae) {
                Log.w("BluetoothHelper", "fallback connection failed: " + iae.getLocalizedMessage(), iae);
                socket.close();
                throw new IOException("fallback connection failed", iae);
            }
        }

        return socket;
    }

    /**
     * Returns the device if it matches the active filter, or null if not
     * @param device Device to filter
     * @return filtered device (or null)
     */
    public final BluetoothDevice filterDevice(final BluetoothDevice device) {
        if (deviceFilter.matches(device)) {
            return device;
        }
        return null;
    }

    /**
     * Removes all devices not matching the active filter
     * @param devices List of devices
     */
    public final void removeNonMatching(List devices) {
        // Removing through the iterator edits the caller's list in place without a
        // ConcurrentModificationException. Every element must be a BluetoothDevice.
        Iterator iterator = devices.iterator();
        while (iterator.hasNext()) {
            if (!deviceFilter.matches((BluetoothDevice) iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Sorts the devices by score, the higher the score the more likely (in general) it is
     * that this device is a real PIN pad to be connected with
     * @param devices List of devices to sort
     */
    public final void sortByScore(List devices) {
        // provide filtering methods with information we have available
        deviceFilter.setLastDeviceAddress(lastDeviceAddress);

        //score the candidates, higher scores come first
        Collections.sort(devices, new Comparator() {

            // Scores are recomputed on every comparison, and each one is logged. They depend on
            // the last device address set just before sorting. Equal scores return 0, and
            // Collections.sort is stable, so tied devices keep their original order.
            public final int compare(Object first, Object second) {
                BluetoothDevice device1 = (BluetoothDevice) first;
                BluetoothDevice device2 = (BluetoothDevice) second;

                Integer score1 = deviceFilter.score(device1);
                Integer score2 = deviceFilter.score(device2);

                //turn around the order because we want the higher number on top
                return score2.compareTo(score1);
            }
        });
    }

}
