/*
 * Provider of cloud messaging actions, not tied to any peripheral feature. It reports the cloud
 * messaging action and element types, supplies a localized title and short description, and
 * creates ActionCloudMessaging instances bound to itself; INSTANCE is a shared ready-made
 * provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionCloudMessaging;
import com.raltatro.athome.center.model.IActionProviderCloudMessaging;

public class ActionProviderCloudMessaging extends ActionProviderVirtualBase implements IActionProviderCloudMessaging {

    public static final ActionProviderCloudMessaging INSTANCE = new ActionProviderCloudMessaging();

    public ActionProviderCloudMessaging() {
        super("NOTIFY/Messaging");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.NOTIFY_CLOUD_MESSAGING;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_NOTIFY_CLOUD_MESSAGING;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.cloud_messaging_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.cloud_messaging_title_short);
    }

    @Override
    public IActionCloudMessaging newAction() {
        return new ActionCloudMessaging(this);
    }

    @Override
    public IActionProviderCloudMessaging getProvider() {
        // The provider acts as its own provider.
        return this;
    }

    @Override
    public IActionCloudMessaging getConfigurable() {
        // Returns a new unconfigured action on each call, the same as newAction, not a shared
        // editable object.
        return new ActionCloudMessaging(this);
    }
}
