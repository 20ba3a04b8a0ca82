/*
 * Holds the peripheral's hardware error status. addUpdate adds HWSTATUS_REQUEST to a query when
 * the value needs a request, and requestErrorStatus resets the value and sends a get query right
 * away. updateFrom maps the four listed protocol error types through MAPPING into the stored
 * status. resetErrorStatus clears a known error locally to none and notifies the peripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IHwStatusFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

public class HwStatusFeature extends BaseFeature implements IHwStatusFeature {

	/**
	 * Query body sent with the error flag false; the reply carries the actual error type.
	 */
	private static final AppProtocol.PbHardwareStatus HWSTATUS_REQUEST = AppProtocol.PbHardwareStatus.newBuilder()
																	.setError(false).build();

	private RemoteValue<IPeripheral.HwStatusErrorType> mCurrentStatus = new RemoteValue<IPeripheral.HwStatusErrorType>(true, IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE);
	
	public HwStatusFeature(IPeripheralInternal peripheral) {
		super(peripheral, FeatureType.HWSTATUS);
	}

	@Override
	public boolean updateFrom(AbstractMessage toRead) {
        boolean changed = false;

        if (toRead instanceof AppProtocol.PbHardwareStatus) {
        	AppProtocol.PbHardwareStatus pbMsg = (AppProtocol.PbHardwareStatus) toRead;

        	AppProtocol.PbHardwareStatus.PbHardwareStatusErrorType error = pbMsg.getErrorType();
        	// Error types not listed here leave the status unchanged, and updateFrom returns
        	// false.
        	switch (error) {
        	case HW_STATUS_ERR_I2C_BLE:
        	case HW_STATUS_ERR_I2C_CONNEXANT:
        	case HW_STATUS_ERR_NONE:
        	case HW_STATUS_ERR_SPI_BLE:
        		changed |= mCurrentStatus.update(IPeripheral.HwStatusErrorType.MAPPING.getByKey(error));
        		break;
        		    						
        	default:
        		break;
        	}
        }

        return changed;
	}

	@Override
	public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean added = false;
        if (mCurrentStatus.needsRequest()) {
        	// prepare the request
            peripheralQuery.setHwStatus(HWSTATUS_REQUEST);
            // mark it as "requested"
            mCurrentStatus.setRequested();
            // request added
            added = true;
        }
        return added;
	}

	@Override
	public void onConnectionOffline() {
        // reset any value as they will become stale anyway
        mCurrentStatus.reset();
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

	public boolean hasErrorStatus() {
		return mCurrentStatus.isInitialized();
	}

	public IPeripheral.HwStatusErrorType getErrorStatus() {
		return mCurrentStatus.getValue();
	}
	
	public void resetErrorStatus() {
		// Acts only when a non-none status is known; otherwise there is no update and no change
		// notification.
		if (mCurrentStatus.isInitialized()&& mCurrentStatus.getValue()!=IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE) {
			IPeripheralInternal peripheral = getPeripheral();
			mCurrentStatus.update(IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE);
			peripheral.notifyChange();
		}
	}
	
	public void requestErrorStatus() {
		IPeripheralInternal peripheral = getPeripheral();
		AppProtocol.PbPeripheral pbPeripheral = peripheral.asPbPeripheral().setHwStatus(AppProtocol.PbHardwareStatus.newBuilder().setError(false)).build();
		// The value is reset before the query is sent, so the reply is applied to a cleared value.
		mCurrentStatus.reset();
		PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral));
	}

}
