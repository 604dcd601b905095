/*
 * Tests ExternalCommunicationModule built from MIURA_MPI parameters with the name prefix "Miura",
 * against Robolectric's Bluetooth. Each test bonds its own devices, connects through helpers, and
 * reads outcomes from the shared listener's queue as success strings or MposError objects.
 * connectMiura waits for the success naming the given device, then for CONNECTED, then for an
 * ACL-disconnect receiver, so later broadcasts reach the module. Tests cover ranking among
 * candidates, the stored last device, byte exchange, unavailability on ACL disconnect or adapter
 * off, the permission, adapter and pairing checks, fallback across failing devices, and a double
 * connect.
 */
package io.mpos.comlinks.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives ExternalCommunicationModule as the host does, with MIURA_MPI parameters and Robolectric's
 * Bluetooth adapter, devices and socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalCommunicationModuleTest {

    private Application application;
    private BluetoothAdapter adapter;
    /**
     * Modules to disconnect in tearDown; tests that disconnect themselves clear it. Copy-on-write
     * lists and blocking queues stay consistent under writes from the module's threads.
     */
    private final List<ExternalCommunicationModule> modules = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private final SuccessFailureListener listener = new SuccessFailureListener() {
        @Override
        public void onSuccess(String info) {
            results.add("success " + info);
        }

        @Override
        public void onFailure(MposError error) {
            results.add(error);
        }
    };

    /**
     * Calling bond() with no devices starts each test with an empty bonded set, so each test bonds
     * only what it needs before connecting.
     */
    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bond();
    }

    @After
    public void tearDown() {
        for (ExternalCommunicationModule module : modules) {
            module.disconnect(null);
        }
    }

    /**
     * The module is listed before connect is called, so tearDown disconnects it even when connect
     * throws.
     */
    private ExternalCommunicationModule connect() {
        ExternalCommunicationModule module = new ExternalCommunicationModule(application,
                AccessoryParameters.bluetooth(AccessoryFamily.MIURA_MPI, "Miura", null));
        modules.add(module);
        module.connect(received::add, listener);
        return module;
    }

    /**
     * No service UUIDs are set here, so devices differ only in address, name and class value.
     */
    private static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Robolectric hands every RFCOMM socket of a test out as this one instance.
     */
    private static BluetoothSocket socket() throws IOException {
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null);
    }

    /**
     * The listener hears of success just before the state turns CONNECTED.
     */
    private static void awaitConnected(ExternalCommunicationModule module) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (module.getConnectionState() != AccessoryConnectionState.CONNECTED) {
            assertTrue("state stayed " + module.getConnectionState(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void awaitReceiver(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(application).getRegisteredReceivers().stream().noneMatch(w -> w.intentFilter.hasAction(action))) {
            assertTrue("no receiver for " + action, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Only the device's address and name are used, to build the expected text, e.g. "success
     * [20:13:00:00:00:01] Miura 010". Waiting for the receiver makes sure ACL broadcasts sent
     * afterwards are delivered.
     */
    private ExternalCommunicationModule connectMiura(BluetoothDevice miura) throws Exception {
        ExternalCommunicationModule module = connect();
        assertEquals("success [" + miura.getAddress() + "] " + miura.getName(), results.poll(5, TimeUnit.SECONDS));
        awaitConnected(module);
        awaitReceiver(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return module;
    }

    /**
     * A success string or a timed-out null poll makes this throw, failing the test.
     */
    private static ErrorType errorType(Object result) {
        return ((MposError) result).getErrorType();
    }

    @Test
    public void connectsToTheBestMiuraAndRanksTheLastDeviceFirstNextTime() throws Exception {
        // Of the three bonded Miuras, the 5C:F3 device with class 256 wins the first connect.
        // Writing plain's address under MPOS:BH:LBD then makes a second module pick plain, and the
        // key still holds that address afterwards. "Miura phone" is chosen in neither round, and
        // both modules stay connected until tearDown.
        BluetoothDevice plain = device("00:11:22:33:44:01", "Miura 001", 1304);
        BluetoothDevice preferred = device("5C:F3:00:00:00:02", "Miura 002", 256);
        bond(device("5C:F3:00:00:00:03", "Miura phone", 524), plain, preferred);
        connectMiura(preferred);

        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("MPOS:BH:LBD", plain.getAddress()).commit();
        connectMiura(plain);
        assertEquals(plain.getAddress(), PreferenceManager.getDefaultSharedPreferences(application).getString("MPOS:BH:LBD", null));
    }

    @Test
    public void exchangesBytesAndDisconnects() throws Exception {
        bond(device("20:13:00:00:00:01", "Miura 010", 1304));
        // A second object with the same address and name only supplies the expected success text.
        ExternalCommunicationModule module = connectMiura(device("20:13:00:00:00:01", "Miura 010", 1304));

        module.sendData(new byte[]{1, 2, 3});
        byte[] written = new byte[3];
        assertEquals(3, shadowOf(socket()).getOutputStreamSink().read(written));
        assertArrayEquals(new byte[]{1, 2, 3}, written);

        shadowOf(socket()).getInputStreamFeeder().write(new byte[]{(byte) 0x90, 0x00});
        shadowOf(socket()).getInputStreamFeeder().flush();
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, received.poll(5, TimeUnit.SECONDS));

        module.disconnect(listener);
        assertEquals("success null", results.poll(5, TimeUnit.SECONDS));
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
        modules.clear();
    }

    @Test
    public void aclDisconnectOfTheConnectedDeviceMakesItUnavailable() throws Exception {
        BluetoothDevice miura = device("20:13:00:00:00:01", "Miura 010", 1304);
        bond(miura);
        ExternalCommunicationModule module = connectMiura(miura);

        // An ACL disconnect of a device other than the connected one must leave the state
        // CONNECTED.
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("11:22:33:44:55:66", "Headset", 1028)));
        shadowOf(Looper.getMainLooper()).idle();
        awaitConnected(module);

        // For the connected device, the state has already changed once the main looper is idle,
        // because the receiver runs there.
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, miura));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE, module.getConnectionState());
    }

    @Test
    public void adapterTurningOffMakesItUnavailable() throws Exception {
        BluetoothDevice miura = device("20:13:00:00:00:01", "Miura 010", 1304);
        bond(miura);
        ExternalCommunicationModule module = connectMiura(miura);

        // Only the shadow adapter's state is changed; the broadcast intent carries no extras.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE, module.getConnectionState());
    }

    @Test
    public void failsWithoutPermissionOrPairedMatchOrAdapter() throws Exception {
        // A bonded device whose name is not known yet does not pass the name prefix.
        bond(device("11:22:33:44:55:66", "Headset", 1028), device("20:13:00:00:00:09", null, 1304));
        connect();
        assertEquals(ErrorType.ACCESSORY_NOT_PAIRED, errorType(results.poll(1, TimeUnit.SECONDS)));

        // Adapter disabled and nothing bonded yields BLUETOOTH_DISABLED rather than NOT_PAIRED, so
        // the adapter check runs before the pairing check.
        shadowOf(adapter).setEnabled(false);
        bond();
        connect();
        assertEquals(ErrorType.ACCESSORY_BLUETOOTH_DISABLED, errorType(results.poll(1, TimeUnit.SECONDS)));

        shadowOf(adapter).setEnabled(true);
        // Adapter back on, still nothing bonded, and scan permission denied yields
        // PERMISSION_NOT_GRANTED, so the permission check also comes before pairing.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        connect();
        assertEquals(ErrorType.ACCESSORY_BLUETOOTH_PERMISSION_NOT_GRANTED, errorType(results.poll(1, TimeUnit.SECONDS)));
        // Each of the three connects was answered exactly once, leaving no extra result queued.
        assertTrue(results.isEmpty());
    }

    @Test
    public void failingDevicesAreLeftForTheNextUntilNoneIsLeft() throws Exception {
        bond(device("5C:F3:00:00:00:02", "Miura 002", 1304), device("00:11:22:33:44:01", "Miura 001", 1304));
        // Setting the exception and closing the shared socket before connecting makes every
        // attempt fail. The error names Miura 001, so that device was tried last, after the 5C:F3
        // device.
        shadowOf(socket()).setConnectException(new IOException("device off"));
        socket().close();

        ExternalCommunicationModule module = connect();

        Object result = results.poll(5, TimeUnit.SECONDS);
        assertEquals(ErrorType.ACCESSORY_NOT_FOUND, errorType(result));
        assertTrue(result.toString(), result.toString().contains("[00:11:22:33:44:01] Miura 001"));
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
    }

    @Test
    public void secondConnectWhileConnectingThrows() throws Exception {
        BluetoothDevice miura = device("20:13:00:00:00:01", "Miura 010", 1304);
        bond(miura);
        // blockConnect keeps the first connect in progress, so the second call throws
        // IllegalStateException. The finally block unblocks, so the first connect still ends in
        // success.
        shadowOf(socket()).blockConnect();
        ExternalCommunicationModule module = connect();
        try {
            module.connect(received::add, listener);
            fail("connected twice");
        } catch (IllegalStateException expected) {
            // a connect is in progress
        } finally {
            shadowOf(socket()).unblockConnect();
        }
        assertEquals("success [20:13:00:00:00:01] Miura 010", results.poll(5, TimeUnit.SECONDS));
    }
}
