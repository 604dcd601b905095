// Stand-in for the Verifone E105 audio-jack library: what the device reports.
package com.verifone.ijack;

public interface IJackMessageListener {

    void onIJackMessage(byte[] data);

    void onIJackOOBMessage(int type, byte[] data);

    void onIJackDisconnect();

    void onIJackLinkConfigStart();

    void onIJackLinkConfigMessage(String message);

    void onIJackLinkConfigDone(boolean success, IJackLinkConfig config);
}
