/*
 * Applies device filters supplied by the application in two ways. matchesFilters is a strict gate:
 * the device must meet every required class, address prefix and name prefix that is set.
 * scoreDevice ranks devices instead, giving five points for the last connected address and one
 * point for each preferred trait. lastConnectedAddress must be assigned before scoring for that
 * bonus to apply.
 */
package io.mpos.comlinks.bluetooth.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;

import io.mpos.logger.Log;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;

import java.util.UUID;

/*
Class to help implement the device filters provided by applications.
 */
public final class BluetoothFilteringHelper {
    public final BluetoothAccessoryOptionsFilters filters;
    /**
     * While this is null, no device gets the last-used bonus, because equals(null) is false.
     */
    public String lastConnectedAddress;

    public BluetoothFilteringHelper(BluetoothAccessoryOptionsFilters filters) {
        this.filters = filters;
    }

    public final boolean matchesFilters(BluetoothDevice device) {
        // A null required-class list turns the class check off; otherwise the device's class must
        // appear in the list.
        if (this.filters.getRequiredDeviceClasses() != null &&
                !this.filters.getRequiredDeviceClasses().contains(device.getBluetoothClass().
                        getDeviceClass())) {
            return false;
        }

        if (this.filters.getRequiredAddressPrefix() != null) {
            // Both sides are lowercased, so the prefix check ignores case.
            if (!device.getAddress().toLowerCase().startsWith(
                            this.filters.getRequiredAddressPrefix().toLowerCase())) {
                return false;
            }
        }

        if (this.filters.getRequiredNamePrefix() != null) {
            // A device found before its name is known has none, and does not pass.
            if (device.getName() == null || !device.getName().toLowerCase().startsWith(
                            this.filters.getRequiredNamePrefix().toLowerCase())) {
                return false;
            }
        }

        return true;
    }

    public final int scoreDevice(BluetoothDevice device) {
        int score = 0;
        try {
            // Example: the last connected device with an SPP UUID, no excluded service and one
            // matching name prefix scores 5+1+1+1 = 8.
            if (device.getAddress().equals(this.lastConnectedAddress)) {
                score = 5;
            }

            UUID iapUUID = BluetoothAccessoryOptionsFilters.IAP_BLUETOOTH_UUID;
            boolean containsUuid = false;
            // Below this API level no UUID check runs, so the UUID point is never earned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                ParcelUuid[] uuids = device.getUuids();
                if (uuids == null) {
                    // No UUIDs reported counts as a match
                    containsUuid = true;
                } else {
                    for (ParcelUuid uuid: uuids) {
                        if (uuid.getUuid().equals(iapUUID) ||
                                uuid.getUuid().equals(BluetoothDeviceSorter.sppUuid)) {
                            containsUuid = true;
                            break;
                        }
                    }
                }
            }

            if (containsUuid) {
                ++score;
            }

            // The point goes to devices that do not offer the excluded services.
            if (!device.getBluetoothClass().hasService(filters.getPreferredExcludedServices())) {
                ++score;
            }

            // Each matching prefix adds a point, so several overlapping prefixes can each add one.
            for (String namePrefix: filters.getPreferredNamePrefixes()) {
                if (device.getName() != null && device.getName().toLowerCase().startsWith(namePrefix.toLowerCase())) {
                    ++score;
                }
            }

            for (String addressPrefix: filters.getPreferredAddressPrefixes()) {
                if (device.getAddress().toLowerCase().startsWith(addressPrefix.toLowerCase())) {
                    ++score;
                }
            }
        } catch (Exception e) {
            // An exception ends scoring early, and the points earned so far are still returned.
            Log.e("BluetoothFilteringHelper", "exception thrown=", e);
        }

        Log.i("BluetoothFilteringHelper", "device=" + device.toString() +
                " score=" + score);
        return score;
    }
}
