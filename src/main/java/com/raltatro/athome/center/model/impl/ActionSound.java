/*
 * Sound action of a rule: it holds a ringtone URI, a repeat mode and a display name set through
 * configure, and turns them into an audio action for the feature's peripheral inside a protobuf
 * rule. The parent provider supplies both the feature, at construction, and new instances, in
 * clone, so a copy is bound to the same provider and peripheral as the original. Start and stop in
 * the audio message come from fixed ON and OFF states rather than from configuration.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.net.Uri;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.SoundRepeatMode;
import com.raltatro.athome.center.constants.TwoStateAction;
import com.raltatro.athome.center.model.IActionProviderSound;
import com.raltatro.athome.center.model.IActionSound;
import com.raltatro.athome.center.model.IAudioPlayerFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionSound extends ActionFeatureBase<IActionProviderSound, IAudioPlayerFeature> implements IActionSound {

    private Uri mRingtoneUri;
    private SoundRepeatMode mRepeatMode;
    private String mRingtoneName;

    public ActionSound(IActionProviderSound parent) {
        super(parent, parent.getFeature());
    }

    public boolean mayHaveDurationSet() {
        return true;
    }

    @Override
    public Object clone() {
        // The copy is created by the provider rather than by a constructor, then given the same
        // three values through configure.
        IActionSound action = getProvider().newAction();
        action.configure(mRingtoneUri, mRepeatMode, mRingtoneName);

        return action;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.item_sound_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.item_sound_text, getRingtoneName());
    }

    @Override
    public IActionSound getConfigurable() {
        return this;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbDeviceAudioAction.Builder builder = AppProtocol.PbDeviceAudioAction.newBuilder();

        // Start and stop are always ON and OFF here. Each field is set only when the mapping
        // returns an entry, so an unmapped key leaves that field unset.
        AppProtocol.PbTwoStateAction start = TwoStateAction.MAPPING.getByKey(TwoStateAction.ON);
        AppProtocol.PbTwoStateAction stop = TwoStateAction.MAPPING.getByKey(TwoStateAction.OFF);

        if(start != null) { builder.setStart(start); }
        if(stop != null) { builder.setStop(stop); }

        // Only the URI is treated as optional: with no ringtone URI the uri field stays unset,
        // while repeat and friendly name are always written.
        if(mRingtoneUri != null) {
            builder.setUri(mRingtoneUri.toString());
        }
        builder.setRepeat(mRepeatMode.getRepeat());
        builder.setFriendlyName(mRingtoneName);

        // The audio settings travel inside a peripheral action keyed by the peripheral's UID, and
        // each call appends one such action to the rule.
        AppProtocol.PbPeripheralAction.Builder action = AppProtocol.PbPeripheralAction.newBuilder()
                .setUid(getPeripheral().getUid())
                .setAudio(builder);

        rule.addPeripheralAction(action);
    }

    public void configure(Uri ringtoneUri, SoundRepeatMode repeatMode, String ringtoneName) {
        mRingtoneUri = ringtoneUri;
        mRepeatMode = repeatMode;
        mRingtoneName = ringtoneName;
    }

    public Uri getRingtoneUri() {
        return mRingtoneUri;
    }

    public SoundRepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public String getRingtoneName() {
        return mRingtoneName;
    }
}
