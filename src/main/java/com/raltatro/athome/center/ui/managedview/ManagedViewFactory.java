package com.raltatro.athome.center.ui.managedview;

import android.content.Context;

/**
 * Adapters reuse one cached view and ManagedView for equal cache keys.
 */
public interface ManagedViewFactory {
    ManagedView createNewManagedView(Context context);
    
    /**
     * 
     * @return an {@link Object} that is used to identify cached views representing the same data.
     */
    Object getCacheKey();
    
}
