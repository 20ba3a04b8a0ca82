/*
 * Looks up the display title for a ringtone URI through RingtoneManager and returns an empty
 * string when the URI is null or cannot be resolved. The default-ringtone helpers pass a fixed
 * system settings URI into that same lookup.
 */
package com.raltatro.athome.center.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class AudioUtils {
    public static final String DEFAULT_RINGTONE_URI_STRING = "content://settings/system/ringtone";

    public static String getRingtoneTitle(Context context, Uri ringtoneUri) {
        String ringtoneTitle;
        if (ringtoneUri == null) {
            ringtoneTitle = "";
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            // getRingtone can return null for a URI it cannot open, so the title falls back to
            // empty instead of throwing.
            ringtoneTitle = (ringtone != null) ? ringtone.getTitle(context) : "";
        }
        return ringtoneTitle;
    }

    public static Uri getDefaultRingtoneUri() {
        return Uri.parse(DEFAULT_RINGTONE_URI_STRING);
    }

    public static String getDefaultRintoneTitle(Context context) {
        return getRingtoneTitle(context, getDefaultRingtoneUri());
    }

    private AudioUtils() {
    }
}
