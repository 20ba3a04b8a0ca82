/*
 * Describes the peripheral-status trigger kind as a virtual trigger with no fixed peripheral. A
 * shared INSTANCE is built when the class loads, but the constructor is public. It reports its
 * trigger and element type, a resource title, and a description that needs no resource lookup. It
 * creates new TriggerPeripheralStatus objects on request.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITriggerPeripheralStatus;
import com.raltatro.athome.center.model.ITriggerProviderPeripheralStatus;

public class TriggerProviderPeripheralStatus
    extends TriggerProviderVirtualBase
    implements ITriggerProviderPeripheralStatus
{
    public static final ITriggerProviderPeripheralStatus INSTANCE = new TriggerProviderPeripheralStatus();

    public TriggerProviderPeripheralStatus() {
        // The id goes to the virtual base as this provider's id.
        super("TRIGGER/PeripheralStatus");
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_PERIPHERAL_STATUS;
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.PERIPHERAL_STATUS;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_peripheral_status);
    }

    @Override
    public String getDescription(Context context) {
        // Returns a constant with no resource lookup, so context is not used here.
        return "";
    }

    @Override
    public ITriggerPeripheralStatus newTrigger() {
        return new TriggerPeripheralStatus(this);
    }

    @Override
    public ITriggerProviderPeripheralStatus getProvider() {
        return this;
    }

    @Override
    public ITriggerPeripheralStatus getConfigurable() {
        // Creates a separate trigger on each call, like newTrigger.
        return new TriggerPeripheralStatus(this);
    }
}
