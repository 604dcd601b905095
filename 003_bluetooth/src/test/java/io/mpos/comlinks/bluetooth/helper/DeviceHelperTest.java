/*
 * Checks DeviceHelper against Robolectric's Bluetooth shadows. The first test builds filters for a
 * family through FilterFactory, wraps them in a DeviceFilter, and has two helpers share a saved
 * last address before one drops and ranks a mixed device list. The second test makes the
 * service-record socket fail and expects openSocket to return another socket that is connected.
 * setUp prepares the permission and the adapter before each test, and device() builds every fake
 * device with one name, one class and one service UUID.
 */
package io.mpos.comlinks.bluetooth.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.bluetooth.options.FilterFactory;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {

    private static final ParcelUuid OTHER_SERVICE = new ParcelUuid(UUID.fromString("0000110b-0000-1000-8000-00805f9b34fb"));
    private static final int AUDIO_SERVICE = 0x200000;

    private Application application;

    @Before
    public void setUp() {
        // Before every test, grants BLUETOOTH_CONNECT and switches the default adapter's shadow
        // on, so the helper always runs with the permission held and an enabled adapter.
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Builds a shadow device from its address and gives it exactly one service UUID. A null name
     * leaves the device nameless, which the filter test relies on.
     */
    private static BluetoothDevice device(String address, String name, int bluetoothClass, ParcelUuid uuid) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(bluetoothClass));
        shadowOf(device).setUuids(new ParcelUuid[]{uuid});
        return device;
    }

    @Test
    public void miuraFiltersDropUnsuitableDevicesAndRankTheRest() {
        // Filters for the UNKNOWN family ask for no device class at all, so
        // getRequiredDeviceClasses returns null.
        assertNull(FilterFactory.createFilters(AccessoryParameters.bluetooth(AccessoryFamily.UNKNOWN, "Miura", null)).getRequiredDeviceClasses());
        BluetoothAccessoryOptionsFilters filters = FilterFactory.createFilters(AccessoryParameters.bluetooth(AccessoryFamily.MIURA_MPI, "Miura", null));
        assertEquals(new HashSet<>(Arrays.asList(1304, 256)), filters.getRequiredDeviceClasses());
        assertEquals(Arrays.asList("20:13", "5C:F3"), filters.getPreferredAddressPrefixes());

        ParcelUuid spp = new ParcelUuid(DeviceHelper.SPP_UUID);
        BluetoothDevice plain = device("00:00:00:00:00:0A", "Miura A", 1304, OTHER_SERVICE);
        BluetoothDevice preferred = device("20:13:00:00:00:0B", "Miura B", 1304, spp);
        // The AUDIO_SERVICE bits are added to class 1304, yet the expected result keeps this
        // device, so the class check still passes with them set.
        BluetoothDevice audio = device("5C:F3:00:00:00:0C", "Miura C", 1304 | AUDIO_SERVICE, spp);
        // Class 256 and a lower-case name, yet kept. Its address is the one saved as last below,
        // which ranks it first.
        BluetoothDevice last = device("00:00:00:00:00:0D", "miura D", 256, OTHER_SERVICE);
        // Differs from preferred only in its name, and is expected to be dropped.
        BluetoothDevice headset = device("20:13:00:00:00:0E", "Headset", 1304, spp);
        BluetoothDevice phone = device("20:13:00:00:00:0F", "Miura F", 524, spp);
        // Found before its name is known.
        BluetoothDevice nameless = device("20:13:00:00:00:10", null, 1304, spp);

        DeviceFilter filter = new DeviceFilter(filters);
        // The address is saved through one helper and read by a second one built afterwards, so
        // the last address outlives the helper that stored it.
        new DeviceHelper(application, filter).saveLastAddress(last.getAddress());
        DeviceHelper helper = new DeviceHelper(application, filter);

        // Seven candidates in mixed order. headset, phone (class 524 is not in the required set)
        // and nameless are expected to go, and the other four are expected to be ranked.
        List<BluetoothDevice> devices = new ArrayList<>(Arrays.asList(plain, headset, audio, nameless, phone, last, preferred));
        helper.removeUnsuitable(devices);
        helper.sortDevices(devices);

        // The saved last address ranks first, then the two devices with a preferred prefix (20:13
        // before 5C:F3), and last the device that matches neither.
        assertEquals(Arrays.asList(last, preferred, audio, plain), devices);
        // filterDevice returns null for a rejected device and the very same instance for an
        // accepted one.
        assertNull(helper.filterDevice(headset));
        assertSame(plain, helper.filterDevice(plain));
        // describe formats a device as its address in square brackets, then a space, then its
        // name.
        assertEquals("[00:00:00:00:00:0A] Miura A", helper.describe(plain));
    }

    @Test
    public void openSocketFallsBackToChannelOneWhenTheServiceSocketFails() throws IOException {
        BluetoothDevice device = device("20:13:00:00:00:0B", "Miura B", 1304, OTHER_SERVICE);
        // An empty options object is enough here, since only socket opening is under test.
        DeviceHelper helper = new DeviceHelper(application, new DeviceFilter(new BluetoothAccessoryOptionsFilters()));
        // The socket for the SPP service record is made to throw on connect and is closed, so a
        // connected result from openSocket must be a different socket.
        BluetoothSocket serviceSocket = device.createRfcommSocketToServiceRecord(DeviceHelper.SPP_UUID);
        shadowOf(serviceSocket).setConnectException(new IOException("no service record"));
        serviceSocket.close();

        BluetoothSocket socket = helper.openSocket(device);

        assertNotSame(serviceSocket, socket);
        assertTrue(socket.isConnected());
    }
}
