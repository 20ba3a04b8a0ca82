/*
 * Shared base of the RF433 plug and shutter peripherals. Dropping one either resets its status on
 * the box or unpairs it, depending on whether its replay save completed, and status updates are
 * stored directly through setStatusInternal.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IPeripheral.Status;
import com.raltatro.athome.center.model.IRf433ReplayFeature;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;

class RF433BasePeripheral extends BaseUiPeripheral implements IRF433Peripheral {

    public RF433BasePeripheral(IPeripheralInternal.ConstructionParameters parameters,
            Home home, int drawableRes) {
        super(parameters, home, drawableRes);
    }

    @Override
    public void requestDrop() {
        // The cast assumes any RF433REPLAY feature implements IRf433ReplayFeature; when the
        // feature is absent, the code falls through to a normal unpair.
        IRf433ReplayFeature feature= (IRf433ReplayFeature) getFeature(FeatureType.RF433REPLAY);

        // While the save result is anything other than REQ_COMPLETED, the peripheral is dropped by
        // sending a set query with status UNKNOWN instead of unpairing it.
        if (feature != null && feature.getLastSaveResult() != RequestStatus.REQ_COMPLETED) {
            /* save not completed, drop by resetting the status */
            PbPeripheral.Builder peripheral = asPbPeripheral();
            peripheral.setStatus(PbPeripheralStatus.UNKNOWN);
            PbQuery query = Queries.newSetQuery(peripheral.build());
            PeripheralManager.getInstance().send(query);
        } else {
            super.requestUnpair();
        }
    }

    @Override
    public void updateStatus(Status status) {
        setStatusInternal(status);
    }

}
