/*
 * A location rule trigger: it fires when a chosen user's avatar is in one of a set of location
 * states. configure stores the user's UUID string and a copy of the location list. getDescription
 * looks the user's name up in the selected home and joins the locations with "or". addToPbRule
 * writes the user and each status into a protobuf location trigger.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.home.admin.User;
import com.raltatro.athome.center.model.ITriggerAvatarLocation;
import com.raltatro.athome.center.model.ITriggerProviderAvatarLocation;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.ArrayList;
import java.util.List;

public class TriggerAvatarLocation
        extends TriggerVirtualBase<ITriggerProviderAvatarLocation>
        implements ITriggerAvatarLocation {

    /**
     * Static reference to the most recently constructed instance, overwritten by each constructor
     * call.
     */
    public static TriggerAvatarLocation INSTANCE = null;
    private String mUserUUID;
    /**
     * Null until configure runs, and getDescription, addToPbRule, getLocations and clone all read
     * it, so configure must come first.
     */
    private ArrayList<AvatarLocationData.AvatarLocationStatus> mLocations;

    public TriggerAvatarLocation(ITriggerProviderAvatarLocation parent) {
        super(parent);
        INSTANCE = this;
    }

    @Override
    public Object clone() {
        ITriggerAvatarLocation t = getProvider().newTrigger();
        t.configure(mUserUUID, mLocations);
        return t;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.strRuleElementLocationAvatar);
    }

    @Override
    public String getDescription(Context context) {
        // The name stays empty when no user of the selected home has a UUID whose string form
        // equals mUserUUID. The loop stops at the first match.
        String username = "";
        // Iterates over a copy of the user collection instead of the manager's own collection.
        ArrayList<User> users = new ArrayList<User>(HomeManager.getInstance().getSelectedHome().getUserManager().getUsers());
        for(User u : users) {
            if(u.getUUID().toString().equals(mUserUUID)) {
                username = u.getName();
                break;
            }
        }

        // For locations [HOME, AWAY], the result is the avatar label, the name and the "is in"
        // text, then the lowercased home text, the "or" text and the lowercased away text, all
        // joined by single spaces.
        String description = context.getString(R.string.strAvatar) + " " + username + " " + context.getString(R.string.strIsIn);
        int i=0;
        for(AvatarLocationData.AvatarLocationStatus als : mLocations) {
            // The separator goes before every entry except the first, so a single location has no
            // "or".
            if(i>0) description += " " + context.getString(R.string.strOr);
            switch(als) {
                case LOCATION_AWAY:
                    description += " " + context.getString(R.string.strAway).toLowerCase();
                    break;
                case LOCATION_CLOSE:
                    description += " " + context.getString(R.string.strClose).toLowerCase();
                    break;
                case LOCATION_HOME:
                    description += " " + context.getString(R.string.strHome).toLowerCase();
                    break;
                case LOCATION_UNKNOWN:
                    description += " " + context.getString(R.string.strUnknown).toLowerCase();
                    break;
                default:
                    break;
            }
            i++;
        }
        return description;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbLocationTrigger.Builder ltb = AppProtocol.PbLocationTrigger.newBuilder();

        ltb.setUser(mUserUUID);
        for(AvatarLocationData.AvatarLocationStatus als : mLocations) {
            // Each status is passed through AvatarLocationData to get its protobuf form, and only
            // the status is taken from it. Statuses are added in list order.
            AppProtocol.PbAvatarLocation newloc = new AvatarLocationData(als).addTo(AppProtocol.PbAvatarLocation.newBuilder()).build();
            ltb.addStatus(newloc.getLocationData().getStatus());
        }
        rule.addLocationTrigger(ltb);
    }

    @Override
    public void configure(String user, List<AvatarLocationData.AvatarLocationStatus> locations) {
        mUserUUID = user;
        // Copying the argument means later changes to the caller's list do not alter this trigger.
        mLocations = new ArrayList<AvatarLocationData.AvatarLocationStatus>(locations);
    }

    // ITriggerAvatarLocation

    @Override
    public String getUser() {
        return mUserUUID;
    }

    @Override
    public List<AvatarLocationData.AvatarLocationStatus> getLocations() {
        // Returns a copy, so callers cannot change the stored locations through the result.
        return new ArrayList<AvatarLocationData.AvatarLocationStatus>(mLocations);
    }

    @Override
    public ITriggerAvatarLocation getConfigurable() {
        return this;
    }

}
