// Stand-in for the host payment SDK's type: the base every communication module extends. The host
// creates a module with its options or parameters and drives it through connect, sendData and
// disconnect.
package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.parameters.AccessoryParameters;

public abstract class CommunicationModule {

    protected AccessoryConnectionType mConnectionType;
    protected volatile AccessoryConnectionState mConnectionState = AccessoryConnectionState.DISCONNECTED;
    protected CommunicationDelegate mDelegate;

    protected CommunicationModule(AccessoryOptions accessoryOptions) {
    }

    protected CommunicationModule(AccessoryParameters accessoryParameters) {
    }

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(AccessoryConnectionState connectionState) {
        mConnectionState = connectionState;
    }

    public void setCommunicationDelegate(CommunicationDelegate delegate) {
        mDelegate = delegate;
    }

    public abstract void connect(CommunicationDelegate delegate, SuccessFailureListener listener);

    public abstract void disconnect(SuccessFailureListener listener);

    public abstract void sendData(byte[] data);

    /**
     * Drops the link for now while the accessory stays known; modules that can do so override it.
     */
    public void disconnectTemporarily() {
    }
}
