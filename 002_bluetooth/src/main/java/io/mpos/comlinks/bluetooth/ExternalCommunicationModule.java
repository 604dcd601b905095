/*
 * Connects a card reader over Bluetooth and exposes the link as a CommunicationModule. The
 * constructor turns the accessory parameters into device filters. Each connect builds a fresh
 * ConnectionManager from those filters and starts a DiscoveryThread. The manager's threads call
 * back through the BluetoothConnectionListener methods, which set the connection state and tell
 * the pending SuccessFailureListener the outcome. Outgoing bytes go through sendData to the
 * socket's output stream. Incoming bytes are passed to the delegate on a background task. The
 * connecting flag stops a second connect from starting while one is still in progress.
 */
package io.mpos.comlinks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.bluetooth.obfuscated.BluetoothConnectionListener;
import io.mpos.comlinks.bluetooth.obfuscated.ConnectThread;
import io.mpos.comlinks.bluetooth.obfuscated.ConnectedThread;
import io.mpos.comlinks.bluetooth.obfuscated.ConnectionManager;
import io.mpos.comlinks.bluetooth.obfuscated.DiscoveryThread;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.logger.Log;
import io.mpos.shared.accessories.BluetoothAccessoryOptionsFilters;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;

import java.io.OutputStream;
import java.util.HashSet;

public class ExternalCommunicationModule extends CommunicationModule implements BluetoothConnectionListener {

	private final Context context;

	/**
	 * Built once here and handed to every ConnectionManager that connect creates, so each
	 * reconnect uses the same filters.
	 */
	private final BluetoothAccessoryOptionsFilters filters;
	private ConnectionManager manager;

	/**
	 * Set by connect and cleared by onConnected, onConnectedButUnavailable, disconnect or the
	 * teardown branch of onError; while it is true, connect throws.
	 */
	private boolean connecting = false;

	/**
	 * Caller waiting on the current connect or disconnect; most callbacks clear it after notifying
	 * it, so the same outcome is not reported to it twice.
	 */
	private SuccessFailureListener listener = null;

	public ExternalCommunicationModule(final Context context, final AccessoryParameters accessoryParameters) {
		super(accessoryParameters);
		mConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;

		this.context = context;

		BluetoothAccessoryOptionsFilters filters = new BluetoothAccessoryOptionsFilters();
		if (accessoryParameters.getBluetoothAddressPrefix() != null) {
			filters.setRequiredAddressPrefix(accessoryParameters.getBluetoothAddressPrefix());
		}
		if (accessoryParameters.getBluetoothNamePrefix() != null) {
			filters.setRequiredNamePrefix(accessoryParameters.getBluetoothNamePrefix());
		}

		// Only this family gets device-class, preferred-prefix and excluded-service filters; these
		// values are passed to the filter object unchanged.
		if (accessoryParameters.getAccessoryFamily() == AccessoryFamily.MIURA_MPI) {
			HashSet<Integer> deviceClasses = new HashSet<>();
			// device classes accepted for Miura readers
			deviceClasses.add(1304);
			deviceClasses.add(256);

			filters.setRequiredDeviceClasses(deviceClasses);

			filters.addPreferredAddressPrefix("20:13");
			filters.addPreferredAddressPrefix("5C:F3");

			filters.setPreferredExcludedServices(16195584);
		}

		this.filters = filters;

		// obtain the default adapter once on the main thread
		Handler mainHandler = new Handler(context.getMainLooper());
		// The returned adapter is thrown away; ConnectionManager looks up the adapter again when
		// it is built.
		mainHandler.post(BluetoothAdapter::getDefaultAdapter);
	}

	public void sendData(byte[] data) {
		try {
			ConnectedThread r;
			// Take the ConnectedThread under the manager's lock
			synchronized (this.manager) {
				// Data passed in while the state is anything but 3 (connected) is dropped without
				// any error.
				if (this.manager.state != 3) return;
				r = this.manager.connectedThread;
			}

			OutputStream output = r.output;
			// A failed write is only logged; the outer catch reports to the listener as
			// ACCESSORY_ERROR only exceptions raised before the write starts.
			try {
				output.write(data);
			} catch (Exception e) {
				Log.e("BluetoothDoctor", "Exception during write", e);
			}
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, e.getLocalizedMessage()));
			}
		}
	}

	public void connect(final CommunicationDelegate delegate, final SuccessFailureListener listener) {
		if (!this.connecting) {
			// An earlier connection's threads and socket are stopped before the new manager starts.
			if (this.manager != null) {
				this.manager.disconnect();
			}
			this.listener = listener;

			mDelegate = delegate;

			// Set before the manager is built, so errors raised by the ConnectionManager
			// constructor reach the teardown branch of onError.
			this.connecting = true;

			ConnectionManager manager = new ConnectionManager(context, this, this.filters);
			this.manager = manager;
			// stop any running threads and start looking for a matching device
			synchronized (manager) {
				ConnectThread connectThread = manager.connectThread;
				if (connectThread != null) {
					connectThread.cancel();
					manager.connectThread = null;
				}
				ConnectedThread connectedThread = manager.connectedThread;
				if (connectedThread != null) {
					connectedThread.cancel();
					manager.connectedThread = null;
				}
				// The thread's start() chooses a device on this thread while the manager's lock is
				// held; connectTo locks the same manager, which Java allows because the lock is
				// reentrant.
				DiscoveryThread discoveryThread = new DiscoveryThread(manager);
				manager.discoveryThread = discoveryThread;
				discoveryThread.start();
			}
		} else {
			throw new IllegalStateException("Cannot connect while isConnectInProgress == true");
		}
	}

	public void disconnect(final SuccessFailureListener listener) {
		// connect must have run first so that a manager exists; manager.disconnect calls
		// onDisconnected at once, which passes onSuccess(null) to this listener.
		this.listener = listener;

		this.connecting = false;

		this.manager.disconnect();
	}

	@Override
	public void onConnected(String deviceName) {
		if (this.listener != null) {
			this.listener.onSuccess(deviceName);
		}
		this.setConnectionState(AccessoryConnectionState.CONNECTED);

		this.connecting = false;
		this.listener = null;
	}

	@Override
	public void onConnectedButUnavailable(String deviceName) {
		// The pending listener is dropped without being told anything, while the manager starts
		// reconnecting in the background.
		this.setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);

		this.connecting = false;
		this.listener = null;
	}

	@Override
	public void onDisconnected(String deviceName) {
		this.setConnectionState(AccessoryConnectionState.DISCONNECTED);
		if (listener != null) {
			this.listener.onSuccess(deviceName);
		}
		this.listener = null;
	}

	@Override
	public void onIncomingData(final byte[] data) {
		// Task.call runs the delegate on the bolts background executor, so a slow delegate does
		// not hold up the thread that reads the socket.
		Task.call(() -> {
			try {
				if (mDelegate != null) {
					mDelegate.onIncomingData(data);
				}
			} catch (Exception e) {
				ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
			}
			return null;
		});
	}

	@Override
	public void onError(MposError error) {
		Log.w("ExternalCommunicationModule", "onError() error=" + error);
		if (listener != null) {
			listener.onFailure(error);
		}
		if (connecting) {
			Log.w("ExternalCommunicationModule", "shutting down thread due to error.");
			// Cleared before manager.disconnect, so the onDisconnected call that this triggers
			// does not also report success to a listener that was already told of the failure.
			listener = null;
			if (manager != null) {
				this.manager.disconnect();
			}
			this.connecting = false;
		}
		this.listener = null;
	}

	public Context getContext() {
		return context;
	}
}
