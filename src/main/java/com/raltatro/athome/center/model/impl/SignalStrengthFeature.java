/*
 * Peripheral feature that tracks a signal strength reading and the status of a periodic signal
 * report. Incoming PbSignalStrength messages go through updateFrom, which keeps the newest timed
 * reading and the loop request status. addUpdate adds a request for the value to a peripheral
 * query when the value needs one. enableReport sends a set query that turns the loop on or off,
 * and going offline resets both values.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ISignalStrengthFeature;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

import java.util.List;

public class SignalStrengthFeature extends BaseFeature implements ISignalStrengthFeature {

    private static final Logger LOG = Logger.getInstance("SignalStrengthFeature");

    /**
     * Latest timed reading, starting with a null value. hasSignal and getLatestSignal both read
     * it.
     */
    private final RemoteTimedValue<TimedInt> mLatestValue = new RemoteTimedValue<TimedInt>(true, null);
    /**
     * Status of the report loop request. It stays REQ_UNKNOWN until the peripheral reports a
     * status.
     */
    private RemoteValue<IPeripheral.RequestStatus> mReportStatus = new RemoteValue<IPeripheral.RequestStatus>(true,
            IPeripheral.RequestStatus.REQ_UNKNOWN);

    public SignalStrengthFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.SIGNAL_STRENGTH);
    }

    @Override
    public boolean updateFrom(AbstractMessage pbMsg) {
        boolean statusChanged = false;
        if (pbMsg instanceof AppProtocol.PbSignalStrength) {
            final AppProtocol.PbSignalStrength pbSignalStrength = (AppProtocol.PbSignalStrength) pbMsg;
            // FIXME peripherals should have only one pb data message count... 
            for (final AppProtocol.PbSignalStrength.PbSignalStrengthData pbSignalStrengthData : EndsOnlyIteration.ofList(pbSignalStrength.getSignalDataList())) {
                // Each data entry is applied only if it is newer than the stored reading, and any
                // change is or-ed into statusChanged.
                statusChanged |= updateLatestSignalIfNewer(pbSignalStrengthData);
            }
            // Request entries are optional. Without any, only the readings above can make the
            // result true.
            if (pbSignalStrength.getSignalRequestCount() > 0) {
                // have a list of request (while some are old state update on partial set but we don't care
                final List<AppProtocol.PbSignalStrength.PbSignalStrengthRequest> pbSignalStrengthRequestList = pbSignalStrength.getSignalRequestList();
                for (final AppProtocol.PbSignalStrength.PbSignalStrengthRequest pbSignalStrengthRequest : pbSignalStrengthRequestList) {
                    // Entries lacking a type or a request are skipped. Only the loop type carrying
                    // a status updates mReportStatus, and other types are ignored.
                    if (pbSignalStrengthRequest.hasType() && pbSignalStrengthRequest.hasRequest()) {
                        final AppProtocol.PbSignalStrength.PbSignalStrengthType pbSignalStrengthType = pbSignalStrengthRequest.getType();
                        final AppProtocol.PbPeripheralRequest pbPeripheralRequest = pbSignalStrengthRequest.getRequest();
                        if ((pbSignalStrengthType == AppProtocol.PbSignalStrength.PbSignalStrengthType.REQ_SIGNAL_STRENGTH_LOOP) && pbPeripheralRequest.hasStatus()) {
                            //probably only one loop anyway...
                            final AppProtocol.PbPeripheralRequestStatus pbPeripheralRequestStatus = pbPeripheralRequest.getStatus();
                            LOG.d("updateFrom result for type=" + pbSignalStrengthType + " :" + pbPeripheralRequestStatus);
                            // The protocol status is mapped to RequestStatus, and the result of
                            // update is or-ed into statusChanged.
                            statusChanged |= mReportStatus.update(IPeripheral.RequestStatus.MAPPING.getByKey(pbPeripheralRequestStatus));
                        }
                    }
                }
            }
        }
        // returned true only if changed
        return statusChanged;
    }

    /*
     * (non-Javadoc)
     * @see com.raltatro.athome.center.model.impl.BaseFeature#addUpdate(com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.Builder)
     */
    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean addedField = false;
        // setRequested marks the value as requested before the field is added. An empty default
        // PbSignalStrength on the query serves as the request for the current reading.
        if (mLatestValue.needsRequest()) {
            mLatestValue.setRequested();
            peripheralQuery.setSignal(AppProtocol.PbSignalStrength.getDefaultInstance());
            addedField = true;
        }
        return addedField;
    }

    @Override
    public void onConnectionOnline() {
        // no more request... wait for update...
    }

    @Override
    public void onConnectionOffline() {
        // Both values are reset so a reading or status from before the disconnect is not kept.
        mLatestValue.reset();
        mReportStatus.reset();
    }

    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public boolean providesTriggers() {
        return false;
    }

    @Override
    public boolean hasSignal() {
        return mLatestValue.isInitialized();
    }

    @Override
    public TimedInt getLatestSignal() {
        return mLatestValue.getValue();
    }

    @Override
    public void enableReport(boolean active, int interval) {
        // The status is reset before sending, so a later getReportStatus reflects the answer to
        // this request.
        mReportStatus.reset();
        // 1) We request a periodic request
        final AppProtocol.PbSignalStrength.PbSignalStrengthRequest pbSignalStrengthRequest = AppProtocol.PbSignalStrength.PbSignalStrengthRequest.newBuilder().setType(AppProtocol.PbSignalStrength.PbSignalStrengthType.REQ_SIGNAL_STRENGTH_LOOP)
                .setRequest(AppProtocol.PbPeripheralRequest.newBuilder().addRequestData(AppProtocol.PbPeripheralRequest.PbPeripheralRequestData.newBuilder().setBoolValue(active).setIntValue(interval)))
                .build(); // bool to set state, int to give interval

        // The request is wrapped in a PbSignalStrength, attached to this peripheral's protocol
        // form and sent as a set query. For example, enableReport(true, 30) sends one loop request
        // whose data holds true and 30.
        final AppProtocol.PbSignalStrength pbSignalStrength = AppProtocol.PbSignalStrength.newBuilder().addSignalRequest(pbSignalStrengthRequest).build();
        final AppProtocol.PbPeripheral pbPeripheral = getPeripheral().asPbPeripheral().setSignal(pbSignalStrength).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral));
    }

    private boolean updateLatestSignalIfNewer(AppProtocol.PbSignalStrength.PbSignalStrengthData pbSignalStrengthData) {
        long newTime = pbSignalStrengthData.getTime();
        // An equal or older timestamp returns false without touching the stored reading, so a
        // repeated or late entry does not count as a change.
        if (mLatestValue.isOlderThan(newTime) == false)
            return false; // we already have the same or a newer data.

        int newSignal = pbSignalStrengthData.getValue();
        // Returns what update reports, so the caller learns whether the stored reading changed.
        return mLatestValue.update(new TimedInt(newTime, newSignal));
    }

    @Override
    public IPeripheral.RequestStatus getReportStatus() {
        return mReportStatus.getValue();
    }

}
