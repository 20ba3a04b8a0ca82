/*
 * Tracks how many buttons a peripheral has and the latest event for each button number. addUpdate
 * requests only the count. Button events are never requested and arrive only in PbButton messages
 * given to updateFrom, which keeps one entry per number, stamped with the local time of receipt.
 * Going offline soft-resets the count and drops every stored event. Unlike the battery features,
 * it reports that it provides triggers.
 */
package com.raltatro.athome.center.model.impl;

import android.util.SparseArray;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IButtonFeature;
import com.raltatro.athome.center.model.ITriggerProviderButton;
import com.raltatro.athome.center.model.TimedValue;
import com.raltatro.athome.lib.protocol.AppProtocol.PbButton;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.google.protobuf.AbstractMessage;

class ButtonFeature extends BaseFeature implements IButtonFeature {

    private RemoteInt mButtonCount = new RemoteInt(true);
    /**
     * Keyed by button number. Each entry keeps only the latest event for that number, not its
     * history.
     */
    private SparseArray<RemoteTimedValue<TimedValue<ButtonData>>> mButtonsEvent = new SparseArray<RemoteTimedValue<TimedValue<ButtonData>>>();
    /**
     * Returned for any button with no stored event. It has time 0, number 0, state false, channel
     * -1 and is marked invalid, so callers can test isValid instead of checking for null.
     */
    private static final TimedValue<ButtonData> sDefaultEvent = new TimedValue<ButtonData>(0, new ButtonData(0, false, -1, false));
    private final TriggerProviderButton mTrigger = new TriggerProviderButton(this);

    public ButtonFeature(IPeripheralInternal parent) {
        super(parent, FeatureType.BUTTON);
    }

    @Override
    public void onConnectionOffline() {
        mButtonCount.softReset();
        mButtonsEvent.clear();
    }

    @Override
    public void onConnectionOnline() {
    }

    @Override
    public boolean providesTriggers() {
        return true;
    }

    @Override
    public ITriggerProviderButton getTriggerProvider() {
        return mTrigger;
    }

    @Override
    public boolean providesActions() {
        return false;
    }

    @Override
    public int getButtonCount() {
        return mButtonCount.getValue();
    }

    @Override
    public TimedValue<ButtonData> getLastButtonEvent(int buttonNumber) {
        // return the one stored
        RemoteTimedValue<TimedValue<ButtonData>> lLastEvent = mButtonsEvent.get(buttonNumber);
        return lLastEvent == null ? sDefaultEvent : lLastEvent.getValue();
    }

    @Override
    public boolean updateFrom(AbstractMessage source) {
        boolean updated = false;
        if (source instanceof PbButton) {
            PbButton pbButton = (PbButton) source;
            // The maximum count is applied only when the message carries it.
            if (pbButton.hasButtonMax()) {
                updated |= mButtonCount.update(pbButton.getButtonMax());
            }
            if (pbButton.getButtonDataCount() > 0) {
                for (PbButton.PbButtonData lButtonData : pbButton.getButtonDataList()) {
                    // Entries that lack a number or a state are skipped.
                    if (lButtonData.hasNumber() && lButtonData.hasState()) {
                        ButtonData lButton;
                        // Channel and valid must both be present. If either one is missing, both
                        // are dropped, and the two-argument constructor sets channel -1 and valid
                        // true.
                        if(lButtonData.hasChannel()
                                && lButtonData.hasValid()) {
                            lButton = new ButtonData(lButtonData.getNumber(),
                                    lButtonData.getState(),
                                    lButtonData.getChannel(),
                                    lButtonData.getValid());
                        }
                        else {
                            lButton = new ButtonData(lButtonData.getNumber(),
                                    lButtonData.getState());
                        }

                        // we want to store latest event not whole history
                        RemoteTimedValue<TimedValue<ButtonData>> lLastEvent = mButtonsEvent.get(lButtonData.getNumber());
                        if (lLastEvent == null) {
                            // The first event for a number always counts as an update, and the new
                            // holder starts out already holding that event.
                            updated |= true;
                            // The timestamp is the local time of receipt from
                            // System.currentTimeMillis, not a time taken from the message.
                            lLastEvent = new RemoteTimedValue<TimedValue<ButtonData>>(false, new TimedValue<ButtonData>(System.currentTimeMillis(),lButton));
                            mButtonsEvent.put(lButtonData.getNumber(), lLastEvent);
                        } else {
                            updated |= lLastEvent.update(new TimedValue<ButtonData>(System.currentTimeMillis(),lButton));
                        }
                    }
                }
            }
        }
        return updated;
    }

    @Override
    public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
        boolean needsUpdate = false;
        if (mButtonCount.needsRequest()) {
            // A button message with buttonMax set to 0 is the request for the count.
            PbButton.Builder btnQuery = PbButton.newBuilder().setButtonMax(0);
            peripheralQuery.setButton(btnQuery);
            mButtonCount.setRequested();
            needsUpdate = true;
        }

        // We don't request the buttons state.
        return needsUpdate;
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("Button x")
            .append(mButtonCount.isInitialized() ? mButtonCount : "?")
            .toString();
    }
}
