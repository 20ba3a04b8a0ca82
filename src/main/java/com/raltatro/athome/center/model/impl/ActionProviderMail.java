/*
 * Provider of mail notification actions, independent of any peripheral feature. It reports the
 * mail action and element types, gives localized titles, and creates ActionMail instances bound to
 * itself; INSTANCE is a shared ready-made provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionMail;
import com.raltatro.athome.center.model.IActionProviderMail;

public class ActionProviderMail extends ActionProviderVirtualBase implements IActionProviderMail {

    public static final ActionProviderMail INSTANCE = new ActionProviderMail();

    public ActionProviderMail() {
        super("NOTIFY/Mail");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.NOTIFY_MAIL;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_NOTIFY_MAIL;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.mail_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.mail_title_short);
    }

    @Override
    public IActionMail newAction() {
        return new ActionMail(this);
    }

    @Override
    public IActionProviderMail getProvider() {
        // The provider acts as its own provider.
        return this;
    }

    @Override
    public IActionMail getConfigurable() {
        // Each call returns a new unconfigured ActionMail, so edits never touch an existing
        // action.
        return new ActionMail(this);
    }
}
