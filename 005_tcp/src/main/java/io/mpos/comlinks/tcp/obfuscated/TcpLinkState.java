package io.mpos.comlinks.tcp.obfuscated;

/**
 * States of a TcpConnection, reported to its TcpStateListener.
 */
public enum TcpLinkState {
    IDLE,
    CONNECTING,
    CONNECTED,
    CONNECTED_UNAVAILABLE,
    DISCONNECTING,
    DISCONNECTED
}
