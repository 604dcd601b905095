// Stand-in for the host payment SDK's type.
package io.mpos.shared.communicationmodules;

public interface FinishListener {

    void onFinished(Object result);
}
