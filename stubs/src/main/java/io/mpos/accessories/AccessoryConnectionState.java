// Stand-in for the host payment SDK's type.
package io.mpos.accessories;

public enum AccessoryConnectionState {
    DISCONNECTED,
    CONFIGURING_COMMUNICATION_LINK,
    CONNECTED,
    CONNECTED_BUT_UNAVAILABLE
}
