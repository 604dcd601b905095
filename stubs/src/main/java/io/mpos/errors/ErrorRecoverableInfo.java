// Stand-in for the host payment SDK's type.
package io.mpos.errors;

public enum ErrorRecoverableInfo {
    FINAL
}
