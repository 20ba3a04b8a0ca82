/*
 * Audio player feature of a peripheral: it keeps the latest playing state and ringtone name
 * reported by the device. Incoming messages are applied in updateFrom. addUpdate adds a poll for
 * both values when either one needs a request. requestState sends a set query to start or stop
 * playback. The sound action provider it owns is exposed only while AlphaMode enables the audio
 * player.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IActionProviderSound;
import com.raltatro.athome.center.model.IAudioPlayerFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

/**
 * Device implementation of the audio player feature.
 */
class AudioPlayerFeature extends BaseFeature implements IAudioPlayerFeature {

    private final RemoteTimedValue<TimedBool> mLatestState = new RemoteTimedValue<TimedBool>(true, null);
    private final RemoteValue<String> mRingtoneName = new RemoteValue<String>(true, null);

    private final ActionProviderSound mActionProvider;

    public AudioPlayerFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.AUDIOPLAYER);

        mActionProvider = new ActionProviderSound(this);
    }

    @Override
    public void onConnectionOffline() {
        // Only the playing state is reset on going offline; the ringtone name keeps its last
        // value.
        mLatestState.reset();
    }

    @Override
    public void onConnectionOnline() {

    }

    @Override
    public boolean providesTriggers() { return false; }

    @Override
    public boolean providesActions() {
        return true;
    }

    @Override
    public IActionProviderSound getActionProvider() {
        // The provider is always created, but callers get null unless the audio player is enabled,
        // so they must handle null.
        return AlphaMode.isAudioPlayerEnabled() ? mActionProvider : null;
    }

    @Override
    public boolean updateFrom(final AbstractMessage pbFeature) {

        boolean changed = false;

        if (pbFeature instanceof AppProtocol.PbDeviceAudioPlayer) {
            AppProtocol.PbDeviceAudioPlayer pbAudio = (AppProtocol.PbDeviceAudioPlayer) pbFeature;
            // Replaces ollder messages
            for (AppProtocol.PbDeviceAudioPlayer.PbDeviceAudioData pbData : EndsOnlyIteration.ofList(pbAudio.getDeviceAudioDataList())) {
                // Entries without a time are skipped, and an entry is applied only if it is newer
                // than the stored state. The name is gated by the same check, so an older entry
                // cannot overwrite it.
                if (pbData.hasTime() && mLatestState.isOlderThan(pbData.getTime())) {
                    if (pbData.hasPlaying()) {
                        changed |= mLatestState.update(new TimedBool(pbData.getTime(), pbData.getPlaying()));
                    }
                    if (pbData.hasFriendlyName()) {
                        changed |= mRingtoneName.update(pbData.getFriendlyName());
                    }
                }
            }
        }

        return changed;
    }

    @Override
    public boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery) {
        boolean changed = false;
        // One empty audio-player message asks for both values, so both are marked requested
        // together even if only one needed it.
        if (mLatestState.needsRequest() || mRingtoneName.needsRequest()) {
            mLatestState.setRequested();
            mRingtoneName.setRequested();

            // The default instance is an empty message, which serves as the query for the whole
            // audio player state.
            peripheralQuery.setDeviceAudioPlayer(AppProtocol.PbDeviceAudioPlayer.getDefaultInstance());
            changed = true;
        }

        return changed;
    }

    @Override
    public void requestState(final boolean start) {
        // The set query carries only the playing flag, with no time. mLatestState is not touched
        // here and changes only when a report arrives through updateFrom.
        AppProtocol.PbPeripheral pbPeripheral = getPeripheral().asPbPeripheral()
                .setDeviceAudioPlayer(AppProtocol.PbDeviceAudioPlayer.newBuilder()
                        .addDeviceAudioData(AppProtocol.PbDeviceAudioPlayer.PbDeviceAudioData.newBuilder().setPlaying(start)))
                .build();
        PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral));
    }

    @Override
    public TimedBool getState() {
        return mLatestState.getValue();
    }

    public String getName() {
        return mRingtoneName.getValue();
    }
}
