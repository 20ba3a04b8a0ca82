/*
 * Internal contract for peripherals, used by features and the manager. It exposes the internal
 * setters, message-driven updates, feature lookup and registration, home and connectivity
 * callbacks, and a protocol builder that identifies the peripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

interface IPeripheralInternal extends IPeripheral {
	
	/**
	 * Called by features after a local state change, as HwStatusFeature does after clearing an
	 * error.
	 */
	void notifyChange();

	boolean setNameInternal(String newName);

	boolean setSwVersionInternal(String newVersion);

    boolean setStatusInternal(Status newStatus);

    boolean updateFrom(AbstractMessage abstractMessage);

    boolean requestUpdate();

	/**
	 * Returns a builder that callers extend with a feature sub-message and then build into a
	 * query.
	 */
	AppProtocol.PbPeripheral.Builder asPbPeripheral();

    IFeatureInternal getFeatureInternal(FeatureType featureType);

    void addFeatureInternal(IFeatureInternal iFeatureInternal);

    void onDisconnectedFromHome();

    void onConnectedToHome();

    /**
     * Callbacks that inform us about a connectivity change.
     */
    void onConnectionOffline();
    void onConnectionOnline();

    /**
     * Immutable bundle of uid, connectivity and type passed to IPeripheralConstructor.construct;
     * the fields are stored without checks.
     */
    static class ConstructionParameters {
        public final String uid;
        public final IPeripheral.Connectivity connectivity;
        public final PeripheralType type;

        public ConstructionParameters(String _uid, IPeripheral.Connectivity _connectivity, PeripheralType _type) {
            uid = _uid;
            connectivity = _connectivity;
            type = _type;
        }
    }

}
