/*
 * Drives a reader attached to the phone's audio jack through the IJack library and adapts it to
 * the shared CommunicationModule contract. connect checks for a wired headset and initialises
 * IJack with this object as listener. A background thread then forces the music stream to maximum
 * volume; once that is confirmed it either starts IJack with a stored link config or first runs a
 * link-config search and waits for its callback. Outgoing bytes are split into IJack blocks and
 * sent on a background thread, while incoming blocks are joined in the shared incomingMessage
 * until complete and then passed to the delegate. Unplugging the headset and failed sends both
 * lead to disconnectTemporarily, which stops IJack and ends any pending volume wait through
 * disconnectRequested.
 */
package io.mpos.comlinks.verifoneE105;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;

import bolts.Task;

import com.verifone.ijack.IJack;
import com.verifone.ijack.IJackLinkConfig;
import com.verifone.ijack.IJackMessageListener;
import com.verifone.vmf.ijack.IJackMessage;
import com.verifone.vmf.ijack.IJackMessageBlock;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Init in connect registers this object with IJack, so the onIJack* methods below are its
 * callbacks.
 */
public class VerifoneE105CommunicationModule extends CommunicationModule implements IJackMessageListener {

    private static final String TAG = "VerifoneE105CommunicationModule";

    /**
     * Milliseconds the volume check waits after showing the volume UI; with DEFAULT_TIMEOUT_CHECK
     * of 200 ms this is about 100 polls.
     */
    private static final long DEFAULT_TIMEOUT = 20000;
    private static final int DEFAULT_TIMEOUT_CHECK = 200;

    /**
     * Created in connect and set back to null by stopIJack; sendData treats null as not connected
     * and drops the data.
     */
    private IJack ijack;
    /**
     * Result of the last link-config search, written by onIJackLinkConfigDone before it releases
     * the semaphore; null means the search failed.
     */
    private IJackLinkConfig linkConfig;
    private Semaphore linkConfigSemaphore = new Semaphore(0);
    private AudioManager audioManager;
    /**
     * Reused across messages: blocks accumulate here until the message is complete, then it is
     * cleared.
     */
    private IJackMessage incomingMessage = new IJackMessage();
    /**
     * Set by both disconnect paths and cleared by connect; the volume polling loop reads it on its
     * background thread, hence the atomic type.
     */
    private AtomicBoolean disconnectRequested = new AtomicBoolean(false);
    private SuccessFailureListener connectListener;

    /**
     * Application context, used for the audio service and for registering the plug receiver.
     */
    private Context context = null;

    private int messageCount;
    private BroadcastReceiver plugReceiver;


    private long linkConfigStartTime, connectStartTime, lastSendTime;

    /**
     * Starts DISCONNECTED on the audio jack connection type; no IJack instance exists until
     * connect.
     */
    public VerifoneE105CommunicationModule(Context context, AccessoryOptions accessoryOptions) {
        super(accessoryOptions);
        Log.d(TAG, "++++++++++ C'tor called ++++++++++ version=2.8.1 (20801)");

        this.context = context.getApplicationContext();
        mConnectionType = AccessoryConnectionType.AUDIO_JACK;
        mConnectionState = AccessoryConnectionState.DISCONNECTED;
    }

