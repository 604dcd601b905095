package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.logger.Log;

/**
 * State entered after the connection has been confirmed, kept until accessory
 * setup has completed. Losing the device in this state disconnects.
 */
public class ConnectedSetupState extends AbstractConnectedState {

    private final static String logTag = "ConnectedSetupConnectionState";

    @Override
    protected String getStateName() {
        return logTag;
    }

    /**
     * During setup a loss is final: the port is handed to DisconnectedState and the module is told
     * it disconnected. needsReopen is only logged here.
     */
    @Override
    protected void onConnectionLost(boolean needsReopen) {
        Log.i("AbstractConnectedConnectionState", "Device is no longer available, retry needs port reopen=" + needsReopen);

        releaseResources();
        context.setState(new DisconnectedState());
        // Notify upper layer that we lost the connection
        context.getPortListener().onDisconnected();
    }
}
