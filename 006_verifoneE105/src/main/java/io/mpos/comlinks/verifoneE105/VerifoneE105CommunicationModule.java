/*
 * Talks to a card reader over the phone's audio jack through the IJack library. connect checks for
 * a wired headset, creates and initialises an IJack, then hands VolumeCheckTask to
 * Helper.runAsync. Once the volume is at maximum, it starts the IJack with the configuration it
 * already holds, or first runs a link configuration search. That search blocks on a semaphore
 * until the library's done callback releases it. Outgoing data is split into blocks on the send
 * thread. Incoming blocks are assembled on the receive thread and passed to the delegate once a
 * message is complete. Both disconnect paths unregister the headset receiver and release the
 * IJack.
 */
package io.mpos.comlinks.verifoneE105;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;

import com.verifone.ijack.IJack;
import com.verifone.ijack.IJackLinkConfig;
import com.verifone.ijack.IJackMessageListener;
import com.verifone.vmf.ijack.IJackMessage;
import com.verifone.vmf.ijack.IJackMessageBlock;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.errors.ErrorRecoverableInfo;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class VerifoneE105CommunicationModule extends CommunicationModule implements IJackMessageListener {

	/**
	 * Null until connect creates it, and null again after stopAndDeinit; sendData checks for null
	 * before every send.
	 */
	IJack ijack;

	Context context = null;
	AudioManager audioManager;

	private BroadcastReceiver headsetReceiver;

	int messageCount;
	/**
	 * Collects the blocks of the message being received across onIJackMessage calls; it is only
	 * touched on the receive thread and is cleared after each complete message is delivered.
	 */
	IJackMessage incomingMessage = new IJackMessage();

	/**
	 * Starts with no permits, so configureAudioLink blocks until onIJackLinkConfigDone releases
	 * one.
	 */
	Semaphore linkConfigSemaphore = new Semaphore(0);
	/**
	 * Written by onIJackLinkConfigDone (the found configuration on success, null on failure) and
	 * read by configureAudioLink after the semaphore wait.
	 */
	private IJackLinkConfig linkConfig;
	ExecutorService sendExecutor, receiveExecutor;
	long connectStartTime;
	long linkConfigStartTime;
	/**
	 * Stamped with SystemClock.elapsedRealtime just before and after each send, so it measures
	 * time since boot, not wall-clock time.
	 */
	long lastSendTime;
	/**
	 * Set by both disconnect methods and cleared by connect; VolumeCheckTask polls it to stop
	 * waiting for the user.
	 */
	AtomicBoolean disconnectRequested = new AtomicBoolean(false);
    /**
     * Kept from connect because startIJack and configureAudioLink are reached later through the
     * volume-check callback, not from connect directly.
     */
    private SuccessFailureListener connectListener;

    public VerifoneE105CommunicationModule(Context context, AccessoryOptions accessoryOptions) {
		super(accessoryOptions);

		Log.d("VerifoneE105CommunicationModule", "++++++++++ C'tor called ++++++++++");
		// Keeping the application context means the module does not hold on to a shorter-lived
		// context passed in by the caller.
		this.context = context.getApplicationContext();
		mConnectionType = AccessoryConnectionType.AUDIO_JACK;
		mConnectionState = AccessoryConnectionState.DISCONNECTED;

		// Each executor has exactly one thread, so receive handling and sending each run in
		// submission order and never overlap with themselves.
		receiveExecutor = Executors.newSingleThreadExecutor(new ReceiveThreadFactory(this));
		sendExecutor = Executors.newSingleThreadExecutor(new SendThreadFactory(this));
	}
	@Override
	public void sendData(final byte[] data) {
		// Returns at once and the send runs later on the send thread; a send submitted before
		// connect has created the IJack finds ijack null and only logs a warning.
		sendExecutor.submit(new ErrorLoggingRunnable(new Runnable() {
			@Override
			public void run() {
				Log.t("VerifoneE105CommunicationModule", ">>>>>> " + ByteHelper.toHexShortString(data));
				if (ijack == null) {
					Log.w("VerifoneE105CommunicationModule", "Module isn't initialized yet! aka not connected");
					return;
				}
				lastSendTime = SystemClock.elapsedRealtime();

				// in case we have a really long message, it will be chunked up into its blocks
				IJackMessage ijackMessage = new IJackMessage(data);

				for(IJackMessageBlock block: ijackMessage) {
					// A non-zero result on any block drops the link temporarily through
					// disconnectTemporarily and ends the send.
					int result = ijack.SendMessage(block.getData());
					if (result != 0) {
						Log.w("VerifoneE105CommunicationModule", "Sending data failed! Error code: " + result);
						disconnectTemporarily();
						break;
					}
				}
				lastSendTime = SystemClock.elapsedRealtime();
			}
		}));
	}

	/**
	 * Reports whether the current IJack already holds a link configuration; ijack must be set, as
	 * it is once connect has passed the headset check.
	 */
	boolean hasLinkConfig() {
		return ijack.HasLinkConfig();
	}

    /**
     * Stops the IJack and searches for a link configuration, blocking the calling thread until the
     * search reports back. On success it applies the found configuration with headBuffer replaced
     * by 2000 and starts the IJack; otherwise connectListener receives a final accessory error.
     */
    void configureAudioLink(final SuccessFailureListener listener) {
        Log.d("VerifoneE105CommunicationModule", "Trying to configure the audio link...");
		Log.d("VerifoneE105CommunicationModule", "IJack#Stop");
        ijack.Stop();
        int result = ijack.SearchLinkConfig("LinkConfig", "log");
		Log.t("VerifoneE105CommunicationModule", "acquiring semaphore...");
		// Waits, ignoring interrupts, for the permit released in onIJackLinkConfigDone. A search
		// that did not start never calls back, so there is nothing to wait for.
		if (result == 0) {
			linkConfigSemaphore.acquireUninterruptibly();
		}
		Log.t("VerifoneE105CommunicationModule", "acquiring semaphore. done.");

        // Covers both failure routes: the search did not start (nonzero result), or it started and
        // onIJackLinkConfigDone reported success=false, which left linkConfig null.
        if (result != 0 || linkConfig == null) {
            Log.w("VerifoneE105CommunicationModule", "link config failed!");
            handleConnectError(connectListener, new DefaultMposError(ErrorType.ACCESSORY_ERROR, ErrorRecoverableInfo.FINAL, "Unable to configure your phone and the E105. Please, make sure that you have set the volume to the maximum level."));
			return;
        }
		Log.d("VerifoneE105CommunicationModule", "Having a link config. saving it.");
		linkConfig.headBuffer = 2000;

		ijack.SetLinkConfig(linkConfig, true);

        startIJack();
    }

	/**
	 * Stops the IJack and reports the connect error to the listener.
	 */
	void handleConnectError(SuccessFailureListener listener, MposError mposError) {
		Log.e("VerifoneE105CommunicationModule", "Error during connect: " + mposError);
		// Releasing the IJack first means a later connect starts from a new instance; listener
		// must not be null, since onFailure is called unconditionally.
		stopAndDeinit();
		listener.onFailure(mposError);
	}

	@Override
	public void connect(CommunicationDelegate delegate,
						final SuccessFailureListener listener) {
		connectStartTime = SystemClock.elapsedRealtime();
		Log.t("VerifoneE105CommunicationModule", "Trying to connect...");
		// Clearing the flag left by an earlier disconnect keeps the new VolumeCheckTask from
		// ending its poll immediately.
		disconnectRequested.set(false);

        mDelegate = delegate;
        connectListener = listener;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// test if headset is connected first:
		if (!audioManager.isWiredHeadsetOn()) {
            handleConnectError(listener, new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "Please connect the VeriFone E105 reader's audio jack with your phone."));
			return;
		}

		// A new IJack is made on every connect, with this module registered as its listener so
		// that messages and link-config callbacks arrive here.
		ijack = new IJack();
		ijack.Init(audioManager, this, null);

		// connect returns after this call; the outcome reaches listener later, through startIJack
		// or handleConnectError.
		ensureMaxVolume(listener);
	}

	/**
	 * Check if the device volume is set to "100%", if not ask the user to set it to max.
	 *
	 * @param listener - return success if the max volume stream setting was successfully set to max, or failure otherwise
	 */
	private void ensureMaxVolume(final SuccessFailureListener listener) {
		Log.d("VerifoneE105CommunicationModule", "Starting checking volume thread...");
		VolumeCheckTask task = new VolumeCheckTask(this, new GenericOperationSuccessFailureListener<VolumeCheckTask, Void>() {
            @Override
            public void onOperationSuccess(VolumeCheckTask task, Void nothing) {
                Log.t("VerifoneE105CommunicationModule", "User has confirmed max volume. Awesome! Let's proceed.");
                // An IJack that already holds a configuration lets the search, which the log
                // describes as slow, be skipped.
                if (hasLinkConfig()) {
                    startIJack();
                } else {
                    configureAudioLink(listener);
                }
            }

            @Override
            public void onOperationFailure(VolumeCheckTask task, MposError mposError) {
                Log.t("VerifoneE105CommunicationModule", "User has denied our max volume request or wasn't fast enough :-(");
                // VolumeCheckTask passes a null error on timeout, so a descriptive error is built
                // here instead of forwarding mposError.
                handleConnectError(listener, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "You must set the volume level to max"));
            }
		});

		Helper.runAsync(task);
	}

	/**
	 * Result 0 sets CONNECTED, starts listening for unplugging and reports success to
	 * connectListener; any other code is mapped by fromIJackError and reported as a connect
	 * failure.
	 */
	final void startIJack() {
		Log.t("TAG", "IJack#start");
		int result = ijack.Start();
		if (result == 0) {
			setConnectionState(AccessoryConnectionState.CONNECTED);
			// Registered before success is reported, so an unplug right after connect already
			// reaches disconnectTemporarily.
			registerHeadsetReceiver();
			connectListener.onSuccess(null);
		} else {
			handleConnectError(connectListener, fromIJackError(result));
		}
	}

	/**
	 * Returns 0 on every path, so the result that both disconnect methods log is always 0; an
	 * exception from Deinit is only logged.
	 */
	private int stopAndDeinit() {

		if (ijack != null) {
			ijack.Stop();
			try {
				ijack.Deinit();
			} catch (Exception e) {
				Log.w("VerifoneE105CommunicationModule", "error during disconnect=" + e);
			}
			// Nulling the field makes a repeat call do nothing and makes sendData skip sends until
			// the next connect.
			ijack = null;
		}
		return 0;
	}

	@Override
	public void disconnectTemporarily() {
		unregisterHeadsetReceiver();
		// Setting the flag also ends a VolumeCheckTask that is still waiting for the user.
		disconnectRequested.set(true);
		Log.t("VerifoneE105CommunicationModule", "disconnecting...");
		int result = stopAndDeinit();
		Log.d("VerifoneE105CommunicationModule", "Disconnect of the ADK resulted in " + result);
		setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
	}
	@Override
	public void disconnect(final SuccessFailureListener listener) {
		unregisterHeadsetReceiver();
		disconnectRequested.set(true);
		Log.t("VerifoneE105CommunicationModule", "disconnecting...");
		int result = stopAndDeinit();
		Log.d("VerifoneE105CommunicationModule", "Disconnect of the ADK resulted in " + result);
		setConnectionState(AccessoryConnectionState.DISCONNECTED);
		if (listener == null) {
			return;
		} else {
			listener.onSuccess(null);
		}
	}

	@Override
	public void onIJackMessage(final byte[] data) {
		receiveExecutor.submit(new ErrorLoggingRunnable(new Runnable() {
			@Override
			public void run() {
				IJackMessageBlock block = new IJackMessageBlock(data);
				if (block.isValid() && block.isComplete()) {
					incomingMessage.addBlock(block);
				}

				if (incomingMessage.isComplete()) {
					byte[] rawData = incomingMessage.getData();
					Log.d("VerifoneE105CommunicationModule", "<<<<<< " + ByteHelper.toHexShortString(rawData));
					mDelegate.onIncomingData(rawData);
					incomingMessage.clear();
				}
			}
		}));
	}

    @Override
    public void onIJackOOBMessage(int type, byte[] data) {

    }

    @Override
    public void onIJackDisconnect() {
        Log.i("VerifoneE105CommunicationModule", "IJack disconnected");
		setConnectionState(AccessoryConnectionState.DISCONNECTED);
	}

	@Override
	public void onIJackLinkConfigStart() {
		linkConfigStartTime = SystemClock.elapsedRealtime();
        Log.d("VerifoneE105CommunicationModule", "Link config started. This will take a while...");
    }

    @Override
    public void onIJackLinkConfigMessage(String message) {
		Log.t("VerifoneE105CommunicationModule", "#messages=" + messageCount + " link config message=" + message);
    }

    @Override
    public void onIJackLinkConfigDone(boolean success, IJackLinkConfig config) {
        Log.d("VerifoneE105CommunicationModule", "link config done. success=" + success);

        if (success) {
            linkConfig = config;
        } else {
            linkConfig = null;
        }
		linkConfigSemaphore.release();
    }
	/**
	 * Does nothing while a receiver is registered, so repeated startIJack calls never register a
	 * second one.
	 */
	private void registerHeadsetReceiver() {
		if (headsetReceiver != null) {
			return;
		}
		headsetReceiver = new HeadsetPlugReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetReceiver, filter);
	}
	/**
	 * Does nothing when no receiver is registered, so either disconnect method can call it even if
	 * connect never reached startIJack.
	 */
	private void unregisterHeadsetReceiver() {
		if (headsetReceiver == null) {
			return;
		}
		context.unregisterReceiver(headsetReceiver);
		headsetReceiver = null;
	}

	/**
	 * Getting the error message from the Error code.
	 */
	protected static MposError fromIJackError(int errorCode) {
		String genericErrorString = "IJackError: " + errorCode;
		// For example, -9 gives ACCESSORY_NOT_FOUND with "[IJackError: -9]" appended; a code not
		// listed, such as -5, gets a generic ACCESSORY_ERROR built without a recoverability
		// argument.
		switch (errorCode) {
			case -1:
				return new DefaultMposError(ErrorType.PARAMETER_INVALID, ErrorRecoverableInfo.FINAL, "Invalid parameter. [" + genericErrorString + "]");
			case -2:
				return new DefaultMposError(ErrorType.ACCESSORY_ALREADY_CONNECTED, ErrorRecoverableInfo.FINAL, "The accessory has already been connected! [" + genericErrorString + "]");
			case -3:
				return new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, ErrorRecoverableInfo.FINAL, "The accessory has already been disconnected! [" + genericErrorString + "]");
			case -9:
				return new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, ErrorRecoverableInfo.FINAL, "The accessory has not been found! [" + genericErrorString + "]");
			case -8:
				return new DefaultMposError(ErrorType.PARAMETER_MISSING, ErrorRecoverableInfo.FINAL, "Invalid message length. [" + genericErrorString + "]");
			case -11:
				return new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, ErrorRecoverableInfo.FINAL, "The accessory is not connected! [" + genericErrorString + "]");
			}
			return new DefaultMposError(ErrorType.ACCESSORY_ERROR, "IJackError: " + errorCode);

	}
}
