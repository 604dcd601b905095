/*
 * Contract of a TCP link: connect, disconnect, send bytes, and one replaceable state listener.
 */
package io.mpos.comlinks.tcp.obfuscated;

public interface TcpConnection {

    void connect();

    void disconnect();

    void send(byte[] data);

    void setListener(TcpStateListener listener);

    void clearListener();

    String getAddress();

}
