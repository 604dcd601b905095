// Stand-in for the host payment SDK's type: the options a module is created with.
package io.mpos.accessories;

import io.mpos.shared.accessories.AccessoryOptionsFilters;

public class AccessoryOptions {

    private final AccessoryOptionsFilters filters;

    public AccessoryOptions(AccessoryOptionsFilters filters) {
        this.filters = filters;
    }

    public AccessoryOptionsFilters getFilters() {
        return filters;
    }
}
