/*
 * Tracks the latest timed RGB color a peripheral reports. addUpdate adds a color request to a
 * peripheral query when the stored value needs one, and updateFrom takes each reported sample that
 * is newer than the stored one. requestColor sends a set query with the wanted color through
 * PeripheralManager but doesn't touch the stored value, so getColor changes only once the
 * peripheral reports the new color. Going offline resets the stored value.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderRgbColor;
import com.raltatro.athome.center.model.IRgbColorFeature;
import com.raltatro.athome.center.model.TimedInt;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRgbColor;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRgbColor.PbRgbColorData;
import com.google.protobuf.AbstractMessage;

public class RgbColorFeature extends BaseFeature implements IRgbColorFeature {

    /**
     * Created with a null initial value, so getColor and toString may show no color before the
     * first report.
     */
    private final RemoteTimedValue<TimedInt> mLatestColor = new RemoteTimedValue<TimedInt>(true, null);
    private final ActionProviderRgbColor mActionProvider;

    public RgbColorFeature(final IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.RGBCOLOR);
        mActionProvider = new ActionProviderRgbColor(this);
    }

    @Override
    public void onConnectionOffline() {
        mLatestColor.reset();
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
    public IActionProviderRgbColor getActionProvider() {
        return mActionProvider;
    }

    @Override
    public boolean updateFrom(final AbstractMessage message) {
        boolean changed = false;

        if ((message instanceof PbRgbColor)) {
            final PbRgbColor fromMessage = (PbRgbColor) message;

            // Samples are taken through EndsOnlyIteration, not by walking the whole list directly.
            for(PbRgbColorData data : EndsOnlyIteration.ofList(fromMessage.getRgbColorDataList())) {
                // Checks each sample against the stored time, so a sample older than one already
                // kept can't overwrite it.
                if (mLatestColor.isOlderThan(data.getTime())) {
                    changed |= mLatestColor.update(new TimedInt(data.getTime(), data.getColor()));
                }
            }
        }

        return changed;
    }

    @Override
    public boolean addUpdate(final PbPeripheral.Builder peripheralQuery) {
        boolean hasNew = false;

        if (mLatestColor.needsRequest()) {
            hasNew = true;
            mLatestColor.setRequested();
            // The default instance carries no color data and serves only to ask the peripheral for
            // its color.
            peripheralQuery.setRgbColor(PbRgbColor.getDefaultInstance());
        }
        return hasNew;
    }

    @Override
    public String toString() {
        return "RgbColor:" + getColor();
    }

    // API part

    @Override
    public void requestColor(final int color) {
        // The set query carries only the color, with no time; the stored value waits for the
        // peripheral's report.
        final PbPeripheral pbPeriph = getPeripheral().asPbPeripheral().setRgbColor(PbRgbColor.newBuilder().addRgbColorData(
                PbRgbColorData.newBuilder().setColor(color))).build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeriph));
    }

    @Override
    public TimedInt getColor() {
        return mLatestColor.getValue();
    }

}
