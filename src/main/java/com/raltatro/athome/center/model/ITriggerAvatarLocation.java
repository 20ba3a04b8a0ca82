/*
 * Declares a trigger configured with a user name and a list of avatar location statuses. Its
 * feature is typed as the general IFeature rather than a specific feature.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.model.impl.AvatarLocationData;

import java.util.List;

public interface ITriggerAvatarLocation extends ITrigger {

	ITriggerAvatarLocation getConfigurable();
	ITriggerProviderAvatarLocation getProvider();
	ITriggerProviderAvatarLocation getTriggerProvider();
	@Override
	IFeature getFeature();

    String getUser();
    List<AvatarLocationData.AvatarLocationStatus> getLocations();
	void configure(String user, List<AvatarLocationData.AvatarLocationStatus> locations);

}
