package com.raltatro.athome.center.model.impl;

import android.util.Pair;
import android.util.SparseArray;

import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.google.common.base.Preconditions;

/**
 * Matches replies to the queries sent, by query id, and hands each reply to the callback given
 * when its query was sent.
 */
public class QueryTracker {

    private final SparseArray<Pair<PbQuery, QueryCallback>> mTrackedQueries;

    public QueryTracker() {
        mTrackedQueries = new SparseArray<Pair<PbQuery,QueryCallback>>();
    }

    public void trackQuery(PbQuery request, QueryCallback callback) {
      Preconditions.checkNotNull(request, "request");
      Preconditions.checkNotNull(callback, "callback");
      // A second query with the same id replaces the earlier entry and its callback.
      mTrackedQueries.append(request.getId(), new Pair<PbQuery, QueryCallback>(request, callback));
    }

    /** process a reply to a query made recently, dispatching to the local callback with
     * both the pair initial query and its reply, and the message containing them both.
     * @param msg message containing a query.
     * @return true if handled, false otherwise.
     */
    public boolean handleReply(PbMessage msg) {
        PbQuery reply = msg.getQuery();
        int key = reply.getId();
        Pair<PbQuery, QueryCallback> pair = mTrackedQueries.get(key);
        boolean handled = false;
        if (pair != null) {
            // The entry is removed before the callback runs, so each query is answered at most
            // once. Replies with no tracked id return false.
            mTrackedQueries.remove(key);
            handled = pair.second.onQueryResult(pair.first, reply, msg);
        }
        return handled;
    }

    public void onConnectionReset() {
        // Pending callbacks are dropped without being called.
        mTrackedQueries.clear();
    }
}
