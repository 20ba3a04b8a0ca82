/*
 * Hands out image caches for homes: one in-memory cache shared by every home, and one disk cache
 * per home that is created on first request and kept in a concurrent map. A static listener is set
 * up when the class is initialised and empties these caches. Going to the background closes and
 * drops every disk cache and clears the memory cache. A home leaving the connected state closes
 * that home's disk cache, and if it is the selected home the memory cache is cleared too.
 */
package com.raltatro.athome.center.ui.utils;

import android.app.Application;

import com.raltatro.athome.center.AppState;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.google.common.collect.MapMaker;
import com.google.common.eventbus.Subscribe;

import java.util.Iterator;
import java.util.concurrent.ConcurrentMap;

public class BitmapCaches {
    
    /**
     * A quarter of the maximum heap, in kilobytes, which matches the kilobyte sizes the memory
     * cache counts; a 256 MB heap gives 262144 / 4 = 65536 KB.
     */
    private static final int MEM_CACHE_SIZE_KB = (int)((Runtime.getRuntime().maxMemory() / 1024) / 4);                

    private static final BitmapMemCacheFileRequest sMemCache = new BitmapMemCacheFileRequest(MEM_CACHE_SIZE_KB);
    private static final ConcurrentMap<Home, BitmapDiskCacheFileRequest> sDiskCaches = new MapMaker().makeMap();

    public static BitmapDiskCacheFileRequest getDiskCacheForHome(Home home) {
        BitmapDiskCacheFileRequest ret = sDiskCaches.get(home);
        if(ret == null) {
            ret = new BitmapDiskCacheFileRequest(home);
            // Two threads may both build a cache for the same home; putIfAbsent keeps whichever
            // was stored first, so all callers share that one instance.
            BitmapDiskCacheFileRequest oldCache = sDiskCaches.putIfAbsent(home, ret);
            if(oldCache != null) {
                ret = oldCache;
            }
        }
        return ret;
    }
    
    // Mem Cache on all homes. 
    public static BitmapMemCacheFileRequest getMemCacheForHome(Home home) {
        return sMemCache;
    }
    
    /**
     * Registration runs in the instance initializer, so both callbacks are active as soon as this
     * field is set during class initialisation.
     */
    private static final AppState.ForegroundStateListener sEventReceiver = new AppState.ForegroundStateListener() {
        {
            GlobalEventBus.register(this);
            AppState.getInstance().addForegroundStateListener(this);
        }

        @Override
        public void onForegroundState(Application app, boolean inForeground) {
            if(!inForeground) {
                // clear cache
                for(Iterator<BitmapDiskCacheFileRequest> it = sDiskCaches.values().iterator(); it.hasNext(); ) {
                    // trigger a close on that
                    BitmapDiskCacheFileRequest cur = it.next();
                    // Removed before closing, so a later getDiskCacheForHome builds a fresh cache
                    // instead of returning the closed one.
                    it.remove();
                    cur.close();
                }
                sMemCache.clearCache();
            }
        }
        
        @Subscribe
        public void onHomeEvent(Home.HomeStateEvent evt) {
            final Home home = evt.getHome();
            final Home.ConnectionState connection = evt.state();
            
            if (connection == Home.ConnectionState.STATE_CONNECTED) {
                // keep the disk cache of a connected home
            } else {
                // close disk cache for the home
                BitmapDiskCacheFileRequest cache = sDiskCaches.remove(home);
                if (cache != null) {
                    cache.close();
                }
                // clear memcache if we are talking about our current home
                final HomeManager hm = HomeManager.getInstance();
                // Compared by identity, so only the exact Home instance that is selected clears
                // the shared memory cache.
                if (hm.getSelectedHome() == home) {
                    sMemCache.clearCache();
                }
            }
        };
    };
}
