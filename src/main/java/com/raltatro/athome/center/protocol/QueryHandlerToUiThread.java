/*
 * Hands incoming queries over to the main thread. handleQuery packs the connection, its id and the
 * message into a QueryItem and puts it on a batch queue built on the main looper. That queue's
 * handleArrival later passes each non-null message to the subclass's handleQueryInUiThread.
 */
package com.raltatro.athome.center.protocol;

import android.os.Looper;

import com.raltatro.athome.center.utils.BatchQueueHandler;
import com.raltatro.athome.lib.protocol.AppProtocol;

public abstract class QueryHandlerToUiThread implements MessageHandler {

    private final BatchQueueHandler<QueryItem> mQueryQueue = new BatchQueueHandler<QueryItem>(0, Looper.getMainLooper()) {
        @Override
        protected void handleArrival(QueryItem item) {
            // Items whose message is null are dropped and never reach the subclass.
            if (item.message != null) {
                handleQueryInUiThread(item.connection, item.connectionId, item.message);
            }
        }
    };

    @Override
    public final boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbMessage message) {
        mQueryQueue.enqueueResult(new QueryItem(connection, connectionId, message));
        // Returns false at once, before the queued item has been handled.
        return false;
    }

    protected abstract void handleQueryInUiThread(HomeConnection connection, int connectionId, AppProtocol.PbMessage message);

    /**
     * Immutable holder that carries the three query arguments through the queue as one item.
     */
    private static class QueryItem {
        public final HomeConnection connection;
        public final int connectionId;
        public final AppProtocol.PbMessage message;

        public QueryItem(HomeConnection connection, int connectionId, AppProtocol.PbMessage message) {
            this.connection = connection;
            this.connectionId = connectionId;
            this.message = message;
        }
    }
}
