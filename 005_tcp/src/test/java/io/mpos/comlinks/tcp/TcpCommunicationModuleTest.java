/*
 * Runs a TcpCommunicationModule against a ServerSocket on a free loopback port, which plays the
 * terminal. setUp binds the socket and builds the module, and tearDown disconnects the module and
 * closes the socket. The shared listener queues "success" while noting the state seen inside the
 * callback, or queues the MposError itself, and tests read those queues with timed polls.
 * connect() is the common path: start the module's connect, accept its socket, and check that
 * success arrived already CONNECTED.
 */
package io.mpos.comlinks.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives TcpCommunicationModule as the host does, with a ServerSocket on 127.0.0.1 as the terminal.
 */
public class TcpCommunicationModuleTest {

    /**
     * Replaced by the lost-peer test, so tearDown closes whichever listener is current.
     */
    private ServerSocket terminal;
    private TcpCommunicationModule module;
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private volatile AccessoryConnectionState stateAtSuccess;

    private final SuccessFailureListener listener = new SuccessFailureListener() {
        @Override
        public void onSuccess(String info) {
            stateAtSuccess = module.getConnectionState();
            results.add("success");
        }

        @Override
        public void onFailure(MposError error) {
            // Queues the whole MposError, which refusedPortFailsAsBusy casts back to read its
            // type.
            results.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        terminal = new ServerSocket();
        // Reuse lets the lost-peer test bind the same port again right after closing it.
        terminal.setReuseAddress(true);
        // Port 0 lets the system choose a free port, and the module is pointed at whichever one
        // was chosen.
        terminal.bind(new InetSocketAddress("127.0.0.1", 0));
        module = new TcpCommunicationModule(AccessoryParameters.tcp(AccessoryFamily.UNKNOWN, "127.0.0.1", terminal.getLocalPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including ones that never connected.
        module.disconnect(null);
        terminal.close();
    }

    private Socket connect() throws Exception {
        module.connect(received::add, listener);
        // Blocks until the module's socket arrives, before the result is polled.
        Socket peer = terminal.accept();
        assertEquals("success", results.poll(5, TimeUnit.SECONDS));
        // The listener may send at once: the state is already CONNECTED.
        assertEquals(AccessoryConnectionState.CONNECTED, stateAtSuccess);
        return peer;
    }

    private void awaitState(AccessoryConnectionState state, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (module.getConnectionState() != state) {
            if (System.currentTimeMillis() > end) {
                fail("state stayed " + module.getConnectionState() + ", expected " + state);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void connectsExchangesBytesAndDisconnects() throws Exception {
        Socket peer = connect();

        module.sendData(new byte[]{1, 2, 3});
        byte[] atPeer = new byte[3];
        InputStream in = peer.getInputStream();
        // readNBytes blocks until all three bytes have arrived or the stream has ended.
        assertEquals(3, in.readNBytes(atPeer, 0, 3));
        assertArrayEquals(new byte[]{1, 2, 3}, atPeer);

        peer.getOutputStream().write(new byte[]{(byte) 0x90, 0x00});
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, received.poll(5, TimeUnit.SECONDS));

        module.disconnect(listener);
        assertEquals("success", results.poll(5, TimeUnit.SECONDS));
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
        // -1 means the module closed its end of the socket.
        assertEquals(-1, in.read());
    }

    @Test
    public void lostPeerMakesItUnavailableUntilTheRetryReconnects() throws Exception {
        // Kept so the replacement listener can take the same port the module keeps retrying.
        int port = terminal.getLocalPort();
        Socket peer = connect();
        // Closing both the accepted socket and the listener leaves nothing to reconnect to, so the
        // module must report CONNECTED_BUT_UNAVAILABLE within 5 s.
        peer.close();
        terminal.close();
        awaitState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE, 5);

        terminal = new ServerSocket();
        terminal.setReuseAddress(true);
        terminal.bind(new InetSocketAddress("127.0.0.1", port));
        // accept throws SocketTimeoutException if no retry comes within 25 s.
        terminal.setSoTimeout(25000);
        Socket again = terminal.accept();
        awaitState(AccessoryConnectionState.CONNECTED, 5);

        again.getOutputStream().write(new byte[]{7});
        // Bytes on the new socket reach the delegate that was given to the first connect.
        assertArrayEquals(new byte[]{7}, received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void refusedPortFailsAsBusy() throws Exception {
        // With the listener closed the connection is refused. The module reports this as
        // ACCESSORY_BUSY and stays DISCONNECTED.
        terminal.close();

        module.connect(received::add, listener);

        MposError error = (MposError) results.poll(10, TimeUnit.SECONDS);
        assertEquals(ErrorType.ACCESSORY_BUSY, error.getErrorType());
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
    }

    @Test
    public void rejectsSendWhileDisconnectedAndASecondConnect() throws Exception {
        try {
            module.sendData(new byte[]{1});
            fail("sent while disconnected");
        } catch (MposRuntimeException e) {
            assertEquals(ErrorType.ACCESSORY_NOT_CONNECTED, e.getError().getErrorType());
        }

        connect();
        try {
            // A second connect while connected throws at once instead of reaching the listener, as
            // the empty queue below confirms.
            module.connect(received::add, listener);
            fail("connected twice");
        } catch (MposRuntimeException e) {
            assertEquals(ErrorType.ACCESSORY_ALREADY_CONNECTED, e.getError().getErrorType());
        }
        assertTrue(results.isEmpty());
    }
}
