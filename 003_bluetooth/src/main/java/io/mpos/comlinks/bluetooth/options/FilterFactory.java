/*
 * Builds the Bluetooth device filters for an accessory from its parameters. Address and name
 * prefixes become required filters when they are set, and the MIURA_MPI family also gets
 * device-class, address-preference and service rules.
 */
package io.mpos.comlinks.bluetooth.options;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;

import java.util.HashSet;
import java.util.Set;

public class FilterFactory {

    public static BluetoothAccessoryOptionsFilters createFilters(final AccessoryParameters parameters) {
        final BluetoothAccessoryOptionsFilters filters = new BluetoothAccessoryOptionsFilters();

        if (parameters.getBluetoothAddressPrefix() != null) {
            filters.setRequiredAddressPrefix(parameters.getBluetoothAddressPrefix());
        }
        if (parameters.getBluetoothNamePrefix() != null) {
            filters.setRequiredNamePrefix(parameters.getBluetoothNamePrefix());
        }
        if(parameters.getAccessoryFamily() == AccessoryFamily.MIURA_MPI) {
            applyMiuraFilters(filters);
        }


        return filters;
    }

    /**
     * Limits matching to two device classes and adds two preferred address prefixes. In
     * DeviceFilter.score each matching prefix adds one point, and so does lacking the excluded
     * services.
     */
    private static void applyMiuraFilters(final BluetoothAccessoryOptionsFilters filters) {
        Set<Integer> deviceClasses = new HashSet<Integer>();
        deviceClasses.add(1304); //peripheral
        deviceClasses.add(256);  //computer

        filters.setRequiredDeviceClasses(deviceClasses);

        filters.addPreferredAddressPrefix("20:13");
        filters.addPreferredAddressPrefix("5C:F3");

        // bit mask of Bluetooth service classes that lower a device's score
        filters.setPreferredExcludedServices(16195584);
    }
}
