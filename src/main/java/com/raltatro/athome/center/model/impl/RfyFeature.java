/*
 * Keeps the RFY state of one peripheral: a table of command names keyed by RfyCmd, a flag telling
 * whether those names must be fetched, and one request status per PbRfyType. addUpdate adds a
 * REQ_RFY_GET_DATA request to a peripheral query when the flag asks for it, and updateFrom applies
 * the PbRfy reply by recording each request's status and then filling or renaming command names.
 * sendRf and renameCmd reset their own status, then send a set query through PeripheralManager, so
 * the matching getLast... method reports on the newest request. onConnectionOffline clears the
 * names and resets the flag and every status.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderRfy;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IRfyFeature;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest.PbPeripheralRequestData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy.PbRfyRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy.PbRfyType;
import com.raltatro.athome.lib.protocol.RfyCmd;
import com.google.protobuf.AbstractMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RfyFeature extends BaseFeature implements IRfyFeature {

    /**
     * Command names from the peripheral; keys are numbered 0, 1, 2 and so on, in the order the
     * names arrive in a REQ_RFY_GET_DATA reply.
     */
    private final Map<RfyCmd, String> mCmds = new HashMap<RfyCmd, String>();
    /**
     * Polled by addUpdate through needsRequest to decide whether to ask the peripheral for the
     * command names.
     */
    private final RemoteBool mHasCmds = new RemoteBool(true);
    /**
     * Filled for every PbRfyType in the constructor, so each get on a known type finds an entry.
     */
    private Map<PbRfyType, RemoteValue<RequestStatus>> mReportStatus = new HashMap<PbRfyType, RemoteValue<RequestStatus>>();
    private final ActionProviderRfy mAction;

    public RfyFeature(final IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.RFY);
        mAction = new ActionProviderRfy(this);
        final PbRfyType[] types = PbRfyType.values();
        if (types != null) {
            for(int i = 0 ; i < types.length ; i++) {
                // Each status starts as REQ_UNKNOWN until a reply reports one.
                mReportStatus.put(types[i], new RemoteValue<RequestStatus>(true, RequestStatus.REQ_UNKNOWN));
            }
        }
    }

    @Override
    public void onConnectionOffline() {
        mCmds.clear();
        mHasCmds.reset();
        final PbRfyType[] types = PbRfyType.values();
        if (types != null) {
            for(int i = 0 ; i < types.length ; i++) {
                // The map holds every PbRfyType, so no get here returns null.
                mReportStatus.get(types[i]).reset();
            }
        }
    }

    @Override
    public void onConnectionOnline() {
        // nothing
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
    public IActionProviderRfy getActionProvider() {
        return mAction;
    }

    @Override
    public boolean updateFrom(final AbstractMessage message) {
        boolean changed = false;

        // Messages of any other type are ignored and give false.
        if ((message instanceof PbRfy)) {
            final PbRfy fromMessage = (PbRfy) message;

            if (fromMessage.getRfyRequestCount() > 0) {
                final List<PbRfyRequest> requests = fromMessage.getRfyRequestList();
                for (PbRfyRequest req : requests) {
                    // Requests missing either the type or the inner request are skipped.
                    if (req.hasType() && req.hasRequest()) {
                        final PbRfyType reqType = req.getType();
                        final PbPeripheralRequest request = req.getRequest();
                        if (request.hasStatus()) {
                            // Update status of request, whatever it was.
                            final RemoteValue<RequestStatus> status = mReportStatus.get(reqType);
                            // The status is recorded before the switch for every type, including
                            // REQ_RFY_SEND, which carries nothing else.
                            changed |= status.update(RequestStatus.MAPPING.getByKey(request.getStatus()));
                        }
                        switch(reqType) {
                        case REQ_RFY_GET_DATA:
                            if (request.getRequestDataCount() > 0) {
                                final List<PbPeripheralRequestData> lst = request.getRequestDataList();
                                // A GET_DATA reply replaces the whole table and counts as a change
                                // even if every name is the same.
                                mCmds.clear();
                                changed |= true;
                                mHasCmds.update(true);
                                // The index advances only on entries that carry a string, so data
                                // [A, no string, B] stores A under command 0 and B under command
                                // 1.
                                int cmd = 0;
                                for(PbPeripheralRequestData data : lst) {
                                    if (data.hasStringValue()) {
                                        mCmds.put(RfyCmd.convertfrom(cmd), data.getStringValue());
                                        cmd++;
                                    }
                                }
                            }
                            break;
                        case REQ_RFY_NAME:
                            if (request.getRequestDataCount() > 0) {
                                final List<PbPeripheralRequestData> lst = request.getRequestDataList();
                                for(PbPeripheralRequestData data : lst) {
                                    if (data.hasStringValue() && data.hasIntValue()) {
                                        final int cmd = data.getIntValue();
                                        // A rename is applied only to an index below the table
                                        // size; with three known names, index 3 is dropped.
                                        if (cmd < mCmds.size()) {
                                            final String oldvalue = mCmds.put(RfyCmd.convertfrom(cmd), data.getStringValue());
                                            // Counts as a change only when the stored name
                                            // differs.
                                            changed |= (oldvalue == null || !oldvalue.equals(data.getStringValue()));
                                        }
                                    }
                                }
                            }
                            break;
                        case REQ_RFY_SEND:
                            // nothing TODO
                            break;
                        default:
                            // nothing TODO
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

    @Override
    public boolean addUpdate(final PbPeripheral.Builder peripheralQuery) {
        boolean hasNew = false;

        // Marks the flag as requested and resets the GET_DATA status before adding the request, so
        // the status from the next reply replaces the old one.
        if (mHasCmds.needsRequest()) {
            hasNew = true;
            mHasCmds.setRequested();
            final RemoteValue<RequestStatus> status = mReportStatus.get(PbRfyType.REQ_RFY_GET_DATA);
            status.reset();
            peripheralQuery.setRfy(PbRfy.newBuilder().addRfyRequest(
                    PbRfyRequest.newBuilder().setType(PbRfyType.REQ_RFY_GET_DATA)));
        }
        return hasNew;
    }

    // API part

    @Override
    public void sendRf(final RfyCmd command) {
        // reset status
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRfyType.REQ_RFY_SEND);
        status.reset();
        // The command goes to the peripheral as its ordinal in the int value.
        final PbPeripheral pbPeriph = getPeripheral().asPbPeripheral().setRfy(
                PbRfy.newBuilder().addRfyRequest(PbRfyRequest.newBuilder().setType(PbRfyType.REQ_RFY_SEND)
                        .setRequest(PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData
                                .newBuilder().setIntValue(command.ordinal()))))).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeriph));
    }

    @Override
    public RequestStatus getLastSendingResult() {
        // Gives the status from the latest reply to a send, or the value set by the reset in
        // sendRf until a reply arrives.
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRfyType.REQ_RFY_SEND);
        return status.getValue();
    }

    @Override
    public List<String> getCmdNames() {
        // Returns a copy so callers can't change the table; HashMap keeps no order by command
        // index.
        return new ArrayList<String>(mCmds.values());
    }

    @Override
    public void renameCmd(final RfyCmd command, final String name) {
        // reset status
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRfyType.REQ_RFY_NAME);
        status.reset();
        // The ordinal and the new name go in the same int and string fields that updateFrom reads
        // back from REQ_RFY_NAME replies.
        final PbPeripheral pbPeriph = getPeripheral().asPbPeripheral().setRfy(
                PbRfy.newBuilder().addRfyRequest(PbRfyRequest.newBuilder().setType(PbRfyType.REQ_RFY_NAME)
                        .setRequest(PbPeripheralRequest.newBuilder().addRequestData(
                                PbPeripheralRequestData.newBuilder().setIntValue(command.ordinal()).setStringValue(name)))))
        .build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeriph));
    }

    @Override
    public RequestStatus getLastRenamingResult() {
        final RemoteValue<RequestStatus> status = mReportStatus.get(PbRfyType.REQ_RFY_NAME);
        return status.getValue();
    }

}
