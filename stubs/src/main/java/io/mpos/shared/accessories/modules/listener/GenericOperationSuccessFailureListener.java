// Stand-in for the host payment SDK's type.
package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

public interface GenericOperationSuccessFailureListener<T, R> {

    void onOperationSuccess(T operation, R result);

    void onOperationFailure(T operation, MposError error);
}
