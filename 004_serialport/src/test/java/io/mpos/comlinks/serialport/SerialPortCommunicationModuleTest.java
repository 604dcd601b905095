/*
 * Runs a real SerialPortCommunicationModule against a pty pair made by socat. startLine creates
 * the pair and starts a terminal thread. stopLine kills socat and waits for the port link to
 * vanish. The terminal thread decodes block frames from the peer side, queues each frame's INF,
 * and writes an OK frame back unless silent is set. The shared listener turns callbacks into queue
 * entries and notes the connection state at the moment of success, and the tests read every
 * outcome with timed polls. tearDown disconnects any module left in the field and stops the line.
 */
package io.mpos.comlinks.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.IsoBlockFrame;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives SerialPortCommunicationModule as the host does, over a socat pty pair: the module opens
 * /dev/ttyUSB91, the test's terminal sits on /tmp/peer91 and answers each frame with 90 00 unless
 * it is silent.
 */
public class SerialPortCommunicationModuleTest {

    private static final String PORT = "/dev/ttyUSB91";
    private static final String PEER = "/tmp/peer91";
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private Process socat;
    private SerialPortCommunicationModule module;
    /**
     * Read by the terminal thread, hence volatile. It is set before startLine so the terminal
     * never answers.
     */
    private volatile boolean silent;
    /**
     * Holds the INF bytes of every frame the terminal has decoded, in arrival order.
     */
    private final BlockingQueue<byte[]> framesAtTerminal = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /**
     * Holds "success " plus the info string on success, or the bare ErrorType on failure.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Written on the module's callback thread and read by the test thread, hence volatile.
     */
    private volatile AccessoryConnectionState stateAtSuccess;

    private final SuccessFailureListener listener = new SuccessFailureListener() {
        @Override
        public void onSuccess(String info) {
            stateAtSuccess = module.getConnectionState();
            results.add("success " + info);
        }

        @Override
        public void onFailure(MposError error) {
            results.add(error.getErrorType());
        }
    };

    @After
    public void tearDown() throws Exception {
        // Null only when a test has already disconnected and cleared the field itself.
        if (module != null) {
            module.disconnect(null);
        }
        // Gives the disconnect time to finish before the line is torn down.
        Thread.sleep(300);
        stopLine();
    }

    private void startLine() throws Exception {
        // Needs socat on the PATH. Both ends are raw with echo off, so bytes pass unchanged and
        // nothing written comes back to its writer.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + PEER).inheritIO().start();
        // start returns before socat has made the links, so this polls every 20 ms until both
        // exist.
        while (!new File(PORT).exists() || !new File(PEER).exists()) {
            Thread.sleep(20);
        }
        Thread terminal = new Thread(this::runTerminal, "terminal");
        // As a daemon, the terminal thread cannot keep the JVM alive after the tests end.
        terminal.setDaemon(true);
        terminal.start();
    }

    private void stopLine() throws Exception {
        if (socat != null) {
            socat.destroy();
            socat.waitFor();
        }
        // Waits for the link to be removed. A following startLine then passes its check only on
        // links from the new socat, and a vanished-port test really sees the port gone.
        while (new File(PORT).exists()) {
            Thread.sleep(20);
        }
    }

