package io.mpos.comlinks.bluetooth.filter;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;

import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.helper.Log;

import java.util.UUID;

/**
 * Decides which Bluetooth devices are candidates and ranks them. matches() is a hard filter and
 * score() only orders the devices that pass it.
 */
public final class BluetoothDeviceFilter {

    private BluetoothAccessoryOptionsFilters filters;
    private String lastDeviceAddress;

    public BluetoothDeviceFilter(BluetoothAccessoryOptionsFilters filters) {
        this.filters = filters;
    }

    public final void setLastDeviceAddress(String address) {
        this.lastDeviceAddress = address;
    }

    /**
     * Defines whether a Bluetooth device passes the required filters.
     * @param device Bluetooth device to check
     * @return <code>true</code> if given device should be used as candidate, <code>false</code> otherwise
     */
    public final boolean matches(BluetoothDevice device) {

        // A required device class of -1 means no class constraint. Every other filter is skipped
        // when its prefix is null.
        if ((filters.getRequiredDeviceClass() != -1) &&
                (device.getBluetoothClass().getDeviceClass() != filters.getRequiredDeviceClass())) {
            return false;
        }

        if ((filters.getRequiredAddressPrefix() != null) &&
                (!startsWithIgnoreCase(device.getAddress(), filters.getRequiredAddressPrefix()))) {
            return false;
        }

        if ((filters.getRequiredNamePrefix() != null) &&
                (!startsWithIgnoreCase(device.getName(), filters.getRequiredNamePrefix()))) {
            return false;
        }

        return true;
    }

    /**
     * A null value, such as a device with no name yet, never matches. Both sides are lowercased,
     * so "AB:12" matches prefix "ab:".
     */
    private static boolean startsWithIgnoreCase(String value, String prefix) {
        return value != null && value.toLowerCase().startsWith(prefix.toLowerCase());
    }

    /**
     * Gives a given Bluetooth device a score according to the defined filters, e.g. name and
     * address prefixes to be prioritized, the last used device, service class constraints.
     * The higher the resulting score is, the higher the likelihood that this device is one to be
     * connected with.
     * @param device device to evaluate
     * @return score for given device
     */
    public final int score(final BluetoothDevice device) {
        // Points: last used device 5, either service UUID 1, no excluded service 1, plus 1 per
        // matching preferred prefix. For example, a last used serial port device without excluded
        // services that matches one name prefix scores 5+1+1+1 = 8.
        int score = 0;

        // Any exception stops scoring but keeps the points earned so far, so score() never throws
        // from in here.
        try {
            boolean iapBonus = false;

            final UUID svcUuid = BluetoothAccessoryOptionsFilters.IAP_BLUETOOTH_UUID;

            // lastDeviceAddress is null until setLastDeviceAddress is called, and equals(null) is
            // false, so no device gets this bonus before then.
            if (device.getAddress().equals(lastDeviceAddress)) {
                //we prefer the last used device
                score += 5;
            }

            // getUuids() needs API 15. On older versions the service bonus is never given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                final UUID serialUUID = BluetoothHelper.SERIAL_PORT_UUID;

                final ParcelUuid[] uuids = device.getUuids();
                if (uuids != null) {
                    // Only one point is given even when both the IAP and the serial port UUID are
                    // listed.
                    for (final ParcelUuid id : uuids) {
                        if (id.getUuid().equals(svcUuid)) {
                            iapBonus = true;
                            break;
                        }
                        if (id.getUuid().equals(serialUUID)) {
                            iapBonus = true;
                            break;
                        }
                    }
                } else {
                    // no service records available: the bonus is granted anyway
                    iapBonus = true;
                }
                if (iapBonus) {
                    score += 1;
                }
            }

            // One point when the device class has none of the excluded services.
            if (!device.getBluetoothClass().hasService(filters.getPreferredExcludedServices())) {
                // bonus for devices not offering the excluded services
                score += 1;
            }

            /* one point for each preferred name prefix the device matches
             */
            for (final String prefix : filters.getPreferredNamePrefixes()) {
                if (startsWithIgnoreCase(device.getName(), prefix)) {
                    score += 1;
                }
            }

            for (final String prefix : filters.getPreferredAddressPrefixes()) {
                if (startsWithIgnoreCase(device.getAddress(), prefix)) {
                    score += 1;
                }
            }


        } catch (final Exception e) {
            Log.e("BluetoothFilteringHelper", "exception thrown=", e);
        }

        Log.i("BluetoothFilteringHelper", "device=" + device.toString() + " score=" + score);

        return score;
    }
}
