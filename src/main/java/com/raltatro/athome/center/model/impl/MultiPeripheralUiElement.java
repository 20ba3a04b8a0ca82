/*
 * Base for UI elements that show several peripherals side by side. The constructor turns the uid
 * parameters into paired peripherals, up to a maximum count, and that list drives removal and
 * replacement. Subclasses supply their limits, their view and a newInstance factory, which
 * getReplacementWithoutPeripheral uses to rebuild the element from the remaining uids.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base class for UI elements meant to display the values of multiple peripherals of a given home.
 *
 */
public abstract class MultiPeripheralUiElement extends UiElement {

    private final List<IPeripheral> mPeripherals;

    private final int mMinPeripherals;

    /**
     * Unknown or unpaired uids are skipped and do not count toward the maximum; with a maximum of
     * 4 and six uids where the second is unknown, the first, third, fourth and fifth are kept if
     * paired.
     */
    public MultiPeripheralUiElement(UiElementType type, List<String> param, long id, int minPerpherals, int maxPeripherals) {
        super(type, param, id);
        mMinPeripherals = minPerpherals;
        mPeripherals = Lists.newArrayListWithCapacity(maxPeripherals);
        PeripheralManager peripheralManager = PeripheralManager.getInstance();
        for (String uid : param) {
            if ( mPeripherals.size() >= maxPeripherals) {
             break;
            }
            IPeripheral peripheral = peripheralManager.getPeripheralByUid(uid);
            if(peripheral != null && peripheral.isPaired()) {
                mPeripherals.add(peripheral);
            }
        }
    }

    @Override
    public final boolean needsToBeRemoved() {
        // True when too few uids resolved, for example when every listed peripheral was unpaired.
        return mPeripherals.size() < mMinPeripherals;
    }

    @Override
    public final Collection<IPeripheral> getInvolvedPeripherals() {
        // Returns the live list, so later removals through getReplacementWithoutPeripheral are
        // visible to holders of this collection.
        return mPeripherals;
    }

    @Override
    public final Collection<IRule> getInvolvedRules() {
        return Collections.emptyList();
    }

    @Override
    public final UiElement getReplacementWithoutPeripheral(IPeripheral peripheral) {
        // The peripheral is removed from this element's own list before the check, so this element
        // changes even when null is returned.
        mPeripherals.remove(peripheral);
        // Returns null once the remaining count is below the minimum. Otherwise it builds a
        // same-typed element with the same id from the remaining uids.
        if(mPeripherals.size() < mMinPeripherals) {
            return null;
        } else {
            List<String> newParams = Lists.newArrayListWithCapacity(mPeripherals.size());
            for(IPeripheral remaining : mPeripherals) {
                newParams.add(remaining.getUid());
            }
            return newInstance(newParams, getId());
        }
    }

    protected abstract MultiPeripheralUiElement newInstance(List<String> param, long id);

}
