/*
 * Adapts BluetoothConnectionManager to the CommunicationModule interface. connect() builds and
 * starts a fresh manager, and the manager reports back through the BluetoothEventListener methods
 * here. Those methods set the connection state and answer the pending SuccessFailureListener.
 * Incoming bytes go to the CommunicationDelegate, and sendData writes through the manager. The
 * connecting flag and connectListener together track one connect at a time, and each listener is
 * dropped once it has been told an outcome.
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.comlinks.bluetooth.helper.BluetoothEventListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AccessoryOptionsFilters;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.util.concurrent.Callable;

public class ExternalCommunicationModule extends CommunicationModule implements BluetoothEventListener {

    /**
     * True from connect() until onConnected, onConnectedButUnavailable, or an error during
     * connecting. A second connect() in that window throws IllegalStateException.
     */
    private boolean connecting = false;

    private Context context;
    private final AccessoryOptionsFilters filters;
    private BluetoothConnectionManager bluetoothManager;
    private SuccessFailureListener connectListener = null;

    public ExternalCommunicationModule(Context context, AccessoryOptions accessoryOptions) {
        super(accessoryOptions);

        mConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        this.context = context;
        filters = accessoryOptions.getFilters();

        Handler mainHandler = new Handler(this.context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Obtains the default adapter once on the main looper. The result is not kept.
                BluetoothAdapter.getDefaultAdapter();
            }
        });

    }

    public void sendData(byte[] data) {
        try {
            // write() returns without sending when the manager is not CONNECTED, and
            // ConnectedThread logs its own stream errors. So this catch sees only exceptions
            // raised before that, such as a NullPointerException when connect() has never run.
            bluetoothManager.write(data);
        } catch (Exception e) {
            if (connectListener != null) {
                connectListener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, e.getLocalizedMessage()));
            }
        }
    }

    public void connect(CommunicationDelegate delegate, SuccessFailureListener listener) {
        final boolean bluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!bluetoothEnabled) {
            // Failing here changes no fields, so connecting stays false and connect() can be
            // called again.
            listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Bluetooth is deactivated on the phone. Please activate it."));
            return;
        }
        if (connecting) {
            throw new IllegalStateException("Cannot connect while isConnectInProgress == true");
        }
        // An earlier connection's threads and socket are stopped before the new manager starts.
        if (bluetoothManager != null) {
            // stop() calls onDisconnected before connectListener is replaced below. Any old
            // listener, not the new one, receives that success, and the state becomes
            // DISCONNECTED.
            bluetoothManager.stop();
        }
        connectListener = listener;
        mDelegate = delegate;
        connecting = true;
        bluetoothManager = new BluetoothConnectionManager(context, this, (BluetoothAccessoryOptionsFilters) filters);
        bluetoothManager.start();
    }

    public void disconnect(SuccessFailureListener listener) {
        connectListener = listener;
        // stop() ends in onDisconnected(null), which sets DISCONNECTED and calls
        // listener.onSuccess(null).
        bluetoothManager.stop();
    }

    @Override
    public void onConnected(String usedDeviceSerial) {
        if (connectListener != null) {
            connectListener.onSuccess(usedDeviceSerial);
        }
        setConnectionState(AccessoryConnectionState.CONNECTED);
        connecting = false;
        connectListener = null;
    }

    @Override
    public void onConnectedButUnavailable(String name) {
        // A connect still pending hears that the device connected before it became unavailable.
        if (connectListener != null) {
            connectListener.onSuccess(name);
        }
        setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        connecting = false;
        connectListener = null;
    }

    @Override
    public void onDisconnected(String usedDeviceSerial) {
        setConnectionState(AccessoryConnectionState.DISCONNECTED);

        // A listener set by disconnect() hears success here. During connect() it would already
        // have been cleared by onConnected or onError.
        if (connectListener != null) {
            connectListener.onSuccess(usedDeviceSerial);
        }

        connectListener = null;
    }

    @Override
    public void onIncomingData(final byte[] data) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                deliver();
                return null;
            }

            private void deliver() {
                try {
                    if (mDelegate != null) {
                        mDelegate.onIncomingData(data);
                    }
                } catch (Exception e) {
                    // The delegate's exception is caught and rethrown on the main thread rather
                    // than left inside the Task, whose result is not kept.
                    ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                }
            }
        });
    }

    @Override
    public void onError(MposError error) {
        Log.w("ExternalCommunicationModule", "onError() error=" + error);
        if (connectListener != null) {
            connectListener.onFailure(error);
        }
        if (connecting) {
            Log.w("ExternalCommunicationModule", "shutting down thread due to error.");
            // Clearing the listener before stop() keeps the onDisconnected that stop() triggers
            // from also calling onSuccess on the listener that was just failed.
            connectListener = null;
            bluetoothManager.stop();
            connecting = false;
        }
        connectListener = null;
    }
}
