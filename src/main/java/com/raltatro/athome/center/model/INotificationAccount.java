/*
 * Declares a notification account with an id, a type string, a label and icon resolved from
 * Android resources, and an Intent for its configuration screen. The three TYPE constants are the
 * type strings defined here.
 */
package com.raltatro.athome.center.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Interface representing a notification account.
 *
 */
public interface INotificationAccount {
    public final static String TYPE_EMAIL = "email";
    public final static String TYPE_GMAIL = "gmail";
    public final static String TYPE_CLOUDMESSAGING = "cloudmessaging";

    public String getId();

    public String getType();

    public String getLabel(Context context);

    public Drawable getIcon(Resources resources);

    public Intent getConfigureActivityIntent();
}