    private void runTerminal() {
        IsoBlockFrameReader reader = new IsoBlockFrameReader();
        byte[] buffer = new byte[1024];
        // The peer link is opened twice: once to read the module's frames and once to write the
        // answers.
        try (InputStream in = new FileInputStream(PEER); OutputStream out = new FileOutputStream(PEER)) {
            // The loop ends on end of stream, or through the catch below once socat is gone.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                // A read may hold part of a frame or several frames. The reader buffers the bytes,
                // and the inner loop drains every frame they complete.
                reader.process(Arrays.copyOf(buffer, read));
                while (reader.hasCompleteFrame()) {
                    framesAtTerminal.add(reader.getNextFrame().getInf());
                    if (!silent) {
                        out.write(frame(OK));
                    }
                }
            }
        } catch (Exception e) {
            // the line went away
        }
    }

    private static byte[] frame(byte[] inf) {
        // Wraps inf in a block with the same two fixed header bytes every time. This builds both
        // the commands the test sends and the replies it expects.
        return new IsoBlockFrame((byte) 0x01, (byte) 0x00, inf).serialize();
    }

    private SerialPortCommunicationModule create(AccessoryFamily family, String port) {
        // The module is stored in the field for tearDown. The tests expect success info equal to
        // the third argument, and ACCESSORY_NOT_FOUND when nothing exists at that path.
        module = new SerialPortCommunicationModule(AccessoryParameters.serialPort(family, "/dev/ttyUSB92", port));
        return module;
    }

    private void awaitState(AccessoryConnectionState state, long seconds) throws Exception {
        // Polls the state every 50 ms and fails once the given number of seconds has passed.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (module.getConnectionState() != state) {
            if (System.currentTimeMillis() > end) {
                fail("state stayed " + module.getConnectionState() + ", expected " + state);
            }
            Thread.sleep(50);
        }
    }

    private void connectMiura() throws Exception {
        startLine();
        create(AccessoryFamily.MIURA_MPI, PORT);
        confirmMiura();
    }

    private void confirmMiura() throws Exception {
        module.connect(received::add, listener);
        // Before any success, the terminal must have received a frame with this four-byte INF.
        assertArrayEquals(new byte[]{(byte) 0xD0, 0x00, 0x00, 0x00}, framesAtTerminal.poll(5, TimeUnit.SECONDS));
        // Success arrives with the port path as its info.
        assertEquals("success " + PORT, results.poll(10, TimeUnit.SECONDS));
        // The listener may send at once: the state is already CONNECTED.
        assertEquals(AccessoryConnectionState.CONNECTED, stateAtSuccess);
    }

    /**
     * Non-daemon threads waiting on a schedule.
     */
    private static long scheduledThreads() {
        // DelayedWorkQueue is the work queue of a ScheduledThreadPoolExecutor, so a stack frame
        // inside it marks a pool thread waiting for scheduled work. Daemon threads are left out of
        // the count.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> !e.getKey().isDaemon()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("DelayedWorkQueue"))).count();
    }

    @Test
    public void miuraConfirmsExchangesBytesAndDisconnectsWithALinkCheck() throws Exception {
        connectMiura();

        // sendData takes a whole frame. The terminal sees its INF, and the reply reaches the
        // delegate as the complete OK frame, header included.
        byte[] command = frame(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00});
        module.sendData(command);
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, framesAtTerminal.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(frame(OK), received.poll(5, TimeUnit.SECONDS));

        module.disconnect(listener);
        assertEquals("success " + PORT, results.poll(5, TimeUnit.SECONDS));
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
        // Disconnecting sends a frame with a different four-byte INF. It is checked only after the
        // success and the DISCONNECTED state.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xC0, 0x00, 0x10}, framesAtTerminal.poll(5, TimeUnit.SECONDS));

        // A connect after the disconnect confirms again, and leaves no timer thread behind.
        Thread.sleep(2000);
        // The baseline is taken after a 2 s pause. The same pause after the second cycle must
        // leave exactly as many scheduled threads.
        long threads = scheduledThreads();
        confirmMiura();
        module.disconnect(listener);
        assertEquals("success " + PORT, results.poll(5, TimeUnit.SECONDS));
        Thread.sleep(2000);
        assertEquals(threads, scheduledThreads());
        // Already disconnected, so the field is cleared to keep tearDown from disconnecting again.
        module = null;
    }

    @Test
    public void unknownFamilyConnectsAtOnceAndOnlySendsWhileConnected() throws Exception {
        startLine();
        create(AccessoryFamily.UNKNOWN, PORT);
        try {
            // Before connect, sendData throws MposRuntimeException rather than reporting to a
            // listener.
            module.sendData(new byte[]{1});
            fail("sent while disconnected");
        } catch (MposRuntimeException e) {
            assertEquals(ErrorType.ACCESSORY_NOT_CONNECTED, e.getError().getErrorType());
        }

        module.connect(received::add, listener);
        assertEquals("success " + PORT, results.poll(1, TimeUnit.SECONDS));
        assertEquals(AccessoryConnectionState.CONNECTED, stateAtSuccess);
        // For UNKNOWN no frame goes out at all, and success comes within one second.
        assertEquals(0, framesAtTerminal.size());
    }

    @Test
    public void vanishedPortIsUnavailableUntilThePingsFindTheTerminalAgain() throws Exception {
        connectMiura();
        // Called before the port is removed. The test then needs the module to notice the loss
        // within 10 s.
        module.accessorySetupCompleted();

        stopLine();
        awaitState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE, 10);
        // Drops frames queued before the loss, so the next poll sees only what arrives on the new
        // line.
        framesAtTerminal.clear();

        startLine();
        // Within 20 s of the line coming back, the module must send the handshake INF again and
        // then return to CONNECTED.
        assertArrayEquals(new byte[]{(byte) 0xD0, 0x00, 0x00, 0x00}, framesAtTerminal.poll(20, TimeUnit.SECONDS));
        awaitState(AccessoryConnectionState.CONNECTED, 5);
    }

    @Test
    public void missingPortIsNotFoundAndASilentTerminalIsNotConnected() throws Exception {
        // No device exists at /dev/ttyUSB93 and no socat runs yet, so the failure is
        // ACCESSORY_NOT_FOUND within one second.
        create(AccessoryFamily.VERIFONE_VIPA, "/dev/ttyUSB93").connect(received::add, listener);
        assertEquals(ErrorType.ACCESSORY_NOT_FOUND, results.poll(1, TimeUnit.SECONDS));

        // Set before the line starts, so the terminal records frames but never answers.
        silent = true;
        startLine();
        create(AccessoryFamily.VERIFONE_VIPA, PORT).connect(received::add, listener);

        assertEquals(ErrorType.ACCESSORY_NOT_CONNECTED, results.poll(10, TimeUnit.SECONDS));
        // The silent terminal saw exactly two frames before the module gave up with
        // ACCESSORY_NOT_CONNECTED.
        assertEquals(2, framesAtTerminal.size());
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
    }
}
