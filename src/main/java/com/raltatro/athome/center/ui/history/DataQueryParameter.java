package com.raltatro.athome.center.ui.history;

import com.raltatro.athome.center.model.IDataQuery;

/**
 * Describes one history query: its subtype and an optional keep limit.
 */
public interface DataQueryParameter {
    public boolean hasHistoryKeepLimit();

    /** Limit of history that this data represents in milliseconds. */
    public long getHistoryKeepLimitInMs();

    public IDataQuery.DataQuerySubtype getDataQueryType();
}
