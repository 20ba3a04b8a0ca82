package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Bound to at most one peripheral, chosen from the params when the element is built.
 */
public abstract class SinglePeripheralUiElement extends UiElement {
    private final IPeripheral mPeripheral;
    private final List<IPeripheral> mPeripheralAsList;

    public SinglePeripheralUiElement(UiElementType type, List<String> param, long id) {
        super(type, param, id);

        IPeripheral peripheral = null;
        PeripheralManager pm = PeripheralManager.getInstance();
        // Params are tried in order as peripheral uids. The first known and paired one wins,
        // and later ones are ignored.
        for (String uid : param) {
            IPeripheral p = pm.getPeripheralByUid(uid);
            if (p != null && p.isPaired()) {
                // Found one, take it
                peripheral = p;
                break;
            }
        }
        // Stays null when nothing matched, which makes needsToBeRemoved true.
        mPeripheral = peripheral;
        // The list is built once, so getInvolvedPeripherals always returns the same one.
        mPeripheralAsList = mPeripheral != null ? Collections.singletonList(mPeripheral) : Collections.<IPeripheral>emptyList();
    }

    protected final IPeripheral getPeripheral() {
        return mPeripheral;
    }

    @Override
    public final boolean needsToBeRemoved() {
        return mPeripheral == null;
    }

    @Override
    public final Collection<IPeripheral> getInvolvedPeripherals() {
        return mPeripheralAsList;
    }

    @Override
    public final Collection<IRule> getInvolvedRules() {
        return Collections.emptyList();
    }

    @Override
    public final UiElement getReplacementWithoutPeripheral(
            IPeripheral replacedPeripheral) {
        return null;
    }
}
