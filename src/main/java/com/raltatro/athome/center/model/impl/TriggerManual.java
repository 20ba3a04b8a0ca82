/*
 * Holds a manual trigger, not tied to a peripheral, whose behaviour is an integer mode taken from
 * the constants below. configure stores the mode. getDescription and addToPbRule both switch on
 * that mode, the first to choose localized text and the second to set the rule's manual trigger
 * type. clone copies the mode into a new trigger from the same provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.ITriggerManual;
import com.raltatro.athome.center.model.ITriggerProviderManual;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class TriggerManual
    extends TriggerVirtualBase<ITriggerProviderManual>
    implements ITriggerManual
{
    /** mode invalid */
    public static final int MODE_INVALIDE = -1;
    /** mode single tap */
    public static final int MODE_SINGLE_TAP = 0;
    /** mode on/off */
    public static final int MODE_ON_OFF = 1;

    /**
     * Starts at 0, which equals MODE_SINGLE_TAP, so a trigger that was never configured is
     * described and serialized as single tap; configure stores any int without checking it.
     */
    private int mMode;

    public TriggerManual(ITriggerProviderManual provider)
    {
        super(provider);
    }

    @Override
    public Object clone() {
        ITriggerManual triggerManual = getProvider().newTrigger();
        triggerManual.configure(mMode);
        return triggerManual;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.trigger_manual_title);
    }

    @Override
    public String getDescription(Context ctx) {
        // Starts empty, so MODE_INVALIDE and any value outside the constants give an empty
        // description rather than an exception.
        String string = "";
        switch(mMode) {
            case MODE_INVALIDE:
                break;

            case MODE_ON_OFF:
                string = ctx.getString(R.string.trigger_manual_description_mode_onoff);
                break;

            case MODE_SINGLE_TAP:
                string = ctx.getString(R.string.trigger_manual_description_mode_dbltap);
                break;
        }
        return string;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // For MODE_INVALIDE or an unlisted value nothing is written, leaving whatever manual
        // trigger the rule builder already holds.
        switch (mMode) {
        case MODE_INVALIDE:
            break;

        case MODE_ON_OFF:
            rule.setManualTrigger(AppProtocol.PbRuleManual.newBuilder().setType(AppProtocol.PbRuleManual.PbRuleManualType.ONOFF));
            break;

        case MODE_SINGLE_TAP:
            rule.setManualTrigger(AppProtocol.PbRuleManual.newBuilder().setType(AppProtocol.PbRuleManual.PbRuleManualType.SINGLETAP));
            break;
        }
    }

    @Override
    public void configure(int mode) {
        mMode = mode;
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public ITriggerManual getConfigurable() {
        // Returns this trigger, so configuring the result changes this instance.
        return this;
    }
}
