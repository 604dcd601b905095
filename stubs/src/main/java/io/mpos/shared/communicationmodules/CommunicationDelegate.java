// Stand-in for the host payment SDK's type: receives the bytes the accessory sends.
package io.mpos.shared.communicationmodules;

public interface CommunicationDelegate {

    void onIncomingData(byte[] data);
}
