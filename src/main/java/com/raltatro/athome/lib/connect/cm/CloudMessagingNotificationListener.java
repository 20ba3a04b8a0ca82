/*
 * Two callbacks for a home's incoming push notification, with one or two strings.
 */
package com.raltatro.athome.lib.connect.cm;

import java.util.UUID;

public interface CloudMessagingNotificationListener {
    public void onNotificationReceived(UUID homeUUID, String remoteID);
    public void onNotificationReceived(UUID homeUUID, String token, String message);
}
