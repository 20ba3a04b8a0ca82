/*
 * Shows a grid card for an RFY plug or shutter, split horizontally into equal-width touch zones,
 * one per command button. onCreateView picks the layout and button set for the peripheral type. A
 * touch listener on the container maps each touch's x position to a zone, flags that button, tints
 * it on press and clears the tints on release. Every event then goes to a GestureDetector. A
 * single tap sends the flagged button's command through the peripheral's RFY feature, and a long
 * press goes to the base-class long-click handling. onCreate must run before touches arrive, since
 * it creates the detector that the touch listener uses.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRfyFeature;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.lib.protocol.RfyCmd;

public class RfyPeripheralUi extends PeripheralItemUi {
	
	/**
	 * ARGB colours: fully transparent, and white with alpha 0x40, which is about 25% opaque.
	 */
	private static final int NO_VEIL		= 0x00000000;
	private static final int WHITE_VEIL	= 0x40FFFFFF;
	
	private View mBackground;
	private TextView mPeripheralNameTxt;
    private GestureDetector mGestureDetector;

    /**
     * One button zone. mTap is true only for the zone under the most recent touch event.
     */
    static class ButtonCmd {
    	public View mView;
        public RfyCmd mCmd;
        public boolean mTap; // Temporary toggle
        
        ButtonCmd(View v, RfyCmd cmd) {
        	mView = v;
            mCmd = cmd;
            mTap = false;
        }
    }
    
    /**
     * Null until onCreateView; it holds 2 entries for a plug and 3 for a shutter.
     */
    private ButtonCmd mButtons[];
    
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	// The touch listener clears every flag and sets exactly one per event, so at most one
        	// command is sent per tap.
        	for (int i = 0; i < mButtons.length; i++) {
        		if (mButtons[i].mTap) {
        			clickButton(mButtons[i]);
        		}
        	}
            return super.onSingleTapUp(e);
        }
        @Override
		public void onLongPress(MotionEvent e) {
			// Hands the container to the base-class long click, then clears the tint that
			// ACTION_DOWN applied.
			RfyPeripheralUi.this.onLongClick(mBackground);
	        // Reset background
			for (int i = 0; i < mButtons.length; i++) {
				mButtons[i].mView.setBackgroundColor(NO_VEIL);
			}			
		}
    };
    
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mButtons != null) {
	            int nbButtons = mButtons.length;
	            if (nbButtons == 0) {
	            	return true; // It was not ready yet
	            }
				// getLocationOnScreen writes x at index 0 and y at index 1; only x is used below.
				int[] viewLocations = new int[nbButtons];
				v.getLocationOnScreen(viewLocations);
				
		        float position = event.getRawX() - viewLocations[0];
		        // Example: a 300 px wide container with 3 buttons gives 100 px zones, and a touch
		        // 150 px from the left edge fails 150 < 100 but passes 150 < 200, so index 1 (the
		        // shutter's middle button) is chosen.
		        float area_size = ((float) v.getWidth()) / nbButtons;
		        int tapIndex = -1;
		        int i;
		        
		        // Reset the toggle on all buttons first (for move)
	        	for (i = 0; i < nbButtons; i++) {
	        		mButtons[i].mTap = false;
		        }
		        // Find the button touched
		        for (i = 0; i < nbButtons; i++) {
			        if (position < (i + 1) * area_size) {
			        	mButtons[i].mTap = true;
			        	tapIndex = i;
			        	break;
		        	}
	        	}
	        	// Assume last button if none
	        	if (tapIndex < 0) {
	        		mButtons[nbButtons -1].mTap = true;
		        	tapIndex = nbButtons - 1;
	        	}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mButtons[tapIndex].mView.setBackgroundColor(WHITE_VEIL);
						
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Reset background
						for (i = 0; i < nbButtons; i++) {
							mButtons[i].mView.setBackgroundColor(NO_VEIL);
						}			
				        break;
		        }
				// The detector runs after the flags are updated, so onSingleTapUp sees the zone of
				// the final up event.
				mGestureDetector.onTouchEvent(event);
			}
			// All events are consumed so the container keeps receiving the whole gesture; while
			// mButtons is null they are swallowed with no action.
			return true;
		}
	};
			
	public RfyPeripheralUi(Context context, UiElement uiElement, IPeripheral peripheral) {
		super(context, uiElement, peripheral);
	}

	@Override
	public int getBackgroundColorResId() {
		int colorId = 0;
		switch (mPeripheral.getType()) {
		case RFY_PLUG:
			colorId = R.drawable.item_background_peripheral_plug;
			break;
		case RFY_SHUTTER:
			colorId = R.drawable.item_background_peripheral_shuter;
			break;
		default:
			throw new IllegalArgumentException("Unknown rfy peripheral type");
		}
		return colorId;
	}

    @Override
    protected void onCreate(Context context) {
    	super.onCreate(context);
        // Uses the base-class mContext rather than the parameter.
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
    }

	@Override
	protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup root) {
        View v;
 
        switch (mPeripheral.getType()) {
        case RFY_PLUG:
        	v = inflater.inflate(R.layout.grid_peripheral_rfy_plug, root, false);
        	mButtons = new ButtonCmd[2];
        	mButtons[0] = new ButtonCmd(v.findViewById(R.id.rfy_on), RfyCmd.CMD_RFY_ON_UP);
        	mButtons[1] = new ButtonCmd(v.findViewById(R.id.rfy_off), RfyCmd.CMD_RFY_OFF_DOWN);
	        break;
		case RFY_SHUTTER:
        	v = inflater.inflate(R.layout.grid_peripheral_rfy_shutter, root, false);
        	mButtons = new ButtonCmd[3];
        	mButtons[0] = new ButtonCmd(v.findViewById(R.id.rfy_up), RfyCmd.CMD_RFY_ON_UP);
        	mButtons[1] = new ButtonCmd(v.findViewById(R.id.rfy_my), RfyCmd.CMD_RFY_MY_DIM);
        	mButtons[2] = new ButtonCmd(v.findViewById(R.id.rfy_down), RfyCmd.CMD_RFY_OFF_DOWN);
            
            break;
		default:
			throw new IllegalArgumentException("Unknown rfy peripheral type");
        }

        mBackground = v.findViewById(R.id.container);
        mBackground.setOnTouchListener(mOnTouchListener);
        // The same listener is also stored as a view tag, so it can be retrieved from the
        // container under that key.
        mBackground.setTag(R.id.base_ui_on_touch_listener, mOnTouchListener);

        mPeripheralNameTxt = (TextView) v.findViewById(R.id.peripheral_name);
    	
        setBackgroundColorView(v.findViewById(R.id.peripheral_light_veil));

        setCreatedView(v);
        return v;
	}

	@Override
	protected void onViewGetsVisible(Context context) {
        // The name is re-read each time the view becomes visible, so renames show up.
        mPeripheralNameTxt.setText(mPeripheral.getName());
	}

	/**
	 * Left empty because taps are handled by the gesture detector instead.
	 */
	@Override
	public void onClick(View v) {
	}

    private void clickButton(ButtonCmd buttonCmd) {
    	IFeature feature = mPeripheral.getFeature(FeatureType.RFY);
    	// If the peripheral has no RFY feature, the tap sends nothing.
    	if (feature != null && feature instanceof IRfyFeature) {
        	IRfyFeature rfyFeature = (IRfyFeature) feature;
        	rfyFeature.sendRf(buttonCmd.mCmd);
    	}
    }
}
