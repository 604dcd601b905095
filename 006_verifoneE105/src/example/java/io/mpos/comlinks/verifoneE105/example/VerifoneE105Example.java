/*
 * Walks the E105 module through a whole session inside a Robolectric test. The wired headset flag
 * is set, and connect waits up to five seconds on a latch. Four bytes go out, a headset-unplug
 * broadcast is delivered and disconnect follows, with the state printed after each step. Replies
 * print in hex from the connect callback. A failure here only prints and counts its latch down,
 * and nothing is asserted, so the run always reaches its end.
 */
package io.mpos.comlinks.verifoneE105.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import io.mpos.accessories.AccessoryOptions;
import io.mpos.comlinks.verifoneE105.VerifoneE105CommunicationModule;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.specs.helper.ByteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the E105 audio jack, on Robolectric's audio manager and the IJack stand-in:
 * headset in, connect, bytes out and back, unplug, disconnect. 007_verifoneE105 runs it too.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifoneE105Example {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        VerifoneE105CommunicationModule module = new VerifoneE105CommunicationModule(application, new AccessoryOptions(null));

        CountDownLatch connected = new CountDownLatch(1);
        module.connect(data -> System.out.println("delegate got: " + ByteHelper.toHexShortString(data)), printing("connect", connected));
        // The await's result is ignored, so after a timeout the state is printed anyway.
        connected.await(5, TimeUnit.SECONDS);
        System.out.println("state: " + module.getConnectionState());

        module.sendData(new byte[]{0x02, 0x10, 0x20, 0x03});
        // Leaves half a second for the reply to reach the delegate before the unplug.
        Thread.sleep(500);

        // An ACTION_HEADSET_PLUG broadcast with state 0 reports the headset as removed.
        application.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Robolectric delivers broadcasts on the main looper, so it is idled to run the receiver
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after unplug, state: " + module.getConnectionState());

        // The disconnect latch is never awaited.
        module.disconnect(printing("disconnect", new CountDownLatch(1)));
        System.out.println("state: " + module.getConnectionState());
    }

    private static SuccessFailureListener printing(String what, CountDownLatch done) {
        return new SuccessFailureListener() {
            @Override
            public void onSuccess(String info) {
                System.out.println(what + ": success " + info);
                done.countDown();
            }

            @Override
            public void onFailure(MposError error) {
                System.out.println(what + ": failure " + error);
                done.countDown();
            }
        };
    }
}
