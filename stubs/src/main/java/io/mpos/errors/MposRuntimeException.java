// Stand-in for the host payment SDK's type.
package io.mpos.errors;

public class MposRuntimeException extends RuntimeException {

    private final MposError error;

    public MposRuntimeException(MposError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public MposError getError() {
        return error;
    }
}
