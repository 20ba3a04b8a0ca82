/*
 * Lists device features, each with the field names it is known by: a primary name first, followed
 * by any alternate names.
 */
package com.raltatro.athome.center.constants;

public enum FeatureType
{
    BATTERY("battery", new String[] {}),
    TEMPERATURE("temperature", new String[] {}),
    HUMIDITY("humidity", new String[] {}),
    BUTTON("button", new String[] {}),
    SWITCH("switch", new String[] {}),
    PICTURE("picture", new String[] {"deletePicture"}),
    VIDEO("video", new String[] {"deleteVideo"}),
    MOTION("motion", new String[] {}),
    PRESENCE("presence", new String[] {}),
    MAGNETICSWITCH("magnet", new String[] {}),
    SIREN("siren", new String[] {}),
    POWER("power", new String[] {}),
    SIGNAL_STRENGTH("signal", new String[] {}),
    HWACTION("hwaction", new String[] {}),
    FWUPDATE("fwUpdate", new String[] {}),
    BATTERYV2("batteryV2", new String[] {}),
    RF433REPLAY("rf433Replay", new String[] {}),
    AUDIOTHRESHOLD("audioThreshold"),
    AUDIOPLAYER("deviceAudioPlayer", new String[] {}),
    HWSTATUS("hwStatus", new String[] {}),
    DIMMER("dimmer", new String[] {}),
    RGBCOLOR("rgbColor", new String[] {}),
    RFY("rfy", new String[] {}),
    LIVEVIEW("liveView", new String[] {}),
    FOSCAM("foscam", new String[] {});
    
    /**
     * Copies the primary name into slot 0 and the varargs after it. PICTURE becomes {"picture",
     * "deletePicture"}. AUDIOTHRESHOLD, which passes no varargs, becomes a one-element array, the
     * same as the entries that pass an empty array.
     */
    private FeatureType(String name, String... otherNames) {
        fieldNames = new String[otherNames.length + 1];
        fieldNames[0] = name;
        for (int i = 0; i < otherNames.length; i++) {
            fieldNames[i+1] = otherNames[i];
        }
    }

    /**
     * Index 0 always holds the primary name, and the length is at least 1.
     */
    public final String[] fieldNames; 
}
