// Stand-in for the host payment SDK's type.
package io.mpos.accessories;

public enum AccessoryConnectionType {
    EXTERNAL_ACCESSORY,
    AUDIO_JACK,
    TCP
}
