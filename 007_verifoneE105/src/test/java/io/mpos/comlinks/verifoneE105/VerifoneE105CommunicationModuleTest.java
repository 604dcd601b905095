/*
 * Exercises VerifoneE105CommunicationModule through connect, sending, unplugging, disconnecting
 * and error-code mapping, using Robolectric's shadowed AudioManager. Each test starts with a wired
 * headset reported as plugged in and a fresh module, and tearDown disconnects it afterwards. The
 * outcome of each connect or disconnect goes through one listener into the results queue, so tests
 * poll with a timeout instead of blocking on callbacks. Messages the module passes to its delegate
 * collect in received.
 */
package io.mpos.comlinks.verifoneE105;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.verifone.ijack.IJack;
import com.verifone.vmf.ijack.IJackMessage;
import com.verifone.vmf.ijack.IJackMessageBlock;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives VerifoneE105CommunicationModule as the host does, with Robolectric's audio manager and the
 * IJack stand-in, which answers each block with the same block.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifoneE105CommunicationModuleTest {

    /**
     * A phone that does not let the app change the volume.
     */
    @Implements(AudioManager.class)
    public static class FixedVolumeAudioManager extends ShadowAudioManager {
        /**
         * The empty body means any attempt to set the volume leaves it where it was, at 0, so the
         * volume can never reach its maximum.
         */
        @Implementation
        @Override
        protected void setStreamVolume(int streamType, int index, int flags) {
        }
    }

    private Application application;
    private AudioManager audioManager;
    private VerifoneE105CommunicationModule module;
    /**
     * Holds a "success <info>" String for each success and the bare ErrorType for each failure, so
     * assertEquals can compare against either kind.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * received::add is given to connect as the CommunicationDelegate, so each whole message the
     * module delivers arrives here.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private final SuccessFailureListener listener = new SuccessFailureListener() {
        @Override
        public void onSuccess(String info) {
            // With a null info, string concatenation gives "success null", which is the value
            // connect() and the disconnect test expect.
            results.add("success " + info);
        }

        @Override
        public void onFailure(MposError error) {
            results.add(error.getErrorType());
        }
    };

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Every test except connectFailsWithoutHeadset relies on this being set before connect.
        audioManager.setWiredHeadsetOn(true);
        module = new VerifoneE105CommunicationModule(application, new AccessoryOptions(null));
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never connected or had already disconnected;
        // with no listener, its outcome is not checked.
        module.disconnect(null);
    }

    /**
     * If connect fails, the poll returns an ErrorType and the first assert fails; if nothing
     * arrives within 5 s, it returns null.
     */
    private void connect() throws InterruptedException {
        module.connect(received::add, listener);
        assertEquals("success null", results.poll(5, TimeUnit.SECONDS));
        assertEquals(AccessoryConnectionState.CONNECTED, module.getConnectionState());
    }

    @Test
    public void connectRaisesTheVolumeAndConfiguresTheLinkOnceForThePhone() throws Exception {
        // Lets the test read the list while other threads append to it.
        List<AccessoryConnectionState> states = new CopyOnWriteArrayList<>();
        module = new VerifoneE105CommunicationModule(application, new AccessoryOptions(null)) {
            @Override
            public void setConnectionState(AccessoryConnectionState state) {
                states.add(state);
                super.setConnectionState(state);
            }
        };
        // The music stream starts at 0 here, so the later check shows that connect raised it.
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        connect();

        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(module.hasLinkConfig());
        // On a first connect for this AudioManager, no config has been saved yet, so the search
        // state comes before CONNECTED.
        assertEquals(Arrays.asList(AccessoryConnectionState.CONFIGURING_COMMUNICATION_LINK, AccessoryConnectionState.CONNECTED), states);

        // The saved link config lets the next connect start without a search.
        module.disconnect(null);
        // Cleared so that only the second connect's states are compared.
        states.clear();
        connect();
        assertEquals(Arrays.asList(AccessoryConnectionState.CONNECTED), states);
    }

    @Test
    public void connectFailsWithoutHeadset() throws Exception {
        audioManager.setWiredHeadsetOn(false);
        module.connect(received::add, listener);
        assertEquals(ErrorType.ACCESSORY_NOT_CONNECTED, results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    @Config(shadows = FixedVolumeAudioManager.class)
    public void connectFailsWhenTheVolumeStaysBelowMaxFor20Seconds() throws Exception {
        module.connect(received::add, listener);
        // The half second shows that connect does not fail early just because the volume is below
        // its maximum.
        Thread.sleep(500);
        assertTrue(results.isEmpty());

        // Advances the main looper's clock 21 s, past the 20 s limit, and runs the tasks that fall
        // due, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        assertEquals(ErrorType.ACCESSORY_ERROR, results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void longMessageGoesOutInBlocksAndComesBackWholeUntilASendFails() throws Exception {
        connect();
        // With at most 64 payload bytes per block, 150 bytes become blocks of 64, 64 and 22.
        // Indices above 127 wrap to negative bytes, which does not matter here.
        byte[] message = new byte[150];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }

        module.sendData(message);

        assertArrayEquals(message, received.poll(5, TimeUnit.SECONDS));
        // A null after 300 ms shows the echo came back as one message, with no extra or partial
        // delivery.
        assertEquals(null, received.poll(300, TimeUnit.MILLISECONDS));

        // Blocks that IJack delivers back to back still join in order.
        for (int i = 0; i < 20; i++) {
            // Changing the first byte makes each round's message different, so a stale or
            // reordered message would fail the comparison.
            message[0] = (byte) i;
            // Feeding the raw blocks straight to onIJackMessage delivers all three at once,
            // without the 40 ms gap between echoes.
            for (IJackMessageBlock block : new IJackMessage(message)) {
                module.onIJackMessage(block.getData());
            }
            assertArrayEquals(message, received.poll(5, TimeUnit.SECONDS));
        }

        // A block that IJack refuses ends the send, with nothing thrown.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that reaches the default uncaught exception handler in this window is
        // collected in thrown.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // Reads the private field by its name, so renaming it breaks this test.
            Field ijack = VerifoneE105CommunicationModule.class.getDeclaredField("ijack");
            ijack.setAccessible(true);
            ((IJack) ijack.get(module)).Stop();
            // After Stop, IJack.SendMessage returns ERROR_NOT_CONNECTED for the first block.
            module.sendData(message);
            // Gives any work on other threads time to finish before the handler is restored.
            Thread.sleep(300);
        } finally {
            // Restored so that later tests keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE, module.getConnectionState());
        assertEquals(Collections.emptyList(), thrown);
    }

    @Test
    public void unplugMakesItUnavailable() throws Exception {
        connect();

        // Android's headset-plug broadcast uses a state extra of 0 for unplugged. idle() runs the
        // delivery that is queued on the main looper.
        application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE, module.getConnectionState());
    }

    @Test
    public void disconnectAndIJackDisconnectLeaveItDisconnected() throws Exception {
        connect();
        module.disconnect(listener);
        assertEquals("success null", results.poll(1, TimeUnit.SECONDS));
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());

        connect();
        // Called directly, as IJack would call it, to report a lost link.
        module.onIJackDisconnect();
        assertEquals(AccessoryConnectionState.DISCONNECTED, module.getConnectionState());
    }

    @Test
    public void ijackErrorCodesMapToErrorTypes() {
        // These are parallel arrays, and index i pairs a code with its expected type. -11 is
        // IJack.ERROR_NOT_CONNECTED.
        int[] codes = {-1, -2, -3, -8, -9, -11, -4};
        ErrorType[] types = {ErrorType.PARAMETER_INVALID, ErrorType.ACCESSORY_ALREADY_CONNECTED, ErrorType.ACCESSORY_ALREADY_DISCONNECTED,
                ErrorType.PARAMETER_MISSING, ErrorType.ACCESSORY_NOT_FOUND, ErrorType.ACCESSORY_NOT_CONNECTED, ErrorType.ACCESSORY_ERROR};
        for (int i = 0; i < codes.length; i++) {
            // fromIJackError is static, so no connected module is needed; the message names the
            // code that failed.
            assertEquals("code " + codes[i], types[i], VerifoneE105CommunicationModule.fromIJackError(codes[i]).getErrorType());
        }
    }
}
