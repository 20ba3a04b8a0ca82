/*
 * Shows one siren peripheral as a list item. onCreateView inflates the layout and points one
 * shared click listener at the name panel, the fixed panel and the bulb image; onViewGetsVisible
 * later fills in the name, the battery state and the bulb image from the peripheral's siren
 * feature. A tap on the name panel opens the item through onClickView, a tap on the fixed panel or
 * the bulb asks the siren for the opposite of its current state, and a long press on the bulb
 * shows the peripheral's text in a toast. onCreateView must run before onViewGetsVisible, which
 * uses the views and battery manager it creates.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;

public class SirenPeripheralUi extends PeripheralItemUi
        implements View.OnLongClickListener {

    //=================================================================================================
    // members
    //=================================================================================================
    private ImageView mBulbImage;
    private TextView  mPeripheralName;

    private BatteryIndicatorManager mBatteryIndicatorManager;

    //=================================================================================================
    // implementation
    //=================================================================================================

    //---------- c'tor ----------
    public SirenPeripheralUi(Context context, UiElement element, IPeripheral peripheral) {
        super(context, element, peripheral);
    }

    public int getBackgroundColorResId() {
        return R.color.category_heating_fragement_bk;
    }

    //---------- onCreateView ----------
    @Override
    protected View onCreateView(Context parentContext, LayoutInflater inflater, ViewGroup root) {
        final View v = inflater.inflate(R.layout.fragment_edge_peripheral_siren, root, false);
        
        // Built on the freshly inflated view; onViewGetsVisible relies on it being set here.
        mBatteryIndicatorManager = new BatteryIndicatorManager(v, getPeripheral());
        View view = v.findViewById(R.id.name_panel);
        view.setOnClickListener(mOnClickListener);
        view = v.findViewById(R.id.fixed_panel);
        view.setOnClickListener(mOnClickListener);
        mBulbImage = (ImageView) v.findViewById(R.id.bulb_imageview);
        mBulbImage.setOnLongClickListener(this);
        mBulbImage.setOnClickListener(mOnClickListener);
        mPeripheralName = (TextView) v.findViewById(R.id.name);

        setBackgroundColorView(v.findViewById(R.id.color_bar));

        setCreatedView(v);
        
        return v;
    }
    
    //---------- onViewGetsVisible ----------
    @Override
    protected void onViewGetsVisible(Context parentContext) {
        mBatteryIndicatorManager.updateState();
        mPeripheralName.setText(mPeripheral.getName());
        ISirenFeature feat = (ISirenFeature)mPeripheral.getFeature(FeatureType.SIREN);
        TimedBool state = feat.getState();
        // A null state means no known value yet, so the bulb keeps whatever image the layout gives
        // it.
        if (state != null) {
            mBulbImage.setImageResource(state.getValue()?R.drawable.bulb_light:R.drawable.bulb_null);
        }
    }

    //=================================================================================================
    // local functions
    //=================================================================================================
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Every id except the name panel reaches the default branch, so any other view given
            // this listener toggles the siren.
            switch (v.getId()) {
                case R.id.name_panel:
                    SirenPeripheralUi.this.onClickView();
                    break;
                case R.id.fixed_panel:
                case R.id.bulb_imageview:
                default:
                    toggleSiren();
                    break;
            }
        }
    };

    /**
     * Asks for the negation of the current state, e.g. a known true leads to requestState(false);
     * with a null state nothing is requested because there is no value to invert. The bulb image
     * is not touched here and changes only when onViewGetsVisible runs again.
     */
    private void toggleSiren() {
        ISirenFeature feat = (ISirenFeature)mPeripheral.getFeature(FeatureType.SIREN);
        TimedBool state = feat.getState();
        if (state != null) {
            feat.requestState(!state.getValue());
        }
    }
    
    @Override
    public boolean onLongClick(View view) {
        Toast.makeText(view.getContext(), mPeripheral.toString(), Toast.LENGTH_LONG).show();
        // Returning true consumes the long press, so Android does not also deliver a click that
        // would toggle the siren.
        return true;
    }

    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        // The fresh fullscreen item goes through the base class's prepareFullScreenItemUi before
        // being returned.
        return prepareFullScreenItemUi(new SirenFullScreenItemUi());
    }
}
