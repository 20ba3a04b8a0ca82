/*
 * Wraps one peripheral as a value of the providers' problem maps. Two static helpers work over
 * those map values: one builds a quoted, comma-separated name list for messages, the other
 * extracts the peripherals for a details request.
 */
package com.raltatro.athome.center.systemnotification.providers;

import com.raltatro.athome.center.model.IPeripheral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * store information to display in the notification, for a single peripheral.
 */
public class PeripheralNotification {
    protected final IPeripheral mPeripheral;

    public PeripheralNotification(IPeripheral p) {
        mPeripheral = p;
    }

    /**
     * concatenate name of peripheral embedded in double-quotes, separated by a comma
     */
    public static String concatNamesWithSeparator(Collection<? extends PeripheralNotification> collection) {
        StringBuilder sb = new StringBuilder();
        // The separator starts empty, so there is no leading comma; names A and B give "A", "B" in
        // quotes, and an empty collection gives "".
        String sep = "";
        for (PeripheralNotification n : collection) {
            sb.append(sep).append("\"" + n.mPeripheral.getName() + "\"");
            sep = ", ";
        }
        return sb.toString();
    }


    public static List<IPeripheral> getPeripherals(Collection<? extends PeripheralNotification> collection) {
        // Order follows the collection's iteration, which is unspecified for HashMap values.
        List<IPeripheral> list = new ArrayList<>(collection.size());
        for (PeripheralNotification n : collection) {
            list.add(n.mPeripheral);
        }
        return list;
    }
}
