// Stand-in for the host payment SDK's type: which Bluetooth devices a module may use (required)
// and which it tries first (preferred). Unset required filters let every device pass.
package io.mpos.shared.accessories;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothAccessoryOptionsFilters extends AccessoryOptionsFilters {

    /**
     * Service record of accessories that speak the iAP protocol over Bluetooth.
     */
    public static final UUID IAP_BLUETOOTH_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe");

    private int requiredDeviceClass = -1;
    private Set<Integer> requiredDeviceClasses;
    private String requiredNamePrefix;
    private String requiredAddressPrefix;
    private final List<String> preferredNamePrefixes = new ArrayList<>();
    private final List<String> preferredAddressPrefixes = new ArrayList<>();
    private int preferredExcludedServices;

    /**
     * -1 accepts every device class.
     */
    public int getRequiredDeviceClass() {
        return requiredDeviceClass;
    }

    public void setRequiredDeviceClass(int requiredDeviceClass) {
        this.requiredDeviceClass = requiredDeviceClass;
    }

    /**
     * null accepts every device class.
     */
    public Set<Integer> getRequiredDeviceClasses() {
        return requiredDeviceClasses;
    }

    public void setRequiredDeviceClasses(Set<Integer> requiredDeviceClasses) {
        this.requiredDeviceClasses = requiredDeviceClasses;
    }

    public String getRequiredNamePrefix() {
        return requiredNamePrefix;
    }

    public void setRequiredNamePrefix(String requiredNamePrefix) {
        this.requiredNamePrefix = requiredNamePrefix;
    }

    public String getRequiredAddressPrefix() {
        return requiredAddressPrefix;
    }

    public void setRequiredAddressPrefix(String requiredAddressPrefix) {
        this.requiredAddressPrefix = requiredAddressPrefix;
    }

    public List<String> getPreferredNamePrefixes() {
        return preferredNamePrefixes;
    }

    public void addPreferredNamePrefix(String prefix) {
        preferredNamePrefixes.add(prefix);
    }

    public List<String> getPreferredAddressPrefixes() {
        return preferredAddressPrefixes;
    }

    public void addPreferredAddressPrefix(String prefix) {
        preferredAddressPrefixes.add(prefix);
    }

    /**
     * Bit mask of Bluetooth service classes; a device offering none of them is preferred.
     */
    public int getPreferredExcludedServices() {
        return preferredExcludedServices;
    }

    public void setPreferredExcludedServices(int preferredExcludedServices) {
        this.preferredExcludedServices = preferredExcludedServices;
    }
}
