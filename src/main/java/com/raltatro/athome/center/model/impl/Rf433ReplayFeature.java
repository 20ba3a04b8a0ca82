/*
 * Tracks an RF433 replay device's learned button names and the last reported status of each replay
 * request type, and sends replay commands. Incoming PbRf433Replay messages reach updateFrom, which
 * fills the button list and the per-type status slots. addUpdate adds a query for the button list
 * while the list is missing. The command methods each reset their type's status to REQ_UNKNOWN
 * before sending a set query, and onConnectionOffline clears everything so the list is queried
 * again.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderRf433Replay;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IRf433ReplayFeature;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest.PbPeripheralRequestData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay.PbRf433ReplayRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay.PbRf433ReplayType;
import com.google.protobuf.AbstractMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rf433ReplayFeature extends BaseFeature implements IRf433ReplayFeature
{
    /**
     * Button names in order, where a name's position is the button number that rename responses
     * use as an index; getButtonNames returns this same list, so callers see later changes.
     */
    private final List<String> mButtons = new ArrayList<String>();
    /**
     * Being required, this flag makes addUpdate query the list while it is uninitialized; only its
     * initialization state matters, since updateFrom only ever sets its value to true.
     */
    private final RemoteBool mHasButtons = new RemoteBool(true); 

    /**
     * One status slot per replay request type, each starting at REQ_UNKNOWN.
     */
    private Map<PbRf433Replay.PbRf433ReplayType, RemoteValue<RequestStatus>> mReportStatus = new HashMap<PbRf433Replay.PbRf433ReplayType, RemoteValue<RequestStatus>>();
    private final ActionProviderRf433Replay mAction;

    public Rf433ReplayFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.RF433REPLAY);
        mAction = new ActionProviderRf433Replay(this);

        // Every enum constant gets a slot, so map lookups elsewhere find an entry for any request
        // type.
        final PbRf433Replay.PbRf433ReplayType[] values = PbRf433Replay.PbRf433ReplayType.values();
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                mReportStatus.put(values[i], new RemoteValue<RequestStatus>(true, RequestStatus.REQ_UNKNOWN));
            }
        }
    }

    @Override
    public void onConnectionOffline() {
        // Emptying the list and resetting the flag makes needsRequest true again, so the next
        // addUpdate queries the list again; each status slot returns to REQ_UNKNOWN and
        // uninitialized.
        mButtons.clear();
        mHasButtons.reset();
        final PbRf433Replay.PbRf433ReplayType[] values = PbRf433Replay.PbRf433ReplayType.values();
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                final RemoteValue<RequestStatus> status = mReportStatus.get(values[i]);
                status.reset();
            }
        }
    }

    @Override
    public void onConnectionOnline() {
        // NOP
    }

    @Override
    public boolean providesTriggers() {
        return false;
    }

    @Override
    public boolean providesActions() {
        return true;
    }
    
    @Override
    public IActionProviderRf433Replay getActionProvider() {
        return mAction;
    }

    @Override
    public boolean updateFrom(AbstractMessage update) {
        boolean dirty = false;
        // Messages of any other type change nothing and return false.
        if (update instanceof PbRf433Replay) {
            final PbRf433Replay pbRf433Replay = (PbRf433Replay)update;

            if (pbRf433Replay.getRf433ReplayRequestCount() > 0) {
                final List<PbRf433ReplayRequest> requests = pbRf433Replay.getRf433ReplayRequestList();
                for (final PbRf433ReplayRequest req : requests) {
                    // Entries without a type or a request payload have nothing to apply and are
                    // skipped.
                    if (!req.hasType() || !req.hasRequest()) {
                        continue;
                    }
                    final PbRf433Replay.PbRf433ReplayType reqType = req.getType();
                    final PbPeripheralRequest request = req.getRequest();

                    // The protocol status is mapped to a RequestStatus, and dirty is set only if
                    // the mapped status differs from the stored one.
                    if (request.hasStatus()) {
                        final RemoteValue<RequestStatus> status = mReportStatus.get(reqType);
                        dirty |= status.update(RequestStatus.MAPPING.getByKey(request.getStatus()));
                    }

                    switch (reqType) {
                    case REQ_RF_433_REPLAY_GET_LIST:
                        // A list response with no data leaves the current list and the flag as
                        // they were. Otherwise the list is rebuilt and reported dirty even if
                        // unchanged, and updating the flag clears its requested state. Data
                        // without a string is dropped, so later names move up: entries A, (no
                        // string), C give the list A, C with C at index 1.
                        if (request.getRequestDataCount() > 0) {
                            final List<PbPeripheralRequestData> dataList = request.getRequestDataList();
                            mButtons.clear();
                            dirty |= true; // Always update here
                            mHasButtons.update(true);
                            for (final PbPeripheralRequestData data : dataList) {
                                if (data.hasStringValue()) {
                                    mButtons.add(data.getStringValue());
                                }
                            }
                        }
                        break;
                    case REQ_RF_433_REPLAY_NAME:
                        if (request.getRequestDataCount() > 0) {
                            final List<PbPeripheralRequestData> dataList = request.getRequestDataList();
                            for (final PbPeripheralRequestData data : dataList) {
                                // Both the button number and the new name are needed, and numbers
                                // at or past the end of the list are ignored. With list A, B, the
                                // entry (1, X) gives A, X and marks dirty, while (2, Y) does
                                // nothing.
                                if (data.hasStringValue() && data.hasIntValue()) {
                                    final int buttonNum = data.getIntValue();
                                    if (buttonNum < mButtons.size()) {
                                        final String oldvalue = mButtons.set(buttonNum, data.getStringValue());
                                        dirty |= !oldvalue.equals(data.getStringValue());
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return dirty;
    }

    @Override
    public boolean addUpdate(final PbPeripheral.Builder peripheralQuery) {
        boolean dirty = false;

        // needsRequest holds only while the list is uninitialized and not yet requested. Setting
        // requested first stops later calls from adding the same query again until a list response
        // or a reset. The list status goes back to REQ_UNKNOWN so an older result is not reported
        // for the new query, and the method returns true only when it added the query.
        if (mHasButtons.needsRequest()) {
            mHasButtons.setRequested();
            final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_GET_LIST);
            status.reset();
            peripheralQuery.setRf433Replay(PbRf433Replay.newBuilder().addRf433ReplayRequest(PbRf433ReplayRequest.newBuilder().setType(PbRf433ReplayType.REQ_RF_433_REPLAY_GET_LIST)));
            dirty = true;
        }
        return dirty;
    }

    @Override
    public void acquireRf(int numButton) {
        // Resetting first means getLastAcquisitionResult reads REQ_UNKNOWN until updateFrom
        // receives an ACQUIRE status. The request is built on the peripheral's current proto with
        // the button number as its only int data, and it is sent at once rather than through
        // addUpdate.
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_ACQUIRE);
        status.reset();
        final PbPeripheral peripheral = getPeripheral().asPbPeripheral().setRf433Replay(PbRf433Replay.newBuilder().addRf433ReplayRequest(PbRf433ReplayRequest.newBuilder().setType(PbRf433ReplayType.REQ_RF_433_REPLAY_ACQUIRE).setRequest(
               PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequest.PbPeripheralRequestData.newBuilder().setIntValue(numButton)))
        )).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(peripheral));
    }

    @Override
    public RequestStatus getLastAcquisitionResult() {
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_ACQUIRE);
        return status.getValue();
    }

    @Override
    public void saveRf() {
        // Same pattern as acquireRf, but the SAVE request carries no data.
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_SAVE);
        status.reset();
        final PbPeripheral peripheral = getPeripheral().asPbPeripheral().setRf433Replay(PbRf433Replay.newBuilder().addRf433ReplayRequest(PbRf433ReplayRequest.newBuilder().setType(PbRf433ReplayType.REQ_RF_433_REPLAY_SAVE))).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(peripheral));
    }

    @Override
    public RequestStatus getLastSaveResult() {
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_SAVE);
        return status.getValue();
    }

    @Override
    public void sendRf(int numButton) {
        // Same pattern as acquireRf, carrying the number of the button to transmit;
        // getLastSendingResult reads REQ_UNKNOWN until a SEND status arrives.
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_SEND);
        status.reset();
        final PbPeripheral peripheral = getPeripheral().asPbPeripheral().setRf433Replay(PbRf433Replay.newBuilder().addRf433ReplayRequest(PbRf433ReplayRequest.newBuilder().setType(PbRf433ReplayType.REQ_RF_433_REPLAY_SEND).setRequest(
                PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequest.PbPeripheralRequestData.newBuilder().setIntValue(numButton)))
         )).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(peripheral));
    }

    @Override
    public RequestStatus getLastSendingResult() {
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_SEND);
        return status.getValue();
    }

    @Override
    public List<String> getButtonNames() {
        return mButtons;
    }

    @Override
    public int getNbButtons() {
        return mButtons.size();
    }

    @Override
    public void renameButton(int numButton, String name) {
        // The number and the name travel in one data entry, the same shape updateFrom reads in
        // NAME responses. mButtons is not changed here, so the new name appears only when a NAME
        // response with data arrives.
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_NAME);
        status.reset();
        final PbPeripheral peripheral = getPeripheral().asPbPeripheral().setRf433Replay(PbRf433Replay.newBuilder().addRf433ReplayRequest(PbRf433ReplayRequest.newBuilder().setType(PbRf433ReplayType.REQ_RF_433_REPLAY_NAME).setRequest(
                PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setIntValue(numButton).setStringValue(name)))
         )).build();
         PeripheralManager.getInstance().send(Queries.newSetQuery(peripheral));
    }

    @Override
    public RequestStatus getLastRenamingResult() {
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_NAME);
        return status.getValue();
    }

    @Override
    public RequestStatus getLastCreationResult() {
        // No method here sends a CREATE request, and only onConnectionOffline resets this slot, so
        // it changes only when updateFrom sees a CREATE status.
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRf433Replay.PbRf433ReplayType.REQ_RF_433_REPLAY_CREATE);
        return status.getValue();
    }
}
