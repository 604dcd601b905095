/*
 * Tests ExternalCommunicationModule against Robolectric's Bluetooth adapter, devices and shared
 * socket, driving it the way a host does. Each test bonds devices or sends discovery and ACL
 * broadcasts, then connects through a helper that records every state the module sets. Outcomes
 * come from the shared listener, which queues success strings and MposError objects in arrival
 * order. Callbacks arrive on other threads, so results and received are blocking queues polled
 * with timeouts, and state waits poll every 10 ms for up to 5 s. tearDown disconnects each module
 * still listed in modules.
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
import io.mpos.accessories.AccessoryOptions;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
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
 * Drives ExternalCommunicationModule as the host does, with Robolectric's Bluetooth adapter,
 * devices and socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalCommunicationModuleTest {

    private Application application;
    private BluetoothAdapter adapter;
    private BluetoothAccessoryOptionsFilters filters;
    /**
     * Filled by connect() and emptied by tests that already disconnected, so tearDown does not
     * disconnect those a second time. Copy-on-write lists stay consistent when written from the
     * module's threads.
     */
    private final List<ExternalCommunicationModule> modules = new CopyOnWriteArrayList<>();
    /**
     * Each state passed to setConnectionState, in call order, so a test can check the whole
     * sequence and not only the final state.
     */
    private final List<AccessoryConnectionState> states = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    /**
     * A success becomes "success " plus its info, e.g. "success [20:13:00:00:00:01] Miura 010"
     * after a connect or "success null" after a disconnect.
     */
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
     * Every test starts with the "Miura" name prefix required. A test that adds a preferred
     * address prefix must do so before connect(), which hands this filters object to the module.
     */
    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        filters = new BluetoothAccessoryOptionsFilters();
        filters.setRequiredNamePrefix("Miura");
    }

    @After
    public void tearDown() {
        for (ExternalCommunicationModule module : modules) {
            module.disconnect(null);
        }
    }

    /**
     * The subclass records each state before applying it. The module is listed only after connect
     * returns, so a connect that throws adds nothing to modules.
     */
    private ExternalCommunicationModule connect() {
        ExternalCommunicationModule module = new ExternalCommunicationModule(application, new AccessoryOptions(filters)) {
            @Override
            public void setConnectionState(AccessoryConnectionState state) {
                states.add(state);
                super.setConnectionState(state);
            }
        };
        module.connect(received::add, listener);
        modules.add(module);
        return module;
    }

    /**
     * A success string makes the cast throw ClassCastException, and a timed-out poll gives null
     * and then a NullPointerException, so either case fails the test.
     */
    private static ErrorType errorType(Object result) {
        return ((MposError) result).getErrorType();
    }

    /**
     * Every device gets class value 1304 and no service UUIDs, so only name and address differ
     * between devices.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(1304));
        return device;
    }

    /**
     * Replaces the whole bonded set; calling it with no arguments leaves nothing bonded.
     */
    private void bond(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Robolectric hands every secure RFCOMM socket of a test out as this one instance.
     */
    private static BluetoothSocket socket() throws IOException {
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null);
    }

    /**
     * Idling the main looper runs every receiver the broadcast reached before this returns. For
     * ACTION_DISCOVERY_FINISHED the device extra is null.
     */
    private void broadcast(String action, BluetoothDevice device) {
        application.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The listener hears of success just before the state turns CONNECTED.
     */
    private static void awaitConnected(ExternalCommunicationModule module) throws InterruptedException {
        // Fails the assertion once 5 s pass without CONNECTED, checking every 10 ms.
        long end = System.currentTimeMillis() + 5000;
        while (module.getConnectionState() != AccessoryConnectionState.CONNECTED) {
            assertTrue("state stayed " + module.getConnectionState(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Android delivers a broadcast only to receivers registered when it is sent, so the ACL test
     * waits here until some registered receiver's filter has the action.
     */
    private void awaitReceiver(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(application).getRegisteredReceivers().stream().noneMatch(w -> w.intentFilter.hasAction(action))) {
            assertTrue("no receiver for " + action, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void connectsToTheBestBondedMatchAndSavesItAsLastDevice() throws Exception {
        // The headset fails the "Miura" prefix. Of the two Miuras, the one whose address starts
        // with the preferred "5C:F3" is chosen, and its address is then stored under the
        // preference key MPOS:BH:LBD.
        filters.addPreferredAddressPrefix("5C:F3");
        bond(device("11:22:33:44:55:66", "Headset"), device("20:13:00:00:00:01", "Miura 010"), device("5C:F3:00:00:00:02", "Miura 020"));

        ExternalCommunicationModule module = connect();

        assertEquals("success [5C:F3:00:00:00:02] Miura 020", results.poll(5, TimeUnit.SECONDS));
        awaitConnected(module);
        assertEquals("5C:F3:00:00:00:02", PreferenceManager.getDefaultSharedPreferences(application).getString("MPOS:BH:LBD", null));
    }

    @Test
    public void exchangesBytesAndDisconnects() throws Exception {
        bond(device("20:13:00:00:00:01", "Miura 010"));
        ExternalCommunicationModule module = connect();
        assertEquals("success [20:13:00:00:00:01] Miura 010", results.poll(5, TimeUnit.SECONDS));

        // All reads and writes below go through the one shared shadow socket, so what the module
        // writes appears in its output sink, and what is fed in reaches the received queue.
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
        // Already disconnected above, so tearDown must not disconnect it again.
        modules.clear();
    }

    @Test
    public void discoveryConnectsAFoundMatchAndFailsWhenItFinishesWithout() throws Exception {
        // Nothing is bonded, so connect starts discovery. A found headset is ignored and leaves
        // results empty, while a found Miura is connected.
        BluetoothDevice miura = device("20:13:00:00:00:01", "Miura 010");
        connect();
        assertTrue(adapter.isDiscovering());

        broadcast(BluetoothDevice.ACTION_FOUND, device("11:22:33:44:55:66", "Headset"));
        assertTrue(results.isEmpty());
        broadcast(BluetoothDevice.ACTION_FOUND, miura);
        assertEquals("success [20:13:00:00:00:01] Miura 010", results.poll(5, TimeUnit.SECONDS));

        // The first module is connected and this one is discovering. The finished broadcast must
        // end this one with ACCESSORY_NOT_FOUND and DISCONNECTED, and the short sleep then checks
        // that no module answered a second time.
        ExternalCommunicationModule second = connect();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(ErrorType.ACCESSORY_NOT_FOUND, errorType(results.poll(5, TimeUnit.SECONDS)));
        assertEquals(AccessoryConnectionState.DISCONNECTED, second.getConnectionState());
        Thread.sleep(100);
        assertTrue("the failed connect was answered twice", results.isEmpty());
    }

    @Test
    public void failingDeviceFallsBackToTheNextUntilNoneIsLeft() throws Exception {
        // Miura 020, whose address has the preferred prefix, is tried first. blockConnect holds
        // the shared socket's connect, and the loop waits until the socket reports connected
        // before the steps below make that attempt and its retry fail.
        filters.addPreferredAddressPrefix("5C:F3");
        bond(device("20:13:00:00:00:01", "Miura 010"), device("5C:F3:00:00:00:02", "Miura 020"));
        BluetoothSocket socket = socket();
        shadowOf(socket).blockConnect();

        connect();
        while (!socket.isConnected()) {
            Thread.sleep(10);
        }
        // The device is gone: the pending connect fails, and so does the fallback to channel 1.
        shadowOf(adapter).setEnabled(false);
        shadowOf(socket).setConnectException(new IOException("device off"));
        socket.close();
        shadowOf(socket).unblockConnect();

        Object result = results.poll(5, TimeUnit.SECONDS);
        assertEquals(ErrorType.ACCESSORY_NOT_FOUND, errorType(result));
        // The error names the device tried last: the second candidate.
        assertTrue(result.toString(), result.toString().contains("[20:13:00:00:00:01] Miura 010"));
        // The recorded states prove CONNECTED was never set during the failed attempts.
        assertTrue(states.toString(), !states.contains(AccessoryConnectionState.CONNECTED));
    }

    @Test
    public void aclDisconnectMakesItUnavailableUntilTheRetryReconnects() throws Exception {
        // After the ACL disconnect of the connected device, the recorded states must be exactly
        // CONNECTED, CONNECTED_BUT_UNAVAILABLE and CONNECTED again, and the module must end up
        // CONNECTED.
        BluetoothDevice miura = device("20:13:00:00:00:01", "Miura 010");
        bond(miura);
        ExternalCommunicationModule module = connect();
        assertEquals("success [20:13:00:00:00:01] Miura 010", results.poll(5, TimeUnit.SECONDS));
        awaitReceiver(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, miura);

        long end = System.currentTimeMillis() + 5000;
        while (states.size() < 3) {
            assertTrue(states.toString(), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(AccessoryConnectionState.CONNECTED, AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE,
                AccessoryConnectionState.CONNECTED), states);
        awaitConnected(module);
    }

    @Test
    public void disabledAdapterFailsAndASecondConnectWhileConnectingThrows() throws Exception {
        // With the adapter disabled, connect answers ACCESSORY_ERROR. This module is built
        // directly, so it is neither recorded nor disconnected in tearDown.
        shadowOf(adapter).setEnabled(false);
        new ExternalCommunicationModule(application, new AccessoryOptions(filters)).connect(received::add, listener);
        assertEquals(ErrorType.ACCESSORY_ERROR, errorType(results.poll(1, TimeUnit.SECONDS)));

        shadowOf(adapter).setEnabled(true);
        bond(device("20:13:00:00:00:01", "Miura 010"));
        // Blocking the shared socket keeps the first connect in progress, so the second call on
        // the same module meets it. The finally block unblocks even if the assertion fails,
        // letting the first connect still end in success.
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
