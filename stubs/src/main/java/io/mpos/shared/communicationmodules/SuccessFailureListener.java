// Stand-in for the host payment SDK's type: the outcome of one connect or disconnect.
package io.mpos.shared.communicationmodules;

import io.mpos.errors.MposError;

public interface SuccessFailureListener {

    void onSuccess(String info);

    void onFailure(MposError error);
}
