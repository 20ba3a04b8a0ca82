/*
 * A full-screen view for a weather sensor, with temperature and humidity history curves stacked in
 * a panel one window high. onCreateView takes the first peripheral, builds data sources from its
 * temperature and humidity features, and fills an action bar drop-down with the time scales the
 * temperature source supports. The chosen scale is stored per sensor in the default shared
 * preferences and applied to both curves together. The fragment also acts as listener for curve
 * point selection (value popup), data loading (progress bar placement) and preference changes
 * (temperature unit). onDestroyView undoes the action bar changes, dismisses the popup and
 * unregisters the preference listener.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IHumidityFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ITemperatureFeature;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.ui.history.MultiScaleDataSource;
import com.raltatro.athome.center.ui.history.MultiScaleDataType;
import com.raltatro.athome.center.ui.history.MultiScaleHistoryCurveView;
import com.raltatro.athome.center.utils.BetterArrayAdapter;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.List;

public class WeatherFullScreenItemUi extends PeripheralFullScreenItemUi implements SharedPreferences.OnSharedPreferenceChangeListener, MultiScaleHistoryCurveView.CurvePointSelectedListener, MultiScaleHistoryCurveView.DataLoadingListener {
    private static final String TAG = "WeatherFullScreenItemUi";
    private static final MultiScaleDataType DEFAULT_SCALE = MultiScaleDataType.LAST_DAY;
    /**
     * With a uid of "42" the key becomes "weather_graph42", so each sensor keeps its own scale.
     */
    private static final String KEY_PREFIX = "weather_graph"; // Append peripheral uid to key to have one key per sensor

    MultiScaleHistoryCurveView mTempHistoryView;
    MultiScaleHistoryCurveView mHumidityHistoryView;
    ProgressBar mTempProgress;
    ProgressBar mHumidityProgress;
    BetterArrayAdapter<MultiScaleDataType> mAdapter;
    ITemperatureFeature mTempFeature;
    IHumidityFeature mHumidityFeature;
    MultiScaleDataSource mTempDataSource;
    MultiScaleDataSource mHumidityDataSource;
    String mParentName;
    GraphPopupWindow mPopupWindow;
    SharedPreferences mPreferences;
    String mKey;

    public WeatherFullScreenItemUi () {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Save title of parent activity for when we leave
        mParentName = (String)getActivity().getActionBar().getTitle();

        // We reuse the LinearScrollView to hold both graphs
        mView = inflater.inflate(R.layout.generic_linear_scrollview_layout, container, false);
        mView.findViewById(R.id.scrollview).setBackgroundColor(getResources().getColor(R.color.weather_item_background));

        ViewGroup scrollviewContent = (ViewGroup)mView.findViewById(R.id.linearLayout);
        // Removing the padding lets the graph panel fill the scroll content edge to edge.
        scrollviewContent.setPadding(0, 0, 0, 0);

        // We add the actual item view to this "scrollview" (which is only a "linearlayout")
        final View weatherView = inflater.inflate(R.layout.curve_multiscale_layout_dual, scrollviewContent, false);

        // Make the view holding both graphs one window high
        weatherView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getWindowHeight()));
        scrollviewContent.addView(weatherView);

        // Find graph views inside the weather view
        mTempHistoryView = (MultiScaleHistoryCurveView) weatherView.findViewById(R.id.curveView1);
        mHumidityHistoryView = (MultiScaleHistoryCurveView) weatherView.findViewById(R.id.curveView2);

        mTempProgress = (ProgressBar) weatherView.findViewById(R.id.curveViewProgress1);
        mHumidityProgress = (ProgressBar) weatherView.findViewById(R.id.curveViewProgress2);

        UIUtils.forceProgressToWhite(mTempProgress);
        UIUtils.forceProgressToWhite(mHumidityProgress);

        // Find first and only peripheral
        IPeripheral peripheral = null;
        // Only the first peripheral is used; any further entries in mPeripherals are ignored.
        if (!mPeripherals.isEmpty()) {
            peripheral = mPeripherals.get(0);
        }

        if(peripheral != null) {
            // Set title of actionbar to peripheral name
            getActivity().getActionBar().setTitle(peripheral.getName());

            mKey = KEY_PREFIX + peripheral.getUid();
            // Get the features and create the temperature data source
            mTempFeature =  (ITemperatureFeature) peripheral.getFeature(FeatureType.TEMPERATURE);
            mHumidityFeature = (IHumidityFeature) peripheral.getFeature(FeatureType.HUMIDITY);
            // The temperature source starts with the current unit preference;
            // onSharedPreferenceChanged swaps its converter later.
            mTempDataSource = mTempFeature.createMultiScaleDataSource(Preferences.getTemperatureUnit(getActivity()));

            // Default display type
            List<MultiScaleDataType> dataTypes = mTempDataSource.getSupportedDataTypes();
            mAdapter = new BetterArrayAdapter<MultiScaleDataType>(getActivity(), R.layout.basic_text_spinner_item_layout, dataTypes) {
                @Override
                protected CharSequence getItemText(Context context, MultiScaleDataType item) {
                    return context.getString(item.getNameResId());
                }
            };
            // LAST_DAY is the default position, or the first supported type when the source does
            // not offer LAST_DAY.
            int defaultScalePosition = dataTypes.indexOf(DEFAULT_SCALE);
            if(defaultScalePosition < 0)
                defaultScalePosition = 0;
            mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Registered only when a peripheral exists, so mPreferences stays null otherwise;
            // onDestroyView checks it before unregistering.
            mPreferences.registerOnSharedPreferenceChangeListener(this);
            int position = mPreferences.getInt(mKey, defaultScalePosition);

            // Guards against a stored index from a longer list. For example, a stored 4 with only
            // 3 supported types falls back to the default position.
            if (position >= mAdapter.getCount())
                position = defaultScalePosition;

            // Set the dropdown item layout
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Set spinner adapter
            ActionBar ab = getActivity().getActionBar();
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ab.setListNavigationCallbacks(mAdapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    // The stored position is compared first, so reselecting the current scale does
                    // not reset both curves. A missing value reads as -1, so the first selection
                    // is always stored and applied.
                    if (mPreferences.getInt(mKey, -1) != itemPosition) {
                        mPreferences.edit().putInt(mKey, itemPosition).apply();
                        MultiScaleDataType type = mAdapter.getItem(itemPosition);
                        mTempHistoryView.setDataType(type);
                        mHumidityHistoryView.setDataType(type);
                    }
                    return true;
                }
            });
            ab.setSelectedNavigationItem(position);

            // Set basic datasource settings
            mTempHistoryView.setDataSource(mTempDataSource);
            mTempHistoryView.setDataParams(6, -500, "\u00b0", false);
            mTempHistoryView.setDisplayedValuesDecimals(1);
            mTempHistoryView.setDataLoadingListener(this);
            // Set default params
            mTempHistoryView.setDataType(dataTypes.get(position));
            mTempHistoryView.setCurvePointSelectedListener(this);

            // Same for the humidity sensor
            mHumidityDataSource = mHumidityFeature.createMultiScaleDataSource();
            mHumidityHistoryView.setDataSource(mHumidityDataSource);
            mHumidityHistoryView.setDataParams(100, 100, "%", true);
            mHumidityHistoryView.setDataLoadingListener(this);
            mHumidityHistoryView.setDataType(dataTypes.get(position));
            mHumidityHistoryView.setCurvePointSelectedListener(this);
        }
        else {
            // No peripheral: there should be at least one (or the fullscreen fragment shouldn't have been created)
            getActivity().getActionBar().setTitle("");
        }

        // Consume all events by replacing listeners (and doing nothing)
        weatherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Runs the action bar restore even when no peripheral was found, because onCreateView
        // changed the title in both cases.
        super.onDestroyView();
        // Restore parent's actionbar title
        getActivity().getActionBar().setTitle(mParentName);
        // Remove actionbar chronoscale menu
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Dismiss any popup
        if(mPopupWindow != null) {
            // Dismissing triggers the popup's dismiss listener, which clears the selected point on
            // its curve.
            mPopupWindow.dismiss();
        }
        // Stop listening to changes
        if(mPreferences != null)
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCurvePointSelected(final View view, int selectX, int offsetY, String temp, String day, String time) {
        // Only one popup is shown at a time, and dismissing the old one also unselects the point
        // on its curve.
        if(mPopupWindow != null)
            mPopupWindow.dismiss();
        if(selectX != -1) { // -1 means no point selected so no need to display the popup
            String text = getString(R.string.popup_value_style, temp, day, time);
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
            // Bolds the first place where the value text appears in the formatted popup string.
            int valueStart = text.indexOf(temp);
            sb.setSpan(bss, valueStart, valueStart + temp.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mPopupWindow = new GraphPopupWindow(view, selectX, offsetY);
            mPopupWindow.setText(sb);

            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Any view other than the temperature curve is treated as the humidity curve.
                    if(view == mTempHistoryView)
                        mTempHistoryView.unSelect();
                    else
                        mHumidityHistoryView.unSelect();
                }
            });
            mPopupWindow.show();
        }
    }

    @Override
    public void onDataLoading(View view, boolean visible, Rect newPosition) {
        // The curve passes the rectangle of the area it is loading. Its margins are set on the
        // progress bar's parent, which must have MarginLayoutParams, so the spinner covers that
        // area while visible.
        if(view == mTempHistoryView) {
            // Set the progress bar position and visibility
            View parent = (View)mTempProgress.getParent();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            params.setMargins(newPosition.left, newPosition.top, newPosition.right, newPosition.bottom);
            parent.setLayoutParams(params);
            mTempProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        else {
            // Set the progress bar position and visibility
            View parent = (View)mHumidityProgress.getParent();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
            params.setMargins(newPosition.left, newPosition.top, newPosition.right, newPosition.bottom);
            parent.setLayoutParams(params);
            mHumidityProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Change the temperature scale of the graph when needed
        if("temperature_unit".equals(key) && mTempHistoryView != null && mTempDataSource != null) {
            mTempDataSource.setConverter(Preferences.getTemperatureUnit(getActivity()));
            mTempDataSource.setDirty();
            mTempHistoryView.postInvalidate();
        }
    }
}
