/*
 * Wraps a notification account received as a PbNotificationAccount, keeping its fixed id and type
 * and a label that later messages can update. The type string selects the icon and, for some
 * types, an intent that opens a configuration screen.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

class NotificationAccount implements INotificationAccount {
    private final String mId;
    private final String mType;
    private String mLabel;

    /**
     * Id and type are required and fixed for the account's lifetime; a message lacking either
     * fails with IllegalArgumentException before any field is set.
     */
    public NotificationAccount(AppProtocol.PbNotificationAccount account) {
        Preconditions.checkArgument(account.hasId(), "No Id: %s", account);
        Preconditions.checkArgument(account.hasType(), "No Type: %s", account);
        mId = account.getId();
        mType = account.getType();
        updateFrom(account);
    }

    /**
     * A message without a label leaves the previous label in place, and the label stays null if
     * none was ever sent.
     */
    public void updateFrom(AppProtocol.PbNotificationAccount account) {
        if(account.hasLabel()) {
            mLabel = account.getLabel();
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getLabel(Context context) {
        return mLabel;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public Drawable getIcon(Resources res) {
        if("gmail".equals(mType)) {
            return res.getDrawable(R.drawable.ic_warn_mail);
        } else if("email".equals(mType)) {
            return res.getDrawable(R.drawable.ic_warn_legacymail);
        } else if("cloudmessaging".equals(mType)) {
            return res.getDrawable(R.drawable.ic_warn_cloudmessage);
        } else {
            return null;
        }
    }



    @Override
    public Intent getConfigureActivityIntent() {
        // Only gmail and email accounts open a configuration activity in the
        // com.raltatro.athome.gateway package, which receives the account id under "account_id".
        // Other types return null.
        if("gmail".equals(mType)) {
            Intent intent = new Intent();
            intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.notification.NotificationProviderAccountGoogleMailActivity");
            intent.putExtra("account_id", mId);
            return intent;
        } else if("email".equals(mType)) {
            Intent intent = new Intent();
            intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.notification.NotificationProviderAccountEmailActivity");
            intent.putExtra("account_id", mId);
            return intent;
        } else {
            return null;
        }
    }

}
