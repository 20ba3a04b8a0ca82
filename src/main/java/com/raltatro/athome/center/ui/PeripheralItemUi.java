/*
 * Base for grid items tied to one peripheral, coloring a chosen view by that peripheral's online
 * status. The constructor registers an update listener and computes an online color from the
 * subclass resource plus a desaturated offline color. Each update recolors the view and calls
 * onViewGetsVisible, and onDestroy unregisters the listener. createFullscreenFragment passes the
 * peripheral, the colors and the UI element id to a PeripheralFullScreenItemUi through its
 * arguments.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.UIUtils;

public abstract class PeripheralItemUi extends BaseItemUi {
    

    /**
     * Passed to UIUtils.getDesaturatedColor to derive the offline color from the online one.
     */
    public static final float OFFLINE_COLOR_SATURATION_FACTOR = 0.4f;
    
    protected final IPeripheral mPeripheral;

    protected View mBackgroundColorView;

    private final int mBackgroundColorOnline;
    private final int mBackgroundColorOffline;


    public PeripheralItemUi(Context context, UiElement uiElement, IPeripheral peripheral) {
	    super(context, uiElement);

	    mPeripheral = peripheral;
	    
	    // mPeripheralListener is already set at this point, because field initializers run after
	    // the super call and before the rest of the constructor body.
	    peripheral.registerPeripheralUpdateListener(mPeripheralListener);
	    
        // getBackgroundColorResId runs during the superclass constructor, so overrides cannot rely
        // on their own fields being initialized yet.
        mBackgroundColorOnline = context.getResources().getColor(getBackgroundColorResId());
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, OFFLINE_COLOR_SATURATION_FACTOR);
	}
	
    private final PeripheralUpdateListener mPeripheralListener = new PeripheralUpdateListener() {
        @Override
        public void onPeripheralUpdate(final IPeripheral peripheral) {
            updateBackgroundColor();
            onViewGetsVisible(getContext());
        }
    };

    
    /**
     * The view to which the color determine by the peripheral status will be applied.
     */
    protected void setBackgroundColorView(final View view) {
        mBackgroundColorView = view;
    }

    protected final IPeripheral getPeripheral() {
        return mPeripheral;
    }
    
    protected void updateBackgroundColor() {
        // Nothing is colored until a subclass supplies a view through setBackgroundColorView.
        if (mBackgroundColorView != null) {
            final boolean showOnline = mPeripheral.hasStatus()
                    && mPeripheral.getStatus() == IPeripheral.Status.ONLINE;
            final int color = showOnline ? mBackgroundColorOnline : mBackgroundColorOffline;
            mBackgroundColorView.setBackgroundColor(color);
        }
    }
    
    abstract public int getBackgroundColorResId();

    @Override
    protected void onPostCreate(final Context context) {       
        super.onPostCreate(context);
        // Applies the initial color once creation is done, since the listener only reacts to later
        // changes.
        updateBackgroundColor();
    }

    @Override
    protected void onDestroy() {
	    super.onDestroy();

	    mPeripheral.unregisterPeripheralUpdateListener(mPeripheralListener);
	}
    
    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        BaseFullScreenItemUi fullScreenItem = new PeripheralFullScreenItemUi();
        return prepareFullScreenItemUi(fullScreenItem);
    }
    
    // configures the fullScreenItem passed in parameter
    protected BaseFullScreenItemUi prepareFullScreenItemUi(BaseFullScreenItemUi fullScreenItem) {             
        // Existing arguments are kept and these keys overwritten; they are the keys that
        // PeripheralFullScreenItemUi.onCreate reads.
        Bundle bundle = fullScreenItem.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("bgcolor_online", mBackgroundColorOnline);
        bundle.putInt("bgcolor_offline", mBackgroundColorOffline);
        bundle.putString(PeripheralFullScreenItemUi.KEY_PERIPHERAL_UID, mPeripheral.getUid());
        // Uses this item's own UI element id, whereas showFullScreenItemUi creates a new default
        // element.
        bundle.putLong("ui_element_id", getUiElement().getId());
        
        fullScreenItem.setArguments(bundle);
        return fullScreenItem;
    }



}
