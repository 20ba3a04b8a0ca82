/*
 * Base loader that runs a subclass query on the cache database in the background, turns each
 * cursor row into an item and keeps the last list. Started with a non-null content id, it joins
 * the global event bus, and a ContentChangedEvent with the same id marks the content changed,
 * reloading at once while started or on the next start.
 */
package com.raltatro.athome.center.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.List;

public abstract class DbListLoader<T> extends AsyncTaskLoader<List<T>> {
    private final CacheDb mCacheDb;
    private final String mContentId;
    private List<T> mLastResult;
    private boolean mRegistered;

    public DbListLoader(Context context, CacheDb cacheDb, String contentId) {
        super(context);
        mCacheDb = cacheDb;
        mContentId = contentId;
    }

    @Subscribe
    public void contentChanged(ContentChangedEvent e) {
        if (e.matchesContentId(mContentId)) {
            onContentChanged();
        }
    }

    @Override
    public final List<T> loadInBackground() {
        final Cursor cursor = doQuery(mCacheDb.getDbBlocking());
        final List<T> result;
        // A null cursor gives an empty immutable list instead of failing.
        if (cursor == null) {
            result = Collections.emptyList();
        } else {
            result = Lists.newArrayListWithCapacity(cursor.getCount());
            while (cursor.moveToNext()) {
                final T item = convertRow(cursor);
                // Rows that convertRow maps to null are skipped, so the list can be shorter than
                // the cursor count.
                if (item != null) {
                    result.add(item);
                }
            }
            cursor.close();
        }
        return result;
    }

    @Override
    public final void deliverResult(List<T> result) {
        // do not deliver a result once the loader has been reset
        if (!isReset()) {
            // Cached even while stopped, so onStartLoading can redeliver it without another query.
            mLastResult = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mRegistered && mContentId != null) {
            mRegistered = true;
            GlobalEventBus.register(this);
        }
        if (mLastResult != null) {
            deliverResult(mLastResult);
        }
        // Queries again only when content changed while stopped or nothing has loaded yet.
        if (takeContentChanged() || mLastResult == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public final void onCanceled(List<T> objects) {

    }

    @Override
    protected void onReset() {
        super.onReset();
        if (mRegistered && mContentId != null) {
            mRegistered = false;
            GlobalEventBus.unregister(this);
        }
        onStopLoading();
        // Cleared so the next start runs a new query.
        mLastResult = null;
    }

    protected abstract T convertRow(Cursor cursor);

    /**
     * May return null; the returned cursor is closed by loadInBackground.
     */
    protected abstract Cursor doQuery(SQLiteDatabase db);
}
