package com.raltatro.athome.center.model;

import android.net.Uri;

import com.raltatro.athome.center.constants.SoundRepeatMode;

public interface IActionSound extends IAction {

    /**
     * @return Uri to the ringtone or null if there is no specific uri (the system default will be
     *         used). When action is on a peripheral support the id is only set if a sound is
     *         installed, else null is set.
     */
    Uri getRingtoneUri();

    /**
     * @return user friendly name of ringtone or null if no ringtone set (the system default will
     *         be used). When action is on a peripheral support the name is only set if a sound is
     *         installed, else null is set.
     */
    String getRingtoneName();

    /**
     * Get the repeat mode for the ringtone, repeat forever, a given number of times or not at all.
     */
    SoundRepeatMode getRepeatMode();

    IActionProviderSound getActionProvider();

    /**
     * ringtoneUri and ringtoneName may be null to fall back to the system default, matching the
     * getters above; the repeat mode is set here too.
     */
    void configure(Uri ringtoneUri, SoundRepeatMode ringtoneRepeatMode, String ringtoneName);

    @Override
    IActionProviderSound getProvider();

    @Override
    IActionSound getConfigurable();
}
