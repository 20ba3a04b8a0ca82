package com.raltatro.athome.center.model.peripheralfilter;

import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each filter returns a new list and leaves this one unchanged, so filters can be chained.
 */
public class FilteredPeripheralList extends ArrayList<IPeripheral> {
    private static final long serialVersionUID = -678528689625887711L;

    public FilteredPeripheralList(){
        super();
    }

    public FilteredPeripheralList(int capacity){
        super(capacity);
    }

    public FilteredPeripheralList(Collection<? extends IPeripheral> c){
        super(c);
    }

    public FilteredPeripheralList filter(Condition0Arg condition) {
        // Sized for the case where every element matches.
        final FilteredPeripheralList res = new FilteredPeripheralList(size());
        for (final IPeripheral peripheral : this) {
            if (condition.isTrue(peripheral)) {
                res.add(peripheral);
            }
        }
        return res;
    }

    public <Arg1> FilteredPeripheralList filter(Condition1Arg<Arg1> condition, Arg1 condArg1) {
        final FilteredPeripheralList res = new FilteredPeripheralList(size());
        for (final IPeripheral peripheral : this) {
            if (condition.isTrue(peripheral, condArg1)) {
                res.add(peripheral);
            }
        }
        return res;
    }

    public <Arg1, Arg2> FilteredPeripheralList filter(Condition2Arg<Arg1, Arg2> condition, Arg1 condArg1, Arg2 condArg2) {
        final FilteredPeripheralList res = new FilteredPeripheralList(size());
        for (final IPeripheral peripheral : this) {
            if (condition.isTrue(peripheral, condArg1, condArg2)) {
                res.add(peripheral);
            }
        }
        return res;
    }

    /**
     * Little trick: we name the method sort_2 so that in constructions like:
     * <code>peripherals.filter(PeripheralFilters.CONDITION_IS_STATUS, Status.NEW).sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME)</code>
     * peripherals.filter will returns a FilteredPeripheralList.
     * So with a "sort" method name, our own ".sort(ORDER)" won't be used, we'll be stuck
     * with the base "sort(COMPARATOR)" wich acts upon Lists and doesn't return anything
     * (cannot be used in expressions).
     * With this "sort_2" in place we're bound to call the proper method.
     */
    public FilteredPeripheralList sort_2(Comparator<IPeripheral> order) {
        // Unlike filter, this sorts the receiver in place. The sort is stable, so equal elements
        // keep their order.
        Collections.sort(this, order);
        return this;
    }

    /**
     * Returns the accessory list UI of each peripheral, in list order.
     */
    public List<ManagedViewFactory> getAccessoryUis() {
        final List<ManagedViewFactory> list = Lists.newArrayListWithCapacity(size());
        for (final IPeripheral peripheral : this) {
            list.add(peripheral.getAccessoryListUi());
        }
        return list;
    }
}
