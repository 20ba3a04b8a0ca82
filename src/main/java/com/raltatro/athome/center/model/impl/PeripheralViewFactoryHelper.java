/*
 * Holds one peripheral for subclasses that build a view for a given UI element from that
 * peripheral.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.ui.managedview.ManagedView;

/**
 * This class lends an IPeripheral to a UiElement factory.
 *
 */
public abstract class PeripheralViewFactoryHelper {
    private final IPeripheral mPeripheral;
    
    public PeripheralViewFactoryHelper(IPeripheral peripheral) {
        mPeripheral = peripheral;
    }
    
    protected IPeripheral getPeripheral() {
        return mPeripheral;
    }
    
    /**
     * Subclasses create the view for the element, reading the stored peripheral through
     * getPeripheral.
     */
    public abstract ManagedView createNewManagedView(Context context, UiElement uiElement);

}
