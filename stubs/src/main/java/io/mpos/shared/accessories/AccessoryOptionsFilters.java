// Stand-in for the host payment SDK's type: the base of the filters an AccessoryOptions holds.
package io.mpos.shared.accessories;

public class AccessoryOptionsFilters {
}
