/*
 * Serves as the factory and catalog entry for avatar-location triggers, which are not tied to a
 * peripheral. It passes a fixed identifier string to the virtual provider base and returns fixed
 * enum constants and localized texts. Both newTrigger and getConfigurable create a new
 * TriggerAvatarLocation bound to this provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITriggerAvatarLocation;
import com.raltatro.athome.center.model.ITriggerProviderAvatarLocation;

public class TriggerProviderAvatarLocation extends TriggerProviderVirtualBase implements ITriggerProviderAvatarLocation {
    /**
     * Shared instance; the public constructor still allows further instances, each built with the
     * same identifier.
     */
    public static final TriggerProviderAvatarLocation INSTANCE = new TriggerProviderAvatarLocation();


    public TriggerProviderAvatarLocation() {
        super("TRIGGER/AvatarLocation");
    }

    @Override
    public TriggerType getTriggerType() {
        return TriggerType.AVATAR_LOCATION;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.trigger_avatar_location_title);
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.trigger_avatar_location_description);
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_AVATAR_LOCATION;
    }

    @Override
    public ITriggerProviderAvatarLocation getProvider() {
        return this;
    }

    @Override
    public ITriggerAvatarLocation getConfigurable() {
        // A new trigger on every call, so results obtained from separate calls are independent of
        // one another.
        return new TriggerAvatarLocation(this);
    }

    @Override
    public ITriggerAvatarLocation newTrigger() {
        return new TriggerAvatarLocation(this);
    }
}
