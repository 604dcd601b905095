// Stand-in for the host payment SDK's type.
package io.mpos.shared.errors;

import io.mpos.errors.ErrorRecoverableInfo;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;

public class DefaultMposError implements MposError {

    private final ErrorType errorType;
    private final ErrorRecoverableInfo recoverableInfo;
    private final String message;
    private Exception cause;

    public DefaultMposError(ErrorType errorType) {
        this(errorType, null, null);
    }

    public DefaultMposError(ErrorType errorType, String message) {
        this(errorType, null, message);
    }

    public DefaultMposError(ErrorType errorType, ErrorRecoverableInfo recoverableInfo, String message) {
        this.errorType = errorType;
        this.recoverableInfo = recoverableInfo;
        this.message = message;
    }

    /**
     * An error that only has the exception to tell of it.
     */
    public DefaultMposError(Exception exception) {
        this(ErrorType.ACCESSORY_ERROR, null, exception.getMessage());
        cause = exception;
    }

    /**
     * Keeps the exception as the cause and returns this error.
     */
    public DefaultMposError add(Exception exception) {
        cause = exception;
        return this;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "DefaultMposError{type=" + errorType + (recoverableInfo != null ? ", " + recoverableInfo : "")
                + ", message=" + message + (cause != null ? ", cause=" + cause : "") + "}";
    }
}
