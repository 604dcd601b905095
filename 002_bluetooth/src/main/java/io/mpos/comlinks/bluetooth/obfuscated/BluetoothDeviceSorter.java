package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

public final class BluetoothDeviceSorter {
    /**
     * Standard Serial Port Profile UUID, also checked by the filtering helper.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public final String lastAddress;
    public final SharedPreferences preferences;
    public final BluetoothFilteringHelper filteringHelper;

    public BluetoothDeviceSorter(Context context, BluetoothFilteringHelper helper) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferences = preferences;
        // Read once here, so later saveLastAddress calls do not change this instance's ranking.
        this.lastAddress = preferences.getString("MPOS:BH:LBD", null);
        this.filteringHelper = helper;
    }

    public static String describeDevice(BluetoothDevice device) {
        return "[" + device.getAddress() + "] " + device.getName();
    }

    public final void saveLastAddress(String address) {
        // A null address is ignored and the previously stored one is kept.
        if (address == null) {
            return;
        }

        this.preferences.edit().putString("MPOS:BH:LBD", address).apply();
    }

    /**
     *
     * Sorts device list based on merit, i.e. how well the device matches the one we want to
     * connect with, a combination of last used address, address/name prefixes, excluded
     * services and service UUIDs.
     *
     * @param devices the devices to sort in place, best match first
     */
    public final void sortByScore(ArrayList<BluetoothDevice> devices) {
        // Needed before sorting so the last used device gets its 5-point bonus.
        this.filteringHelper.lastConnectedAddress = this.lastAddress;
        devices.sort(
                new Comparator<BluetoothDevice>() {
                    @Override
                    public final int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                        // Scores are recomputed on every comparison, so each device is scored and
                        // logged several times.
                        Integer leftDeviceScore = filteringHelper.scoreDevice(lhs);
                        Integer rightDeviceScore = filteringHelper.scoreDevice(rhs);
                        // Reversed order sorts descending. The sort is stable, so equal scores
                        // keep their original order.
                        return rightDeviceScore.compareTo(leftDeviceScore);
                    }
                }
        );
    }
}
