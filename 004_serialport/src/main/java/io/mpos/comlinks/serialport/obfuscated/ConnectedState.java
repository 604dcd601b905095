package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.logger.Log;

/**
 * Connected state entered once accessory setup has completed. When the device
 * is lost it switches to reconnecting and reports the device as unavailable.
 *
 * It does not notify when receiving valid data (delegate is already
 * notified by the AbstractConnectedState).
 */
public class ConnectedState extends AbstractConnectedState {

    private final static String logTag = "ConnectedConnectionState";

    @Override
    protected String getStateName() {
        return logTag;
    }

    @Override
    protected void onConnectionLost(boolean needsReopen) {
        Log.i(logTag, "Device is no longer available, retry needs port reopen=" + needsReopen);

        // Released before the switch, so this state's callbacks do not overlap with the
        // reconnecting state.
        releaseResources();
        context.setState(new DisconnectedTryReconnectingState(needsReopen));

        // Notify upper layer that we are no longer available
        context.getPortListener().onUnavailable();
    }
}
