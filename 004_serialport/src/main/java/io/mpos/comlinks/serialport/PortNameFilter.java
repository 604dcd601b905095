package io.mpos.comlinks.serialport;

import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple component that filters a list of port names according to the primary
 * and secondary names set when creating the object.
 */
public class PortNameFilter {

    private String primaryName;
    private String secondaryName;

    public PortNameFilter(AccessoryParameters parameters) {
        primaryName = parameters.getSerialPortName();
        secondaryName = parameters.getSerialPortSecondaryName();
    }

    /**
     * Keeps the names equal to the primary or secondary name, in input order, and duplicates stay.
     * Example: ["a", "b", "a"] with primary "a" gives ["a", "a"]. An empty input gives an empty
     * list.
     */
    public List<String> filterPortNames(List<String> portNames) {
        List<String> result = new ArrayList<>();
        for (String portName : portNames) {
            if (portName == null) {
                continue;
            }
            // equals is called on the list entry, so a null configured name never matches
            // anything.
            if (portName.equals(primaryName) || portName.equals(secondaryName)) {
                result.add(portName);
            }
        }
        return result;
    }

}
