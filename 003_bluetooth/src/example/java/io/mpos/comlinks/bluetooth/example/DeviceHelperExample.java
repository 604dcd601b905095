/*
 * Shows how the MIURA_MPI filters from FilterFactory decide which devices remain and in what
 * order. It prints the filter's required classes, name prefix, preferred address prefixes and
 * excluded services, then wraps them in a DeviceFilter for a DeviceHelper. Five devices that
 * differ in address, name and class value go through removeUnsuitable and then sortDevices on one
 * mutable list. describe then prints each remaining device in sorted order.
 */
package io.mpos.comlinks.bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.bluetooth.helper.DeviceFilter;
import io.mpos.comlinks.bluetooth.helper.DeviceHelper;
import io.mpos.comlinks.bluetooth.options.FilterFactory;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the MIURA_MPI filters and prints how DeviceHelper filters and orders a few devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelperExample {

    /**
     * Every device advertises DeviceHelper.SPP_UUID, so only address, name and class value vary
     * across the list.
     */
    private static BluetoothDevice device(String address, String name, int bluetoothClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(DeviceHelper.SPP_UUID)});
        return device;
    }

    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Only BLUETOOTH_CONNECT is granted above, since this example reads device data and never
        // scans.
        BluetoothAccessoryOptionsFilters filters = FilterFactory.createFilters(AccessoryParameters.bluetooth(AccessoryFamily.MIURA_MPI, "Miura", null));
        System.out.println("required classes " + filters.getRequiredDeviceClasses() + ", name prefix " + filters.getRequiredNamePrefix()
                + ", preferred addresses " + filters.getPreferredAddressPrefixes() + ", excluded services " + filters.getPreferredExcludedServices());

        DeviceHelper helper = new DeviceHelper(RuntimeEnvironment.getApplication(), new DeviceFilter(filters));
        // A resizable copy, because removeUnsuitable and sortDevices act on the list passed in and
        // their results are read from it afterwards. The second device ORs an extra bit into the
        // same class value as the first.
        List<BluetoothDevice> devices = new ArrayList<>(Arrays.asList(
                device("00:11:22:33:44:01", "Miura 001", 1304),
                device("20:13:00:00:00:02", "Miura 002", 1304 | 0x200000),
                device("5C:F3:00:00:00:03", "Miura 003", 256),
                device("20:13:00:00:00:04", "Headset", 1304),
                device("20:13:00:00:00:05", "Miura phone", 524)));
        // Removal runs first, so sortDevices orders only the devices that remain.
        helper.removeUnsuitable(devices);
        helper.sortDevices(devices);
        for (BluetoothDevice device : devices) {
            System.out.println("candidate " + helper.describe(device));
        }
    }
}
