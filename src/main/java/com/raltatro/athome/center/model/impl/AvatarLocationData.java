/*
 * Value holding an avatar location status and an optional time, with conversion to and from the
 * protobuf avatar location message. A negative time, -1 by default, means there is no time: addTo
 * and toString leave it out. fromProto reads only the status, so its result never carries a time.
 * addTo comes in two forms: one fills a given location builder, the other wraps a new location
 * message into remote attributes.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.Date;

/**
 * Holds the current relation between Smartphone and Home.
 */
public class AvatarLocationData {

    //---------------------------------------------------------------------------------------
    // enum
    public enum AvatarLocationStatus {
        LOCATION_UNKNOWN,
        LOCATION_AWAY,
        LOCATION_CLOSE,
        LOCATION_HOME
    }

    //---------------------------------------------------------------------------------------
    // fields
    private AvatarLocationStatus mStatus;
    /**
     * Negative means unset; 0 and above is written out by addTo and printed by toString, which
     * reads it as milliseconds since the epoch.
     */
    private long mTime;

    //---------------------------------------------------------------------------------------
    // construction

    /**
     * Creates AvatarLocationData based on the current status.
     *
     * @param locationStatus Current status.
     */
    public AvatarLocationData(final AvatarLocationStatus locationStatus) {
        // -1 marks that no time is known, so addTo writes only the status and toString prints only
        // the status name.
        mTime = -1;
        mStatus = locationStatus;
    }

    public AvatarLocationData(final AvatarLocationStatus locationStatus, long time) {
        // Any value is stored as given; a negative time passed here behaves exactly like the
        // one-argument constructor.
        mTime = time;
        mStatus = locationStatus;
    }

    //---------------------------------------------------------------------------------------
    // methods

    public AppProtocol.PbAvatarLocation.Builder addTo(AppProtocol.PbAvatarLocation.Builder avatarLocationBuilder) {

        AppProtocol.PbAvatarLocation.PbAvatarLocationData.Builder locationBuilder
                = AppProtocol.PbAvatarLocation.PbAvatarLocationData.newBuilder();
        // Each local status maps to the protobuf status of the same name. The default branch maps
        // anything not listed to unknown; with the four current constants it is not reached.
        switch (mStatus) {
            case LOCATION_UNKNOWN:
                locationBuilder.setStatus(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_UNKNOWN);
                break;
            case LOCATION_AWAY:
                locationBuilder.setStatus(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_AWAY);
                break;
            case LOCATION_CLOSE:
                locationBuilder.setStatus(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_CLOSE);
                break;
            case LOCATION_HOME:
                locationBuilder.setStatus(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_HOME);
                break;
            default:
                locationBuilder.setStatus(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_UNKNOWN);
                break;
        }
        // Zero is a valid time and is written; only negative values are dropped. For example, -1
        // from the one-argument constructor leaves the time field unset.
        if(mTime >= 0) {
            locationBuilder.setTime(mTime);
        }
        // Any location data already on the builder is replaced, and the same builder is returned
        // so calls can be chained.
        avatarLocationBuilder.setLocationData(locationBuilder);

        return avatarLocationBuilder;
    }

    public void addTo(AppProtocol.PbRemoteAttributes.Builder pbRemoteAttributesBuilder) {
        // A fresh PbAvatarLocation is built on each call, so the location in the remote attributes
        // is replaced rather than merged.
        AppProtocol.PbAvatarLocation.Builder avatarLocationBuilder = AppProtocol.PbAvatarLocation.newBuilder();
        addTo(avatarLocationBuilder);
        pbRemoteAttributesBuilder.setLocation(avatarLocationBuilder);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("{avatarLocation ");
        str.append(mStatus.name());
        if(mTime >= 0) {
            str.append(", ");
            // Date reads mTime as milliseconds since the epoch; for example, 0 prints as the epoch
            // start in the local time zone.
            Date date = new Date(mTime);
            str.append(date);
        }
        str.append("}");
        return str.toString();
    }

    //---------------------------------------------------------------------------------------
    // getter

    public AvatarLocationStatus getLocation() {
        return mStatus;
    }

    //---------------------------------------------------------------------------------------
    // protocol

    public static AvatarLocationData fromProto(AppProtocol.PbAvatarLocation.PbAvatarLocationData pbAvatarLocationData) {

        AvatarLocationData avatarLocationData;
        // A message without a status gives the same result as one whose status is unknown.
        if (!pbAvatarLocationData.hasStatus()) {
            // If there is no status information in the message we assume that nothing about
            // the remotes location is known.
            avatarLocationData = new AvatarLocationData(AvatarLocationStatus.LOCATION_UNKNOWN);
        } else {
            AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus locationStatus
                    = pbAvatarLocationData.getStatus();
            switch (locationStatus) {
                case LOCATION_HOME:
                    avatarLocationData = new AvatarLocationData(AvatarLocationStatus.LOCATION_HOME);
                    break;
                case LOCATION_CLOSE:
                    avatarLocationData = new AvatarLocationData(AvatarLocationStatus.LOCATION_CLOSE);
                    break;
                case LOCATION_AWAY:
                    avatarLocationData = new AvatarLocationData(AvatarLocationStatus.LOCATION_AWAY);
                    break;
                // The default branch covers LOCATION_UNKNOWN and any other protobuf value not
                // matched above.
                default:
                    avatarLocationData = new AvatarLocationData(AvatarLocationStatus.LOCATION_UNKNOWN);
                    break;
            }
        }

        // The time in the message is not copied, so the returned value always has time -1.
        return avatarLocationData;
    }

}
