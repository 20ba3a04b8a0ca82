/*
 * Base for suppliers that decide availability by counting online peripherals, optionally narrowed
 * to one feature, against a minimum. Subclasses provide only create. The type, feature and count
 * bounds are fixed at construction and read back through final getters.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;

import java.util.List;

abstract public class UiElementFeatureBasedSupplier implements UiElementTypeSupplier {
    private final UiElementType mElementType;
    private final FeatureType mFeatureType;
    private final int mMinAmount;
    private final int mMaxAmount;

    protected UiElementFeatureBasedSupplier(UiElementType elementType, int min, int max, FeatureType ft) {
        this.mElementType = elementType;
        this.mFeatureType = ft;
        this.mMinAmount = min;
        this.mMaxAmount = max;
    }

    @Override
    public final UiElementType getType() {
        return mElementType;
    }

    @Override
    public final boolean isAvailable() {
        // Starts from peripherals whose status is ONLINE, so offline ones never count.
        FilteredPeripheralList list = PeripheralManager.getInstance().filterPeripherals(
                PeripheralFilters.CONDITION_IS_STATUS,
                IPeripheral.Status.ONLINE
                );

        // A null feature skips this filter, so every online peripheral counts.
        if (mFeatureType != null) {
            list = list.filter(PeripheralFilters.CONDITION_HAS_FEATURE, mFeatureType);
        }

        int s = list.size();
        // Only the minimum is checked. With min 2, one matching peripheral gives false and three
        // give true; the maximum is exposed only through getMaximalAmount.
        return s >= mMinAmount;
    }

    public final FeatureType getFeatureType() {return mFeatureType;}
    public final int getMinimalAmount() {return mMinAmount;}
    public final int getMaximalAmount() {return mMaxAmount;}

    @Override
    abstract public UiElement create(List<String> param, long id);
}
