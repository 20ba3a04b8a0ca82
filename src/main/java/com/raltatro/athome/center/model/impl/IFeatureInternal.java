/*
 * Internal contract for features, used by peripherals to route incoming messages, add pending
 * requests to outgoing peripheral queries, react to home and connectivity changes, and run direct
 * data queries. Features also supply data to the history data sources.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.protobuf.AbstractMessage;

interface IFeatureInternal extends IFeature, DataSource.DataSupplier, MultiScaleDataSource.MultiScaleDataSupplier {

    IPeripheralInternal getPeripheral();

    /**
     * Returns true when the message changed the feature's stored state; messages of other types
     * leave it unchanged.
     */
    boolean updateFrom(AbstractMessage toRead);

    /**
     * Returns true only if this call added a request to the builder.
     */
    boolean addUpdate(AppProtocol.PbPeripheral.Builder peripheralQuery);
    
    public void onConnectedToHome();

    public void onDisconnectedFromHome();

    public void onConnectionOffline();

    public void onConnectionOnline();

    public void dataQueryDirect(Long from, Long to, Integer limit, IDataQuery.DataQuerySubtype type,
            final IDataQuery.IDataQueryCallback callback);

}
