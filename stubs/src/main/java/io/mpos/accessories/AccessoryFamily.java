// Stand-in for the host payment SDK's type.
package io.mpos.accessories;

public enum AccessoryFamily {
    MIURA_MPI,
    VERIFONE_VIPA,
    UNKNOWN,
    MOCK
}
