/*
 * Holds a trigger on whether a peripheral is online or offline. Unlike the feature-based triggers,
 * it keeps the peripheral's uid and name in its own fields, all set together by configure, instead
 * of reading them from a peripheral object. getTitle and getDescription use the stored name.
 * addToPbRule writes the stored uid and status as a peripheral event trigger, and clone passes all
 * three values to a new trigger from the same provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.ITriggerPeripheralStatus;
import com.raltatro.athome.center.model.ITriggerProviderPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class TriggerPeripheralStatus
    extends TriggerVirtualBase<ITriggerProviderPeripheralStatus>
    implements ITriggerPeripheralStatus
{
    /**
     * Display name kept next to the uid; it feeds the title and description only and is not
     * written to the rule.
     */
    String mPeripheralName;
    private String mPeripheralUid;

    /**
     * Status to match; it stays null until configure runs.
     */
    private AppProtocol.PbPeripheral.PbPeripheralStatus mSourceStatus;


    public TriggerPeripheralStatus(ITriggerProviderPeripheralStatus provider)
    {
        super(provider);
    }

    @Override
    public Object clone() {
        ITriggerPeripheralStatus triggerConnectivity = getProvider().newTrigger();
        triggerConnectivity.configure(mPeripheralUid,mPeripheralName,mSourceStatus);
        return triggerConnectivity;
    }

    @Override
    public String getTitle(Context ctx) {
        return mPeripheralName;
    }

    @Override
    public String getDescription(Context ctx) {
        // Only ONLINE selects the online text; any other value, including null, selects the
        // offline text.
        int resId = (mSourceStatus == AppProtocol.PbPeripheral.PbPeripheralStatus.ONLINE)
                ? R.string.trigger_desc_peripheral_status_online
                : R.string.trigger_desc_peripheral_status_offline;
        return ctx.getString(resId, mPeripheralName);
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Relies on configure having set the uid and status, since nothing here reads them from a
        // peripheral.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(mPeripheralUid)
                .addEventTrigger(AppProtocol.PbPeripheralEventTrigger.newBuilder().setStatus(mSourceStatus)));
    }

    @Override
    public void configure(String peripheralUid, String peripheralName, AppProtocol.PbPeripheral.PbPeripheralStatus peripheralStatus) {
        // The three values are stored as given, with no check against each other or against known
        // peripherals.
        mPeripheralUid = peripheralUid;
        mPeripheralName = peripheralName;
        mSourceStatus = peripheralStatus;
    }

    @Override
    public ITriggerPeripheralStatus getConfigurable() {
        return this;
    }

    @Override
    public AppProtocol.PbPeripheral.PbPeripheralStatus getSourceStatus() {
        return mSourceStatus;
    }

    @Override
    public String getPeripheralUid() {
        return mPeripheralUid;
    }
}
