/*
 * Base for Rfy UI peripherals: a drop is asked of the remote end as a status change, while a
 * status handed to updateStatus is stored as given.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IPeripheral.Status;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;

class RfyBasePeripheral extends BaseUiPeripheral implements IRfyPeripheral
{
    public RfyBasePeripheral(final IPeripheralInternal.ConstructionParameters constructionParameters, final Home home, int resid)
    {
        super(constructionParameters, home, resid);
    }

    @Override
    public void requestDrop() {
        final Status status = getStatus();
        // nothing is to be done if we are already unknown
        if (status != Status.UNKNOWN) {
            // The drop is requested by sending a set query built from this peripheral with its
            // status set to UNKNOWN; the local status is not changed here.
            final PbPeripheral.Builder peripheral = asPbPeripheral();
            peripheral.setStatus(PbPeripheralStatus.UNKNOWN);
            PbQuery query = Queries.newSetQuery(peripheral.build());
            PeripheralManager.getInstance().send(query);
        }
    }

    @Override
    public void updateStatus(Status status) {
        // The status is stored without any comparison or filtering.
        setStatusInternal(status);
    }
}
