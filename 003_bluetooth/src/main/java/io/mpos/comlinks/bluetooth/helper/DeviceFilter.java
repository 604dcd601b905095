/*
 * Decides which discovered Bluetooth devices are acceptable and ranks the acceptable ones. matches
 * applies the hard filters from a BluetoothAccessoryOptionsFilters (device class, address prefix,
 * name prefix) and skips any filter left null. score adds points for softer preferences and gives
 * the most weight to the last-used address. That address comes from setLastAddress, so it must be
 * set before scoring for the bonus to count.
 */
package io.mpos.comlinks.bluetooth.helper;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;

import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.helper.Log;

import java.util.List;
import java.util.UUID;

public class DeviceFilter {

    private String lastAddress;
    private BluetoothAccessoryOptionsFilters filters;

    public DeviceFilter(final BluetoothAccessoryOptionsFilters filters) {
        this.filters = filters;
    }

    public void setLastAddress(String address) {
        this.lastAddress = address;
    }

    /**
     * Returns false at the first required filter the device fails; when all three filters are
     * null, every device matches.
     */
    public boolean matches(BluetoothDevice device) {
        if(filters.getRequiredDeviceClasses() != null) {
            if (!filters.getRequiredDeviceClasses().contains(device.getBluetoothClass().getDeviceClass())) {
                return false;
            }
        }

        if(filters.getRequiredAddressPrefix() != null) {
            if (!matchesPrefix(device.getAddress(), filters.getRequiredAddressPrefix())) {
                return false;
            }
        }
        if(filters.getRequiredNamePrefix() != null) {
            if (!matchesPrefix(device.getName(), filters.getRequiredNamePrefix())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Worked example: a device at the last address that offers a matching UUID, lacks the excluded
     * services and matches one preferred name prefix scores 5+1+1+1=8. If any step throws, the
     * points gathered so far are kept and logged instead of the call failing.
     */
    public int score(BluetoothDevice device) {
        int score = 0;
        try {
            // Comparing the device address to lastAddress this way gives no bonus while
            // lastAddress is null.
            if (device.getAddress().equals(lastAddress)) {
                score += 5;
            }

            if (hasService(device, BluetoothAccessoryOptionsFilters.IAP_BLUETOOTH_UUID)) {
                score += 1;
            }

            if (!device.getBluetoothClass().hasService(filters.getPreferredExcludedServices())) {
                score += 1;
            }
            for (String prefix : filters.getPreferredNamePrefixes()) {
                if (matchesPrefix(device.getName(), prefix)) {
                    score += 1;
                }
            }
            for (String prefix : filters.getPreferredAddressPrefixes()) {
                if (matchesPrefix(device.getAddress(), prefix)) {
                    score += 1;
                }
            }

        } catch (Exception e) {
            Log.e("BluetoothFilteringHelper", "exception thrown=", e);
        }

        Log.i("BluetoothFilteringHelper", "device=" + device.toString() + " score=" + score);

        return score;
    }

    @SuppressLint("NewApi")
    private boolean hasService(final BluetoothDevice device, final UUID uuid) {
        // The device UUID lookup is only tried on API levels that provide it, so older platforms
        // never earn this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return containsUuid(device.getUuids(), uuid);
        }
        return false;
    }

    private boolean containsUuid(ParcelUuid[] parcelUuids, final UUID uuid) {
        if (parcelUuids == null) {
            return true;
        }
        // A device that advertises the serial-port UUID counts as having the service, whatever
        // uuid was asked for.
        for (final ParcelUuid uuid2 : parcelUuids) {
            if (uuid2.getUuid().equals(uuid)) {
                return true;
            }
            if (uuid2.getUuid().equals(DeviceHelper.SPP_UUID)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesPrefix(final String value, final String prefix) {
        // A device found before its name is known has none, and matches no prefix.
        return value != null && value.toLowerCase().startsWith(prefix.toLowerCase());
    }
}
