/*
 * Rule action that sends a cloud messaging notification carrying a text message and a color. The
 * provider creates it, configure stores the message and color, and addToPbRule writes them into a
 * protocol notification action whose account id comes from the shared CLOUD_MESSAGING_ACCOUNT_NA
 * account. clone asks the provider for a fresh action and copies both fields into it, so the copy
 * and the original can be reconfigured independently.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionCloudMessaging;
import com.raltatro.athome.center.model.IActionProviderCloudMessaging;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Strings;

public class ActionCloudMessaging extends ActionVirtualBase<IActionProviderCloudMessaging> implements IActionCloudMessaging {

    /**
     * Fixed account descriptor used by every cloud messaging action; its type and id are the same
     * constant, and it has no configuration screen, so getConfigureActivityIntent returns null.
     */
    public static final INotificationAccount CLOUD_MESSAGING_ACCOUNT_NA = new INotificationAccount() {
        @Override public String getType() {
            return "cloudmessaging";
        }

        @Override public String getLabel(Context context) {
            return context.getString(R.string.cloud_messaging_name);
        }

        @Override public String getId() {
            return "cloudmessaging";
        }

        @Override public Drawable getIcon(Resources res) {
            return res.getDrawable(R.drawable.notification_archosappcloud);
        }

        @Override public Intent getConfigureActivityIntent() {
            return null;
        }
    };

    private String mMessage;
    /**
     * Color marker shown for the action and sent with the notification; it stays 0 until configure
     * is called.
     */
    private int    mColor;

    public ActionCloudMessaging(IActionProviderCloudMessaging parent) {
        super(parent);
    }


    /**
     * Returns false, so no duration can be attached to this action.
     */
    @Override
    public boolean mayHaveDurationSet() {
        return false;
    }

    @Override
    public Object clone() {
        IActionCloudMessaging a = getProvider().newAction();
        a.configure(mMessage, mColor);
        return a;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.cloud_messaging_title);
    }

    @Override
    public String getDescription(Context context) {
        // The summary is built from the message, with an unset message shown as an empty string,
        // and the localized service name.
        return context.getString(R.string.cloud_messaging_summary, getMessage(), context.getString(R.string.cloud_messaging));
    }

    @Override
    public Integer getColorMarker() {
        // mColor is autoboxed, so a marker is always returned, 0 before configure.
        return mColor;
    }

    @Override
    public IActionCloudMessaging getConfigurable() {
        return this;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // The account id is always the cloud messaging constant, and the message goes through
        // getMessage so an unset message is sent as an empty string, since protobuf builder
        // setters reject null.
        rule.addNotificationAction(AppProtocol.PbNotificationAction.newBuilder()
                .setAccountId(CLOUD_MESSAGING_ACCOUNT_NA.getId())
                .setMessage(getMessage())
                .setColor(getColor()));
    }

    @Override
    public void configure(String message, int color) {
        mMessage = message;
        mColor = color;
    }

    @Override
    public String getMessage() {
        return Strings.nullToEmpty(mMessage);
    }

    @Override
    public int getColor() {
        return mColor;
    }
}
