/*
 * Keeps the latest power reading of one peripheral and the state of its instantaneous power report
 * loop, filled from incoming PbPower messages and reset when the connection goes offline.
 * updateFrom sends timestamped samples to the latest historical value and samples without a time
 * to the instant value, and records the status of instant-loop requests. addUpdate asks for the
 * single newest sample whenever the latest value needs a request. Multi-scale data sources it
 * creates are held weakly, get each newer latest value, and are told when hourly or daily power
 * collections arrive; raw data queries write into the power part of a peripheral query.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IDataQuery.DataQuerySubtype;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ITriggerProviderPower;
import com.raltatro.athome.center.model.TimedLong;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataSource;
import com.raltatro.athome.center.ui.history.MultiScalePowerListDataSource;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataCollection;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLevelType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralFeature;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest.PbPeripheralRequestData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequestStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower.PbPowerData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower.PbPowerRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower.PbPowerRequestType;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

class PowerFeature extends BaseFeature implements IPowerFeature {
    private static final Logger LOG = Logger.getInstance("PowerFeature");

    /**
     * Power payload with a data limit of 1, so addUpdate asks the peripheral for only its newest
     * sample rather than a history.
     */
    private static final PbPower LATEST_POWER = PbPower.newBuilder()
            .setDataLimit(PbDataLimit.newBuilder().setLimit(1L))
            .build();

    /**
     * Newest timestamped sample; it starts with a null value, which is why getLatestValue callers
     * in this class check for null.
     */
    private final RemoteTimedValue<TimedLong> mLatestValue =
            new RemoteTimedValue<TimedLong>(true, null);

    /* current instant power value to update UI */
    private final RemoteLong mLatestInstantValue = new RemoteLong(true, 0L);

    /* result of current instant power report loop start stop request */
    private RemoteValue<RequestStatus> mReportStatus = new RemoteValue<RequestStatus>(true, RequestStatus.REQ_UNKNOWN);

    private final TriggerProviderPower mTrigger;
    /**
     * Backed by a WeakHashMap, so a data source stays registered only while something else still
     * references it; registration alone does not keep it alive.
     */
    private final Set<MultiScalePowerDataSource> mMultiScalePowerDataSources;

    public PowerFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.POWER);
        mTrigger = new TriggerProviderPower(this);
        mMultiScalePowerDataSources = Collections.newSetFromMap(new WeakHashMap<MultiScalePowerDataSource, Boolean>());
    }

    @Override
    public void onConnectionOffline() {
        mLatestValue.reset();
        mLatestInstantValue.reset(); 
        mReportStatus.reset(); 
    }

    @Override
    public void onConnectionOnline() {
        /* nothing to do */
    }

    @Override
    public boolean providesTriggers() {
        return true;
    }

    @Override
    public ITriggerProviderPower getTriggerProvider() {
        return mTrigger;
    }

    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public boolean hasLatestValue() {
        return mLatestValue.isInitialized();
    }

    @Override
    public TimedLong getLatestValue() {
        return mLatestValue.getValue();
    }

    @Override
    public MultiScalePowerDataSource createMultiScalePowerDataSource() {
        // The new source is seeded with the current latest value when there is one, then
        // registered so that later newer samples in updateLatestIfNewer reach it too.
        MultiScalePowerDataSource ds = new MultiScalePowerListDataSource(this);
        TimedLong latestValue = getLatestValue();
        if(latestValue != null) {
            ds.setCurrentValue(latestValue.getValue());
        }
        mMultiScalePowerDataSources.add(ds);
        return ds;
    }

    @Override
    public String getFormattedValue(boolean includeUnit) {
        TimedLong latestValue = getLatestValue();

        String s;
        // Raw values are divided by 1000 and rounded with %.0f, e.g. 1234567 becomes 1234.567 and
        // prints as "1235W" (or "1235" without the unit); a null or negative value prints "-".
        if (latestValue != null && latestValue.getValue() >= 0) {// otherwise the latest power is not initialized or unknown
            double value = latestValue.getValue() / 1000.0;
            if (includeUnit) {
                s = String.format("%.0fW", value);
            } else {
                s = String.format("%.0f", value);
            }
        } else {
            s = "-";
        }

        return s;
    }

    @Override
    public boolean updateFrom(AbstractMessage msg) {
        boolean changed = false;

        if (msg instanceof PbPower) {
            PbPower pbMsg = (PbPower) msg;
            Iterator<PbPowerData> iterator = EndsOnlyIteration.ofList(pbMsg.getPowerDataList()).iterator();
            while (iterator.hasNext()) {
                PbPowerData value = iterator.next();
                // Entries with a time are historical samples and only replace the latest value if
                // newer; entries without one carry the instant power report. Results are OR-ed, so
                // one changed entry is enough to make the method return true.
                if (value.hasTime()) {
                    changed |= updateLatestIfNewer(value); /* update latest historical value */
                } else {/* no time mean this is a current instant value */
                    changed |= mLatestInstantValue.update(value.getValue());
                }
            }

            // Only entries that have both a type and a request, are of type
            // REQ_POWER_INSTANTANEOUS_LOOP and carry a status update the report status; the
            // protocol status is converted through RequestStatus.MAPPING, and other request types
            // are ignored.
            if (pbMsg.getPowerRequestCount() > 0) {
                List<PbPowerRequest> pbRequestList = pbMsg.getPowerRequestList();
                for (PbPowerRequest pbReq : pbRequestList) {
                    if (pbReq.hasType() && pbReq.hasRequest()) {
                        PbPowerRequestType pbRequestType = pbReq.getType();
                        PbPeripheralRequest pbPeripheralRequest = pbReq.getRequest();
                        if(pbRequestType == PbPowerRequestType.REQ_POWER_INSTANTANEOUS_LOOP && pbPeripheralRequest.hasStatus()) {
                            PbPeripheralRequestStatus status = pbPeripheralRequest.getStatus();
                            LOG.d("updateFrom result for type="+pbRequestType+" :"+status); 
                            changed |= mReportStatus.update(RequestStatus.MAPPING.getByKey(status));
                        }
                    }
                }
            }

        } else if (msg instanceof PbDataCollection) {
            PbDataCollection pbMsg = (PbDataCollection)msg;
            // A power collection message only notifies each registered data source that hourly or
            // daily data is available; it never sets changed, so this branch always returns false.
            if (pbMsg.hasFeature() && pbMsg.getFeature() == PbPeripheralFeature.POWER) {
                for (MultiScalePowerDataSource ds : mMultiScalePowerDataSources) {
                    if (pbMsg.hasCollection() && pbMsg.getCollection() == PbDataCollection.PbCollection.HOURLY) {
                        ds.onHourlyDataSource();
                    }
                    if (pbMsg.hasCollection() && pbMsg.getCollection() == PbDataCollection.PbCollection.DAILY) {
                        ds.onDailyDataSource();
                    }
                }
            }
        }

        return changed;
    }

    @Override
    public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
        boolean changed = false;
        // Adds the LATEST_POWER payload and marks the value requested only when it needs a
        // request; the return value tells whether the query was modified.
        if (mLatestValue.needsRequest()) {
            peripheralQuery.setPower(LATEST_POWER);
            mLatestValue.setRequested();
            changed = true;
        }
        return changed;
    }

    private boolean updateLatestIfNewer(PbPowerData value) {
        long time = value.getTime();
        // A sample is applied only when the stored value reports being older than the sample's
        // time; data sources are pushed the raw value only when update reports an actual change.
        if (mLatestValue.isOlderThan(time)) {
            long latest = value.getValue();
            boolean change = mLatestValue.update(new TimedLong(time, latest));
            if (change) {
                for (MultiScalePowerDataSource ds : mMultiScalePowerDataSources) {
                    ds.setCurrentValue(latest);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "Power:" + getFormattedValue(true);
    }

    /******************** Raw data query handling *******************************************/

    @Override
    public EnumSet<DataQuerySubtype> getSupportedDataQueryTypes() {
        // Power supports every data query subtype, unlike presence, which supports only raw data.
        return DataQuerySubtype.SET_ALL;
    }

    @Override
    protected void addDataQueryLimit(PbPeripheral.Builder target,
            PbDataLimit dataLimit) {
        // Uses the builder's power sub-message, so the limit and the level type from
        // addDataQueryType accumulate on the same PbPower.
        target.getPowerBuilder().setDataLimit(dataLimit);
    }

    @Override
    protected void addDataQueryType(PbPeripheral.Builder target,
            PbDataLevelType dataLevelType) {
        target.getPowerBuilder().setDataLevelType(dataLevelType);
    }

    @Override
    protected List<DataPoint> extractDataList(PbPeripheral peripheral) {
        // Each power entry becomes a DataPoint of its time and raw value, without the division by
        // 1000 used for display; an entry without a time gets the protobuf default of 0.
        List<PbPowerData> dataList = peripheral.getPower().getPowerDataList();
        List<DataPoint> result = Lists.newArrayListWithCapacity(dataList.size());
        for (PbPowerData pbData : dataList) {
            result.add(new DataPoint(pbData.getTime(), pbData.getValue()));
        }
        return result;
    }

    /**************** Instantpower report ********************************************************/

    @Override
    public Long getLatestInstantValue() {
        return mLatestInstantValue.getValue();
    }

    @Override
    public boolean hasLatestInstantValue() {
        return mLatestInstantValue.isInitialized();
    }

    @Override
    public RequestStatus getInstantPowerReportResult() {
        return mReportStatus.getValue();
    }

    @Override
    public void enableInstantPowerReport(boolean enable){
        // Resetting first makes getInstantPowerReportResult reflect the reply to this request, not
        // one from an earlier request.
        mReportStatus.reset(); 
        // Builds this peripheral's message with a single instant-loop request whose boolean data
        // is the enable flag and sends it as a set query; the resulting status comes back later
        // through updateFrom.
        PbPeripheral peripheral = getPeripheral().asPbPeripheral()
                .setPower(PbPower.newBuilder()
                        .addPowerRequest(PbPowerRequest.newBuilder()
                                .setType(PbPowerRequestType.REQ_POWER_INSTANTANEOUS_LOOP)
                                .setRequest(PbPeripheralRequest.newBuilder()
                                        .addRequestData(PbPeripheralRequestData.newBuilder()
                                                .setBoolValue(enable)))))

                .build(); 

        PeripheralManager.getInstance().send(Queries.newSetQuery(peripheral)); 
    }    

    @Override
    public String getFormattedInstantValue(boolean includeUnit) {
        Long latestValue = getLatestInstantValue();
        String s;
        if (latestValue >= 0) {// otherwise the latest power is not initialized or unknown
            double value = latestValue / 1000;
            if (includeUnit) {
                s = String.format("%.0fW", value);
            } else {
                s = String.format("%.0f", value);
            }
        } else {
            s = "-";
        }

        return s;
    }
}