    /**
     * The actual sending of a data byte array that will be directly
     * put on the wire.
     *
     * @param data the bytes to send
     */
    @Override
    public void sendData(final byte[] data) {

        // Sending runs on a background thread, so the call returns before any block is written and
        // a send error shows up only as a state change.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // Send the data
                    Log.t(TAG, ">>>>>> " + ByteHelper.toHexShortString(data));

                    if (ijack != null) {
                        lastSendTime = SystemClock.elapsedRealtime();
                        IJackMessage message = new IJackMessage(data);
                        // Iterating the message yields its blocks in order; each is written
                        // separately, and the first nonzero result triggers a temporary disconnect
                        // and skips the remaining blocks.
                        for (IJackMessageBlock block : message) {
                            int sendMessageError = ijack.SendMessage(block.getData());

                            if (sendMessageError!=0) {
                                Log.w(TAG, "Sending data failed! Error code: " + sendMessageError);
                                disconnectTemporarily();
                                break;
                            }

                        }
                        lastSendTime = SystemClock.elapsedRealtime();
                    } else {
                        Log.w(TAG, "Module isn't initialized yet! aka not connected");
                    }
                } catch (Exception e) {
                    // Exceptions on the background thread are handed to the main thread through
                    // ConcurrentHelper rather than being lost with the task.
                    ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                }

