/*
 * Callback through which a location provider reports a home's status, its own provider type and
 * its score for that status.
 */
package com.raltatro.athome.center.service;

import com.raltatro.athome.lib.protocol.AppProtocol;

public interface AvatarLocationListenerInterface {
    void onLocationUpdate(String homeUUID, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus loc, AvatarLocationProvider.ProviderType provider, int score);
  }
