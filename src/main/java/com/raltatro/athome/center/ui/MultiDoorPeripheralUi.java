/*
 * Renders a compact tile for a group of one to four door peripherals. It lists the names of the
 * doors reported open and all names colored by online status, and it updates battery indicators.
 * onCreateView builds the view once and registers the tile as an update listener on every
 * peripheral; onDestroy removes those registrations. Each peripheral update and each call to
 * onViewGetsVisible rebuilds all the text from current states. createFullscreenFragment hands the
 * same group to the full-screen lists through a Bundle.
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
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class MultiDoorPeripheralUi extends BaseItemUi implements PeripheralUpdateListener {

    private View mView;
    private float mDefaultTextSize;
    private float mDefaultTitleTextSize;
    private final List<IPeripheral> mPeripherals;
    private final int mBackgroundColorOnline;
    private final int mBackgroundColorOffline;
    /**
     * Names of peripherals counted as open, refilled from scratch in peripheral order on each
     * refresh and read by updateUi.
     */
    List<String>mOpenedDoors = Lists.newArrayList();
    private BatteryIndicatorManager mBatteryIndicatorManager;

    private TextView mOpenedTitleText;
    private TextView mOpenedText;
    private TextView mDoorsText;

    /**
     * Copies the varargs into a new ArrayList and delegates; the List form keeps whatever list it
     * is given.
     */
    public MultiDoorPeripheralUi(Context context, UiElement element, IPeripheral... peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }

    public MultiDoorPeripheralUi(Context context, UiElement element, List<IPeripheral> peripherals) {
        super(context, element);
        this.mPeripherals = peripherals;
        int pSize = mPeripherals.size();
        // Fewer than one or more than four peripherals throws IllegalArgumentException with the
        // count in the message. The non-empty rule also lets onViewGetsVisible strip its trailing
        // separator safely.
        Preconditions.checkArgument(pSize > 0 && pSize <= 4, "Only 1..4 peripherals allowed. Requested %d", pSize);

        // The online color comes from getBackgroundColorResId, so overriding that method changes
        // both colors. The offline color is a desaturated form of it with factor 0.4.
        mBackgroundColorOnline = context.getResources().getColor(getBackgroundColorResId());
        this.mBackgroundColorOffline = UIUtils.getDesaturatedColor(mBackgroundColorOnline, 0.4f);
    }

    public MultiDoorPeripheralUi(Context context, UiElement element, Collection<IPeripheral> peripherals) {
        this(context, element, Lists.newArrayList(peripherals));
    }

    public int getBackgroundColorResId() {
        return R.color.multi_sensor_background;
    }

    @Override
    protected View onCreateView(Context ctx, LayoutInflater inflater, ViewGroup root) {
        mView = inflater.inflate(R.layout.view_multi_door, root, false);

        mBatteryIndicatorManager = new BatteryIndicatorManager(mView, mPeripherals);

        mOpenedTitleText = (TextView) mView.findViewById(R.id.textView_multidoors_opened);
        mOpenedText = (TextView) mView.findViewById(R.id.textView_multidoors_opened_doors);
        mDoorsText = (TextView) mView.findViewById(R.id.textView_multidoors_door);

        mOpenedTitleText.setText(R.string.door_group_item_title);
        mOpenedText.setText("");
        mDoorsText.setText("");

        // Sizes are read in pixels before anything changes them, so updateUi always scales from
        // the layout's own sizes rather than from a size it set earlier.
        mDefaultTextSize = mOpenedText.getTextSize();
        mDefaultTitleTextSize = mOpenedTitleText.getTextSize();

        View coloredBackground = mView.findViewById(R.id.coloredbackground);
        coloredBackground.setBackgroundColor(mBackgroundColorOnline);

        // Each registration here is undone in onDestroy.
        for (IPeripheral periph : mPeripherals) {
            periph.registerPeripheralUpdateListener(this);
        }
        setCreatedView(mView);
        return mView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (IPeripheral periph : mPeripherals) {
            periph.unregisterPeripheralUpdateListener(this);
        }
    }

    /**
     * Any single peripheral change triggers a full refresh, because the text summarises the whole
     * group.
     */
    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        onViewGetsVisible(getContext());
    }

    /**
     * Packs both colors, the peripheral uids in the group's order and the element id under fixed
     * string keys. Whatever reads the arguments has to use the same key spellings.
     */
    @Override
    public BaseFullScreenItemUi createFullscreenFragment() {
        BaseFullScreenItemUi fullscreenItem = new MultiDoorFullScreenItemUi();
        Bundle args = new Bundle();
        args.putInt("bgcolor_online", mBackgroundColorOnline);
        args.putInt("bgcolor_offline", mBackgroundColorOffline);
        String[] uids = new String[mPeripherals.size()];
        for (int n=0; n<mPeripherals.size(); ++n) {
            uids[n] = mPeripherals.get(n).getUid();
        }
        args.putStringArray("periph_uid_array", uids);
        args.putLong("ui_element_id", getUiElement().getId());
        fullscreenItem.setArguments(args);
        return fullscreenItem;
    }

    /**
     * Returns true, meaning open, when the switch value is false. A null state counts as not open,
     * so that door is never listed as opened.
     */
    private boolean getState(IPeripheral peripheral) {
        IMagneticSwitchFeature feature = (IMagneticSwitchFeature) peripheral.getFeature(FeatureType.MAGNETICSWITCH);
        TimedBool timedBool = feature.getState();
        if (timedBool != null && (!timedBool.getValue())) {
            return true;
        }
        return false;
    }

    /**
     * With no open door the title is hidden and the all-closed text is shown at 1.2 times the
     * default size. Otherwise names go one per line, and trim drops the trailing newline. Up to
     * two names keep the default sizes. From three on, both sizes shrink with the count n: the
     * title gets 15d/(8n) and the names get 5d/(2n), where d is the default body size. For
     * example, d = 40 px and n = 3 give 25 px and about 33.3 px, and n = 4 gives 18.75 px and 25
     * px.
     */
    private void updateUi () {
        if (mOpenedDoors.size() == 0) {
            mOpenedTitleText.setVisibility(View.GONE);
            mOpenedText.setText(R.string.door_group_item_all_closed);
            mOpenedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize * 1.2f);
        }
        else {
            mOpenedTitleText.setVisibility(View.VISIBLE);

            String opened = "";
            for (String door : mOpenedDoors) {
                opened += door + "\n";
            }

            opened = opened.trim();
            mOpenedText.setText(opened);

            int itemNumber = mOpenedDoors.size();
            if (itemNumber <= 2) {
                mOpenedTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTitleTextSize);
                mOpenedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
            } else {
                mOpenedTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.0f * mDefaultTextSize / (itemNumber * 8));
                mOpenedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5.0f * mDefaultTextSize / (itemNumber * 2));
            }
        }
    }

    @Override
    protected void onViewGetsVisible(Context ctx) {
        mBatteryIndicatorManager.updateState();

        mOpenedDoors.clear();
        String allDoors = "";
        // toHexString of the ARGB offline color has eight digits when alpha is at least 0x10, and
        // substring(2,8) drops the alpha pair. For example, 0xFF336699 gives ff336699 and then
        // #336699, the RRGGBB form used for the HTML color.
        String rgbColor = "#" + Integer.toHexString(mBackgroundColorOffline).substring(2,8);
        for (int i=0; i<mPeripherals.size(); i++) {
            IPeripheral peripheral = mPeripherals.get(i);
            if (getState(mPeripherals.get(i)))
                mOpenedDoors.add(mPeripherals.get(i).getName());

            // Any status other than ONLINE, including no status, gets the offline color; online
            // names are white.
            if (peripheral.getStatus() != IPeripheral.Status.ONLINE)
                allDoors += UIUtils.changeSubStringColorWithHtml(peripheral.getName(), rgbColor) + ", ";
            else
                allDoors += UIUtils.changeSubStringColorWithHtml(peripheral.getName(), "#FFFFFF") + ", ";
        }

        // Removes the final comma and space. The constructor's one-peripheral minimum keeps this
        // from running on an empty string.
        allDoors = allDoors.substring(0, allDoors.length() - 2);
        if (!allDoors.equals(mDoorsText.getText().toString()))
            mDoorsText.setText(Html.fromHtml(allDoors));

        // Runs last because it reads mOpenedDoors as filled by the loop above.
        updateUi();
    }
}