                return null;
            }
        });

    }




    /**
     * Asks IJack whether it already holds a link config; needs ijack to be set, so it is only
     * valid after connect has created it.
     */
    boolean hasLinkConfig(){
        return ijack.HasLinkConfig();
    }

    /**
     * Runs on the volume-check thread: stops IJack, searches for a link config, waits for the
     * result, then either fails the connect or saves the config and starts IJack.
     */
    void configureLink(SuccessFailureListener connectListener){
        Log.d(TAG, "Trying to configure the audio link...");

        Log.d(TAG, "IJack#Stop");
        ijack.Stop();

        int configLoadResult = ijack.SearchLinkConfig("LinkConfig", "log");
        Log.t(TAG, "acquiring semaphore...");
        // Blocks until onIJackLinkConfigDone releases the semaphore, which starts with no permits,
        // so this waits for the asynchronous search started above. Callers must not run this on
        // the thread that delivers IJack callbacks. A search that did not start never calls back,
        // so there is nothing to wait for.
        if (configLoadResult == 0) {
            linkConfigSemaphore.acquireUninterruptibly();
        }
        Log.t(TAG, "acquiring semaphore. done.");

        // Fails both when the search could not start and when it finished without success; for
        // example, a result of 0 with a null config still reports the volume error.
        if (configLoadResult != 0 || linkConfig == null) {
            Log.w(TAG, "link config failed!");
            handleConnectError(this.connectListener, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Unable to configure your phone and the E105. Please, make sure that you have set the volume to the maximum level."));
            return;
        } else {
            Log.d(TAG, "Having a link config. saving it.");
            // Having a link config... now saving it
            linkConfig.headBuffer = 2000;
            ijack.SetLinkConfig(linkConfig, true);
            startIJack();
        }
    }


    /**
     * Stops and releases IJack before reporting, so a failed attempt leaves no running link;
     * connectListener must not be null here.
     */
    void handleConnectError(SuccessFailureListener connectListener, MposError mposError) {
        Log.e(TAG, "Error during connect: " + mposError);
        stopIJack();

        connectListener.onFailure(mposError);
    }

    @Override
    public void connect(final CommunicationDelegate delegate, final SuccessFailureListener connectListener) {
        // Resetting the flag lets a new volume check poll after an earlier disconnect ended the
        // previous one.
        connectStartTime = SystemClock.elapsedRealtime();
        Log.t(TAG, "Trying to connect...");
        // connect
        disconnectRequested.set(false);
        // mDelegate receives incoming data in onIJackMessage; connectListener is kept for
        // startIJack and configureLink.
        mDelegate = delegate;
        this.connectListener = connectListener;

        // Without a wired headset the connect fails at once, and IJack is never created.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //If the headset is already plugged its ok
        if(!audioManager.isWiredHeadsetOn()){
            //Report error and return
            handleConnectError(connectListener, new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "Please connect the VeriFone E105 reader's audio jack with your phone."));
            return;
        }

        // A new IJack instance is created for each connect; stopIJack discards it, so each attempt
        // starts from an uninitialised library.
        ijack = new IJack();
        // INITIALIZE THE LIBRARY
        ijack.Init(audioManager, this, null);

        // Returns right away; the rest of the connect runs on a background thread and ends in
        // connectListener.
        ensureMaxVolume(connectListener);
    }

    private void ensureMaxVolume(final SuccessFailureListener connectListener) {
        Log.d(TAG, "Starting checking volume thread...");
        // run() blocks while polling, so it is kept off the caller's thread; configureLink also
        // blocks on this thread at the semaphore.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    new VolumeCheckTask(new GenericOperationSuccessFailureListener() {
                        public void onVolumeDenied(VolumeCheckTask task, MposError mposError) {
                            Log.t(TAG, "User has denied our max volume request or wasn't fast enough :-(");
                            handleConnectError(connectListener, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "You must set the volume level to max"));
                        }

                        public void onVolumeConfirmed(VolumeCheckTask task, Void result) {
                            Log.t(TAG, "User has confirmed max volume. Awesome! Let's proceed.");
                            // A stored config skips the search; otherwise the link-config search
                            // runs first, still on this background thread.
                            if (hasLinkConfig()) {
                                startIJack();
                            } else {
                                configureLink(connectListener);
                            }
                        }

                        @Override
                        public void onOperationFailure(Object task, MposError mposError) {
                            // The generic callbacks only cast and forward to the typed handlers
                            // above.
                            onVolumeDenied((VolumeCheckTask)task, mposError);
                        }

                        @Override
                        public void onOperationSuccess(Object task, Object result) {
                            onVolumeConfirmed((VolumeCheckTask)task, (Void)result);
                        }
                    }).run();
                } catch (Exception ex) {
                    // An exception from the check or from starting IJack fails the connect
                    // directly, without the stopIJack step that handleConnectError adds.
                    connectListener.onFailure(new DefaultMposError(ex));
                }

                return null;
            }
        });
    }

    /**
     * Ends a successful connect: the state becomes CONNECTED, plug monitoring starts, then success
     * is reported; any nonzero start code is mapped by fromIJackError.
     */
    private void startIJack() {
        Log.t("TAG", "IJack#start");
        int error = ijack.Start();
        if (error == 0) {
            setConnectionState(AccessoryConnectionState.CONNECTED);
            registerPlugReceiver();
            connectListener.onSuccess(null);
        } else {
            handleConnectError(connectListener, fromIJackError(error));
        }
    }

    /**
     * Stop and Deinit are tried separately, so a throw from Stop still lets Deinit run; errors are
     * only logged, and the result is always 0.
     */
    private int stopIJack() {
        if (ijack != null) {
            try {
                ijack.Stop();
            } catch (Exception e) {
                Log.w(TAG, "error during disconnect:IJack.Stop=" + e);
            }
            try {
                ijack.Deinit();
            } catch (Exception e) {
                Log.w(TAG, "error during disconnect:IJack.Deinit=" + e);
            }
            // Dropping the instance makes later sends log and skip, and forces connect to create a
            // new one.
            ijack = null;
        }

        return 0;
    }

    /**
     * @see CommunicationModule#disconnectTemporarily()
     */
    @Override
    public void disconnectTemporarily() {
        // Unregistering first means no further unplug broadcast reaches this method during or
        // after the stop.
        unregisterPlugReceiver();

        // Ends a running volume polling loop at its next iteration.
        disconnectRequested.set(true);

        Log.t(TAG, "disconnecting...");
        int disconnectResult =  stopIJack();
        Log.d(TAG, "Disconnect of the ADK resulted in " + disconnectResult);
        // Unlike disconnect, the state becomes CONNECTED_BUT_UNAVAILABLE and no listener is told.
        setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
    }


    /**
     * The actual disconnection of the communication link.
     *
     * @param disconnectListener indicating when the operation finished
     */

    @Override
    public void disconnect(final SuccessFailureListener disconnectListener) {

        Log.t(TAG, "disconnecting...");
        unregisterPlugReceiver();

        disconnectRequested.set(true);

        int disconnectResult = stopIJack();
        Log.d(TAG, "Disconnect of the ADK resulted in " + disconnectResult);
        setConnectionState(AccessoryConnectionState.DISCONNECTED);

        // The listener is optional; a null one only skips the success call.
        if (disconnectListener == null) {
            return;
        }

        // Call the listener
        disconnectListener.onSuccess(null);

    }

	/* *************************************************************************************
     * IJACK STUFF
	 * *************************************************************************************/

    //
    // Callback methods from IJack class
    //
    @Override
    public void onIJackMessage(final byte[] message) {

        // Runs on the thread that delivers the blocks, one after another, so they join in order.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // Blocks that are not valid or not complete are dropped; only good blocks join
                    // the message.
                    IJackMessageBlock block = new IJackMessageBlock(message);
                    if (block.isValid() && block.isComplete()) {
                        incomingMessage.addBlock(block);
                    }

                    // Checked after every block, including one that was dropped.
                    if (incomingMessage.isComplete()) {
                        byte[] realData = incomingMessage.getData();
                        Log.d(TAG, "<<<<<< " + ByteHelper.toHexShortString(realData));

                        // notify the delegate a whole
                        // message has come in
                        mDelegate.onIncomingData(realData);
                        // Cleared after delivery, so the next message starts from no blocks.
                        incomingMessage.clear();
                    }
                } catch (Exception e) {
                    ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                }

                return null;
            }
        });

    }

    /**
     * Out-of-band messages are ignored.
     */
    @Override
    public void onIJackOOBMessage(int oob_cid, byte[] oob) {
    }

    @Override
    public void onIJackDisconnect() {
        Log.i(TAG, "IJack disconnected");
        // Only the state changes here; IJack is not stopped and the plug receiver stays
        // registered.
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    @Override
    public void onIJackLinkConfigStart() {
        // The state shows that a search is running while configureLink waits on the semaphore.
        setConnectionState(AccessoryConnectionState.CONFIGURING_COMMUNICATION_LINK);

        linkConfigStartTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "Link config started. This will take a while...");
    }

    @Override
    public void onIJackLinkConfigMessage(String logMsg) {
        Log.t(TAG, "#messages=" + messageCount + " link config message=" + logMsg);
    }

    @Override
    public void onIJackLinkConfigDone(boolean success, IJackLinkConfig linkConfig) {
        Log.d(TAG, "link config done. success=" + success);
        if (success) {
            this.linkConfig = linkConfig;
        } else {
            this.linkConfig = null;
        }
        // Releasing after storing the result wakes configureLink; the semaphore's release and
        // acquire also make the stored value visible to that thread.
        linkConfigSemaphore.release();
    }

    private void registerPlugReceiver() {

        // Only one receiver exists at a time; a repeated start keeps the existing registration.
        if (plugReceiver != null) {
            return;
        }

        // Register the intent for receiving the state of the headset
        // Register a broadcast receiver to listen to headset plug events
        plugReceiver = new AccessoryPlugReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(plugReceiver, filter);
    }

    /**
     * Synchronized because both the plug receiver and a failed background send can reach it
     * through disconnectTemporarily.
     */
    private synchronized void unregisterPlugReceiver() {

        if (plugReceiver == null) {
            return;
        }

        try {
            context.unregisterReceiver(plugReceiver);
        } catch (Exception e) {
            // might occur that it is already unregistered
            Log.w(TAG, "Attempt to unregister the AccessoryPlugReceiver twice. This shouldn't affect the outcome.", e);
        }

        // Cleared even if unregistering threw, so a later registration creates a fresh receiver.
        plugReceiver = null;
    }

    private class AccessoryPlugReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent i) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(i.getAction())) {
                Log.t(TAG, "got intent not matching ACTION_HEADSET_PLUG");
                return;
            }

            // Registering for this action delivers the last sticky broadcast immediately; that
            // describes a past state, not a change.
            if (isInitialStickyBroadcast()) {
                Log.t(TAG, "ignoring initial sticky intent, as this is the last saved value");
                return;
            }

            // The state extra is 1 for plugged and 0 for unplugged; -1 marks a missing extra and
            // falls to the default branch.
            switch (i.getIntExtra("state", -1)) {
                case 1:
                    Log.d(TAG, "Headset is plugged, ignoring it for now");
                    break;
                case 0:
                    Log.t(TAG, "Headset is unplugged, failing now");

                    // An unplug during a session marks the link temporarily unavailable rather
                    // than fully disconnected.
                    disconnectTemporarily();
                    break;
                default:
                    Log.d(TAG, "Unknown headset status, ignoring it for now");
            }
        }
    }


    /**
     * Maps IJack result codes to error types. For example, -9 yields ACCESSORY_NOT_FOUND with "The
     * accessory has not been found! [IJackError: -9]", and any unlisted code such as -5 becomes a
     * plain ACCESSORY_ERROR.
     */
    protected static MposError fromIJackError(int error) {
        String msg = "IJackError: " + error;
        switch (error) {
            case -11:
                return new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "The accessory is not connected! ["+msg+"]");
            case -9:
                return new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "The accessory has not been found! ["+msg+"]");
            case -8:
                return new DefaultMposError(ErrorType.PARAMETER_MISSING, "Invalid message length. ["+msg+"]");
            case -3:
                return new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "The accessory has already been disconnected! ["+msg+"]");
            case -2:
                return new DefaultMposError(ErrorType.ACCESSORY_ALREADY_CONNECTED, "The accessory has already been connected! ["+msg+"]");
            case -1:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, "Invalid parameter. ["+msg+"]");
            default:
                return new DefaultMposError(ErrorType.ACCESSORY_ERROR, "IJackError: " + error);
        }
    }



    //Runnable to check the volume in case the audio can be set without UI
    class VolumeCheckTask implements Runnable {

        /**
         * Receives success or failure once, except when a disconnect ends the polling loop, which
         * returns without calling it.
         */
        GenericOperationSuccessFailureListener listener;

        public VolumeCheckTask(GenericOperationSuccessFailureListener listener) {
            this.listener = listener;
            // Replaces the outer audioManager field with a fresh lookup.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Log.t(TAG, "current volume="+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+" max volume="+audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }

        @Override
        public void run() {
            // The volume is read before the silent set, so the quick success path fires only when
            // it was already at maximum; a silent set that worked is seen by the first poll 200 ms
            // later.
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            Log.t(TAG, "after setting without UI: current volume="+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+" max volume="+audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            if (currentVolume == maxVolume) {
                //Success! !
                listener.onOperationSuccess(this, null);
                return;
            }

            //if it does not allow to set without UI, show volume controls and check repeatedly for up to 20 seconds
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

            //Timeout after 20 seconds if we can't get the volume!
            long timeout = SystemClock.elapsedRealtime() + DEFAULT_TIMEOUT;
            // Example: starting at t=1000 ms the deadline is 21000. A poll every 200 ms succeeds
            // as soon as the volume equals the maximum, and the first poll after 21000 fails.
            while (!disconnectRequested.get()) {
                try {
                    Thread.sleep(DEFAULT_TIMEOUT_CHECK);
                } catch (InterruptedException e) {
                    // An interrupted sleep skips the checks and goes back to the disconnect test.
                    continue;
                }

                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume) {
                    listener.onOperationSuccess(this, null);
                    return;
                }

                if (SystemClock.elapsedRealtime() - timeout > 0) {
                    Log.t(TAG, "volume set timeout");
                    // Failure passes a null error, so onVolumeDenied reports its own volume
                    // message instead.
                    listener.onOperationFailure(this, null);
                    return;
                }
            }
        }
    }
}
