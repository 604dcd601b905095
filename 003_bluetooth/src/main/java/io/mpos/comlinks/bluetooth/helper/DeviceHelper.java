/*
 * Helps a Bluetooth link choose and open a device. It drops devices that fail a DeviceFilter,
 * sorts the rest by the filter's score and opens an RFCOMM socket on the serial-port UUID. The
 * last connected address is stored in the default SharedPreferences. The constructor reads it
 * once, and sortDevices passes that value to the filter so the previous device ranks first.
 */
package io.mpos.comlinks.bluetooth.helper;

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

public final class DeviceHelper {
    /**
     * Standard Serial Port Profile UUID, used to open the socket and in DeviceFilter's service
     * check.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private SharedPreferences preferences;
    private String lastAddress;
    private DeviceFilter filter;

    public DeviceHelper(Context context, DeviceFilter filter) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // This field is read only here. A later saveLastAddress call writes to preferences but not
        // to this field, so it takes effect for the next DeviceHelper created.
        lastAddress = preferences.getString("MPOS:BH:LBD", null);
        this.filter = filter;
    }

    public String describe(BluetoothDevice device) {
        return String.format("[%s] %s", device.getAddress(), device.getName());
    }

    public void saveLastAddress(String address) {
        if (address == null) {
            return;
        }
        // apply writes in the background, so this method returns before the value reaches storage.
        preferences.edit().putString("MPOS:BH:LBD", address).apply();
    }

    /**
     * Tries a secure RFCOMM connection first. On any failure it closes that socket and falls back
     * to a socket made by calling createRfcommSocket through reflection on channel 1. A fallback
     * failure closes the socket and is rethrown as an IOException.
     */
    public BluetoothSocket openSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            Log.t("BluetoothHelper", "connected using normal API socket");
        } catch (Exception e) {
            socket.close();
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                Method m = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                BluetoothSocket insecureSocket = socket;
                // The insecure socket is used only to reach the remote device; it is closed once
                // the reflected socket exists.
                socket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), 1);
                insecureSocket.close();
                socket.connect();

                Log.t("BluetoothHelper", "connected using fallback socket");
            } catch (IOException ex) {
                socket.close();
                throw ex;
            } catch (InvocationTargetException ex) {
                Log.w("BluetoothHelper", "fallback connection failed: " + ex.getLocalizedMessage(), ex);
                socket.close();
                throw new IOException("fallback connection failed", ex);
            } catch (NoSuchMethodException ex) {
                Log.w("BluetoothHelper", "fallback connection failed: " + ex.getLocalizedMessage(), ex);
                socket.close();
                throw new IOException("fallback connection failed", ex);
            } catch (IllegalAccessException ex) {
                Log.w("BluetoothHelper", "fallback connection failed: " + ex.getLocalizedMessage(), ex);
                socket.close();
                throw new IOException("fallback connection failed", ex);
            }
        }

        return socket;
    }

    public BluetoothDevice filterDevice(BluetoothDevice device) {
        if (filter.matches(device)) {
            return device;
        }
        return null;
    }

    /**
     * Takes a raw List that must hold only BluetoothDevice objects. Removal goes through the
     * iterator, which lets the list change while it is being walked.
     */
    public void removeUnsuitable(List devices) {
        for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
            BluetoothDevice device = (BluetoothDevice)iterator.next();

            Log.d("BluetoothHelper", "Probing device:" + device.toString() + " device class:"  + device.getBluetoothClass().getDeviceClass());
            if (!filter.matches(device)) {
                iterator.remove();
            }
        }
    }

    public void sortDevices(List devices) {
        filter.setLastAddress(lastAddress);
        Collections.sort(devices, new Comparator() {

            @Override
            public int compare(Object o, Object o2) {
                int val1 = filter.score((BluetoothDevice)o);
                int val2 = filter.score((BluetoothDevice)o2);

                // The arguments are reversed so higher scores sort first: scores 8 and 2 give a
                // negative result, which places the 8 ahead. Both scores are worked out again on
                // every comparison.
                return Integer.valueOf(val2).compareTo(val1);
            }
        });
    }
}
