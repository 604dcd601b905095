/*
 * Runs one background Bluetooth connection thread per bind. Binding reads a device-identifier
 * pattern and a UUID from the intent extras, starts the thread and returns the binder. Writes go
 * through that thread only while it reports a connection, and destroying the service cancels,
 * closes and drops it. Failures while starting or stopping are reported as accessory errors
 * through reportError instead of being thrown.
 */
package io.mpos.comlinks.bluetooth.background;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

public class BluetoothConnectionService extends BaseBluetoothService {

    private Context context;

    private BluetoothConnectionThread connectionThread;
    private String deviceIdentifierRegex;
    private String deviceUuid;


    private final IBinder binder = new BluetoothBinder(BluetoothConnectionService.this);

    public BluetoothConnectionService(Context context) {
        this.context = context;
    }

    public void onCreate() {
        Log.t("BluetoothConnectionService", "onCreate() ");
        connectionThread = null;
    }

    public IBinder onBind(Intent intent) {
        Log.t("BluetoothConnectionService","onBind(...) " + intent);
        // If this extra is absent, startConnectionThread reports an error and the binder is still
        // returned, with no thread running.
        deviceIdentifierRegex = intent.getStringExtra("payworks.service.device_identifier.regex");
        deviceUuid = intent.getStringExtra("payworks.service.device_uuid");
        startConnectionThread();
        return binder;
    }

    public void onDestroy() {
        Log.t("BluetoothConnectionService", "onDestroy() ");
        try {
            stopConnectionThread();
        } catch(Exception e) {
            reportError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Error while shutting down connection thread" + e.getLocalizedMessage()));
        }
    }

    public boolean isConnected() {
        return connectionThread != null && connectionThread.isConnected();
    }

    public void write(byte[] bytes) {
        if(!isConnected()) {
            throw new IllegalStateException("Not connected!");
        }
        if(connectionThread == null) {
            throw new IllegalStateException("mBluetoothConnectionThread is null");
        }


        connectionThread.write(bytes);

    }

    private void startConnectionThread() {
        try {
            if (deviceIdentifierRegex == null) {
                throw new IllegalStateException("mDeviceIdentifierRegex must not be null");
            }
            // A second onBind with no onDestroy in between ends here, so at most one thread exists
            // at a time.
            if (connectionThread != null) {
                throw new IllegalStateException("mBluetoothConnectionThread must be null");
            }
            connectionThread = new BluetoothConnectionThread(deviceIdentifierRegex, deviceUuid, this);
            connectionThread.start();
        } catch(Exception e) {
            reportError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Fatal exception in run(): ").add(e));
        }
    }

    private void stopConnectionThread() {
        if(connectionThread == null) {
            // Calling onDestroy when no thread was started throws here, and onDestroy turns that
            // into a reported error.
            throw new IllegalStateException("mBluetoothConnectionThread must not be null");
        }
        connectionThread.cancel();
        connectionThread.close();
        // Clearing the field makes isConnected return false and lets a later bind start a fresh
        // thread.
        connectionThread = null;
    }


    /**
     * Supplies the context given to the constructor, not one obtained from the platform.
     */
    @Override
    public Context getContext() {
        return context;
    }
}
