// Stand-in for the host payment SDK's type: the parameters a module is created with, built by
// the host for one kind of link.
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

public class AccessoryParameters {

    private final AccessoryFamily accessoryFamily;
    private String bluetoothNamePrefix;
    private String bluetoothAddressPrefix;
    private String serialPortName;
    private String serialPortSecondaryName;
    private String tcpRemote;
    private int tcpPort;

    private AccessoryParameters(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    public static AccessoryParameters bluetooth(AccessoryFamily family, String namePrefix, String addressPrefix) {
        AccessoryParameters parameters = new AccessoryParameters(family);
        parameters.bluetoothNamePrefix = namePrefix;
        parameters.bluetoothAddressPrefix = addressPrefix;
        return parameters;
    }

    public static AccessoryParameters serialPort(AccessoryFamily family, String portName, String secondaryName) {
        AccessoryParameters parameters = new AccessoryParameters(family);
        parameters.serialPortName = portName;
        parameters.serialPortSecondaryName = secondaryName;
        return parameters;
    }

    public static AccessoryParameters tcp(AccessoryFamily family, String remote, int port) {
        AccessoryParameters parameters = new AccessoryParameters(family);
        parameters.tcpRemote = remote;
        parameters.tcpPort = port;
        return parameters;
    }

    public AccessoryFamily getAccessoryFamily() {
        return accessoryFamily;
    }

    public String getBluetoothNamePrefix() {
        return bluetoothNamePrefix;
    }

    public String getBluetoothAddressPrefix() {
        return bluetoothAddressPrefix;
    }

    public String getSerialPortName() {
        return serialPortName;
    }

    public String getSerialPortSecondaryName() {
        return serialPortSecondaryName;
    }

    public String getTcpRemote() {
        return tcpRemote;
    }

    public int getTcpPort() {
        return tcpPort;
    }
}
