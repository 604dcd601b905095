/*
 * Runs one session of ExternalCommunicationModule on Robolectric's simulated Bluetooth. The module
 * is built from AccessoryParameters for MIURA_MPI with the name prefix "Miura" rather than from
 * hand-built filters. Permissions are granted, the adapter is enabled, and a headset and a Miura
 * device are bonded. The connect result is awaited on a monitor that the printing listener
 * notifies. Bytes sent through the module are read from the shared shadow socket, a reply is fed
 * back for the delegate lambda to print, and the module is disconnected, with the state printed
 * after each stage.
 */
package io.mpos.comlinks.bluetooth.example;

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
import io.mpos.comlinks.bluetooth.ExternalCommunicationModule;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.specs.helper.ByteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * The host's part for 002_bluetooth, on Robolectric's Bluetooth: permissions granted, two bonded
 * devices, MIURA_MPI parameters with a name prefix, connect, bytes both ways, disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothParametersExample {

    /**
     * Creates a shadow device with the given name, class value and one advertised service UUID;
     * both bonded devices come from here.
     */
    private static BluetoothDevice bonded(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))});
        return device;
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                bonded("11:22:33:44:55:66", "Headset", 1028), bonded("20:13:00:00:00:01", "Miura 010", 1304))));

        // The parameters carry the family and the "Miura" prefix; the module derives its device
        // selection from them instead of taking filters directly.
        ExternalCommunicationModule module = new ExternalCommunicationModule(application,
                AccessoryParameters.bluetooth(AccessoryFamily.MIURA_MPI, "Miura", null));

        Object done = new Object();
        // Holding the monitor across connect means a notify from another thread cannot slip in
        // before wait. Wait ends on the first notify or after 5000 ms, whichever comes first.
        synchronized (done) {
            module.connect(data -> System.out.println("delegate got: " + ByteHelper.toHexShortString(data)), printing("connect", done));
            done.wait(5000);
        }
        // The listener hears of success just before the state turns CONNECTED.
        Thread.sleep(100);
        System.out.println("state: " + module.getConnectionState());

        // Robolectric gives out the same RFCOMM socket instance for the whole run, so this is the
        // one the module writes to and reads from.
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null);
        module.sendData(new byte[]{0x01, 0x02, 0x03});
        byte[] written = new byte[3];
        shadowOf(socket).getOutputStreamSink().read(written);
        System.out.println("socket received: " + ByteHelper.toHexShortString(written));
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{(byte) 0x90, 0x00});
        shadowOf(socket).getInputStreamFeeder().flush();
        // Leaves time for the module's reading side to hand the two fed bytes to the delegate
        // lambda.
        Thread.sleep(500);

        // The fresh monitor has no waiter, so the state printed next is read as soon as disconnect
        // returns.
        module.disconnect(printing("disconnect", new Object()));
        System.out.println("state: " + module.getConnectionState());
    }

    /**
     * Each outcome is printed and then wakes any thread waiting on done, so the wait above ends on
     * failure too.
     */
    private static SuccessFailureListener printing(String what, Object done) {
        return new SuccessFailureListener() {
            @Override
            public void onSuccess(String info) {
                System.out.println(what + ": success " + info);
                synchronized (done) {
                    done.notifyAll();
                }
            }

            @Override
            public void onFailure(MposError error) {
                System.out.println(what + ": failure " + error);
                synchronized (done) {
                    done.notifyAll();
                }
            }
        };
    }
}
