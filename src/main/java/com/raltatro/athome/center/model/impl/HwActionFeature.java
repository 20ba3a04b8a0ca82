/*
 * Records the outcome of hardware action requests, one RemoteInt per action type. showStateWithLED
 * resets the stored show-state result and sends a set query for that action. Replies come back
 * through updateFrom, which stores 0 for a completed request and 1 for a failed or start-failed
 * one. getLatestShowStateResult reads that value, or -1 when none is stored. addUpdate never adds
 * a request, and going offline resets every stored result.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IHwActionFeature;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HwActionFeature extends BaseFeature implements IHwActionFeature {
	
	private static final Logger LOG	= Logger.getInstance("SignalStrengthFeature"); //$NON-NLS-1$


	/**
	 * Entries are created the first time a status arrives for a type and are never removed.
	 */
	private Map<AppProtocol.PbHwAction.PbHwActionType, RemoteInt> mLastResults = new HashMap<>();

	public HwActionFeature(IPeripheralInternal peripheral) {
		super(peripheral, FeatureType.HWACTION);
	}

	@Override
	public boolean updateFrom(AbstractMessage toRead) {
        boolean changed = false;

        if (toRead instanceof AppProtocol.PbHwAction) {
        	AppProtocol.PbHwAction pbMsg = (AppProtocol.PbHwAction) toRead;
        	if (pbMsg.getHwActionRequestCount() > 0) {
        		List<AppProtocol.PbHwAction.PbHwActionRequest> pbRequestList = pbMsg.getHwActionRequestList();
        		for (AppProtocol.PbHwAction.PbHwActionRequest pbReq : pbRequestList) {
        			// Entries lacking a type, a request or a status are skipped without creating a
        			// map entry.
        			if (pbReq.hasType() && pbReq.hasRequest()) {
        				AppProtocol.PbHwAction.PbHwActionType pbRequestType = pbReq.getType();
        				AppProtocol.PbPeripheralRequest pbPeripheralRequest = pbReq.getRequest();
        				if (pbPeripheralRequest.hasStatus()) {
        					AppProtocol.PbPeripheralRequestStatus status = pbPeripheralRequest.getStatus();
        					// fetch the proper remote int for this type
        					RemoteInt result = mLastResults.get(pbRequestType);
        					if (result == null) {
        						// if we have no store for it create one
        						result = new RemoteInt(true);
        						// and add it to the store
        						mLastResults.put(pbRequestType, result);
        					}
        					LOG.d("updateFrom result for type="+pbRequestType+" :"+status); //$NON-NLS-1$ //$NON-NLS-2$
        					// update our stored values
        					switch (status) {
        					case REQ_COMPLETED:
        						changed |= result.update(0);
        						break;
        					case REQ_FAILED:
        					case REQ_START_FAILED:
        						changed |= result.update(1);
        						break;
        						    						
        					default:
        						break;
        					}
        				}
        			}
        		}
        	}
        }

        return changed;
	}

	@Override
	public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
		return false;
	}

	@Override
	public void onConnectionOffline() {
        // reset all request results as they will become stale anyway
        Set<AppProtocol.PbHwAction.PbHwActionType> keys = mLastResults.keySet();
        // Only the values are reset, so iterating over the live key set is not disturbed.
        for (AppProtocol.PbHwAction.PbHwActionType actionType : keys) {
        	RemoteInt result = mLastResults.get(actionType);
        	if (result != null) {
        		result.reset();
        	}
        }
	}

	@Override
	public void onConnectionOnline() {
	}

	public boolean providesActions() {
		return false;
	}

	public boolean providesTriggers() {
		return false;
	}

	
	@Override
	public void showStateWithLED() {
		// first set the result to be ready for update
		RemoteInt result = mLastResults.get(AppProtocol.PbHwAction.PbHwActionType.REQ_HW_ACTION_SHOW_STATE);
		// Null when no reply has yet arrived for the show-state type.
		if (result != null) {
			result.reset();
		}
		// prepare the request
		AppProtocol.PbPeripheral pbPeripheral = getPeripheral().asPbPeripheral()
				.setHwaction(AppProtocol.PbHwAction.newBuilder()
						.addHwActionRequest(AppProtocol.PbHwAction.PbHwActionRequest.newBuilder()
								.setType(AppProtocol.PbHwAction.PbHwActionType.REQ_HW_ACTION_SHOW_STATE))).build();
		// and send it to the server
		PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral));
	}

	@Override
	public int getLatestShowStateResult() {
		// -1 means there is no result yet, either because no entry exists or because the value is
		// not initialized; otherwise 0 means success and 1 means failure.
		int resultToReturn = -1;
		RemoteInt result = mLastResults.get(AppProtocol.PbHwAction.PbHwActionType.REQ_HW_ACTION_SHOW_STATE);
		if (result != null && result.isInitialized()) {
			resultToReturn = result.getValue();
		}
		return resultToReturn;
	}
	
	

}
