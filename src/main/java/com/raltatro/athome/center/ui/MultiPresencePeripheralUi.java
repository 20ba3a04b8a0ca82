/*
 * Shows up to four presence sensors as one tile. It lists every sensor name, coloured by online
 * status, and shows a larger block naming the sensors that currently detect presence. The
 * constructor fixes the peripheral list and colours. onCreateView inflates the layout, caches its
 * text views and default text sizes, and registers as update listener on every peripheral;
 * onDestroy undoes the registration. Each peripheral update re-runs onViewGetsVisible, which
 * rebuilds the detected-name list and the coloured name line, then calls updateUi to lay out the
 * detected block.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class MultiPresencePeripheralUi extends BaseItemUi implements PeripheralUpdateListener {
 
    private View mView;
    private TextView mDetectedText; 
    private TextView mPresencesText; 
    private TextView mDetectedTitleText;
     
    private BatteryIndicatorManager mBatteryIndicatorManager;

    /**
     * Names of peripherals whose presence state is true, in peripheral order. It is refilled on
     * each onViewGetsVisible and read by updateUi.
     */
    List<String> mDetectedPresences = Lists.newArrayList();

    /* peripherals managed by this UI item */
    private final List<IPeripheral> mPeripherals;
    private final int mBackgroundColorOnline;
    /**
     * The online colour desaturated by factor .4 through UIUtils. It colours offline names in the
     * name line and is also passed on to the full-screen view.
     */
    private final int mBackgroundColorOffline;
    
    /**
     * Pixel sizes read from the layout in onCreateView. updateUi always scales from these stored
     * values, so repeated updates do not shrink the text again and again.
     */
    private float mDefaultTextSize;
    private float mDefaultTitleTextSize;

    /**
     * Constructor.
     */
    public MultiPresencePeripheralUi(Context context, UiElement element, List<IPeripheral> peripherals) {
        super(context, element);
        
        mPeripherals = peripherals;
        int pSize = mPeripherals.size();
        // Guava's checkArgument throws IllegalArgumentException with the formatted message when
        // the list is empty or too long, e.g. "Requested 5" for five peripherals.
        Preconditions.checkArgument(pSize > 0 && pSize <= 4, "Only 1..4 peripherals allowed. Requested %d", pSize);

        mBackgroundColorOnline = context.getResources().getColor(getBackgroundColorResId());
        mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, .4f);
    }
    
    public MultiPresencePeripheralUi(Context context, UiElement element, Collection<IPeripheral> peripherals) {
        // Copies the collection into a new list so the size check and the later index access by
        // position work on a List.
        this(context, element, Lists.newArrayList(peripherals));
    }
    
    public MultiPresencePeripheralUi(Context context, UiElement element, IPeripheral... peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }

    public int getBackgroundColorResId() {
        return R.color.multi_sensor_background;
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        mView = inflater.inflate(R.layout.view_multi_presence, container, false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(mView, mPeripherals);

        mDetectedTitleText = (TextView) mView.findViewById(R.id.mpv_detected_title);
        mDetectedText = (TextView) mView.findViewById(R.id.mpv_detected_text);
        mPresencesText = (TextView) mView.findViewById(R.id.mpv_list_text);

        mDetectedTitleText.setText(R.string.presence_group_item_title);
        mDetectedText.setText("");
        mPresencesText.setText("");
        // Captured after the texts are cleared but before updateUi has ever changed a size, so
        // these are the layout's own sizes.
        mDefaultTextSize = mDetectedText.getTextSize();
        mDefaultTitleTextSize = mDetectedTitleText.getTextSize();
        
        View coloredBackground = mView.findViewById(R.id.coloredbackground);
        coloredBackground.setBackgroundColor(mBackgroundColorOnline);

        // From here on, a change on any peripheral calls onPeripheralUpdate. onDestroy removes
        // this same listener from every peripheral.
        for(IPeripheral periph : mPeripherals) {
            periph.registerPeripheralUpdateListener(this);
        }
        setCreatedView(mView);

        return mView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        for(IPeripheral periph : mPeripherals) {
            periph.unregisterPeripheralUpdateListener(this);
        }
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        // Any update from any of the peripherals triggers a full refresh of all names and states,
        // not only the changed one.
        onViewGetsVisible(getContext());
    }
    
    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        BaseFullScreenItemUi fullscreenItem = new MultiPresenceFullScreenItemUi();
        
        Bundle args = new Bundle();
        args.putInt("bgcolor_online", mBackgroundColorOnline);
        args.putInt("bgcolor_offline", mBackgroundColorOffline);

        String[] uids = new String[mPeripherals.size()];
        for(int n=0; n < mPeripherals.size(); n++) {
          uids[n] = mPeripherals.get(n).getUid();
        }
        args.putStringArray("periph_uid_array", uids);
        args.putLong("ui_element_id", getUiElement().getId());
        fullscreenItem.setArguments(args);
        
        return fullscreenItem;
    }
    
    /**
     * Returns true only when the presence feature reports a non-null state whose value is true. An
     * unknown state counts as not detected.
     */
    private boolean getState(IPeripheral peripheral) {
        IPresenceFeature feature = (IPresenceFeature)peripheral.getFeature(FeatureType.PRESENCE);
        TimedBool b = feature.getState();
        if(b == null) return false;
        return b.getValue();
    }
    
    
    private void updateUi() {
        // With nobody detected, the title is hidden and the no-presence message is shown at 1.2
        // times the default size, e.g. 20px becomes 24px.
        if (mDetectedPresences.size() == 0) {
            mDetectedTitleText.setVisibility(View.GONE);
            mDetectedText.setText(R.string.presence_group_item_no_presence);
            mDetectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize * 1.2f);
        } else {
            mDetectedTitleText.setVisibility(View.VISIBLE);
            String detected = "";
            for(String presence : mDetectedPresences) {
                detected += presence + "\n";
            }
            // trim drops the final newline left by the loop, so "A\nB\n" becomes "A\nB".
            detected = detected.trim();
            mDetectedText.setText(detected);
            int itemNumber = mDetectedPresences.size();
            if (itemNumber <= 2) {
                mDetectedTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTitleTextSize);
                mDetectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
            } else {
                // Three or four names shrink both texts with the count. For 3 names the title is
                // 15/24 = 0.625 and the text 5/6 ≈ 0.83 of mDefaultTextSize; for 4 names they are
                // ≈ 0.47 and 0.625. The title also scales from mDefaultTextSize, not from its own
                // default.
                mDetectedTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * mDefaultTextSize / (itemNumber * 8));
                mDetectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5 * mDefaultTextSize / (itemNumber * 2));
            }
        }
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        mBatteryIndicatorManager.updateState();
        
        // Cleared first so the list holds only the detections found in this pass.
        mDetectedPresences.clear();
        
        String allPresences = "";
        // Hex string of the ARGB offline colour. Characters 2 to 7 keep the RGB digits and drop
        // the alpha when the string has eight digits, e.g. ff336699 gives #336699 for the HTML
        // colour.
        String rgbColor = "#" + Integer.toHexString(mBackgroundColorOffline).substring(2,8);
        for(int i=0; i < mPeripherals.size(); i++) {
            IPeripheral peripheral = mPeripherals.get(i);
            
            // determine if presence is currently detected
            if(getState(peripheral)) mDetectedPresences.add(peripheral.getName());

            // update the label color corresponding to peripheral status
            if (peripheral.getStatus() != IPeripheral.Status.ONLINE) {
                // Any status other than ONLINE shows the name in the offline colour, while online
                // names are white. Each name is followed by ", ".
                allPresences += UIUtils.changeSubStringColorWithHtml(peripheral.getName(), rgbColor) + ", ";
            } else {
                allPresences += UIUtils.changeSubStringColorWithHtml(peripheral.getName(), "#FFFFFF") + ", ";
            }
        }
        
        // Strip trailing ", "
        allPresences = allPresences.substring(0, allPresences.length()-2);
        
        // set all labels if needed
        if(!allPresences.equals(mPresencesText.getText().toString()))
             mPresencesText.setText(Html.fromHtml(allPresences));

        // Runs last because it reads mDetectedPresences as refilled by the loop above.
        updateUi();
    }

}
