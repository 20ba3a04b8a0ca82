/*
 * Shows a full-screen card for the first peripheral in mPeripherals. The card has a tappable bulb
 * image that toggles the switch feature, a live power reading, today and this-month consumption
 * totals, and a bar graph whose scale is picked from the action bar's list navigation and
 * remembered per peripheral in shared preferences. onCreateView builds the views, wires the graph
 * to one power data source, and creates two more auto-updating sources whose change callbacks fill
 * in the totals. onDestroyView undoes the action-bar changes, detaches those sources and turns off
 * instant power reports. The options menu opens a wizard; an OK result replaces this card's UI
 * element in its group with one of the other display type.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.history.MultiScaleHistoryBarView;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataSource;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataType;
import com.raltatro.athome.center.ui.utils.PowerConsumptionUtils;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.center.utils.BetterArrayAdapter;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity;
import com.raltatro.athome.center.wizard.ChooseSmartPlugDisplayModeWizardActivity.DisplayMode;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Graph point selection, value conversion, loading state and data-source change callbacks all come
 * back to this instance, which registers itself with the graph and with the today and month
 * sources.
 */
public class SwitchFullScreenItemUi extends PeripheralFullScreenItemUi implements MultiScaleHistoryBarView.BarPointSelectedListener, MultiScaleHistoryBarView.BarGraphValueConverter, MultiScaleHistoryBarView.DataLoadingListener, MultiScalePowerDataSource.MultiScalePowerDataSourceListener {
    private static final String TAG = "SwitchFullScreenItemUi";
    /**
     * The peripheral uid is appended to this prefix to build mKey, so each peripheral keeps its
     * own selected graph scale index.
     */
    private static String KEY_PREFIX = "consumption_graph";
    public static final String KEY_DISPLAY_MODE = "display_mode";
    public static final String KEY_UI_ELEMENT_ID = "element_id";
    /**
     * Used as the initial scale only when the graph's data source lists it among its supported
     * types; otherwise index 0 is used.
     */
    private static final MultiScalePowerDataType DEFAULT_SCALE = MultiScalePowerDataType.LAST_DAY;
    /**
     * Shown in the totals until the first data-source callback produces a value, or permanently
     * when there is no peripheral.
     */
    private static final String DEFAULT_VALUE_STRING = "-.-";

    ISwitchFeature mSwitchFeature;
    IPowerFeature mPowerFeature;
    MultiScalePowerDataSource mPowerDataSource;
    /**
     * The today and month sources are separate from the graph's source, so changing the graph
     * scale never changes the totals.
     */
    MultiScalePowerDataSource mTodayDataSource;
    MultiScalePowerDataSource mMonthDataSource;

    ImageView mBulbImage;
    TextView mLiveValue;
    TextView mTodayValue;
    TextView mMonthValue;
    MultiScaleHistoryBarView mPowerHistoryView;
    ProgressBar mPowerProgress;
    SharedPreferences mPreferences;
    BetterArrayAdapter<MultiScalePowerDataType> mAdapter;
    String mKey;
    /**
     * Divisor applied by convert to raw graph values; it is reset from PowerConsumptionUtils each
     * time the scale changes.
     */
    float mValueConverterRatio;
    GraphPopupWindow mPopupWindow;
    private boolean mIsOnline = true;
    /**
     * A negative value means no total has been computed yet; onDataSourceChanged only displays
     * values that are zero or more.
     */
    private float mLastTodayConsumption = -1;
    private float mLastThisMonthConsumption = -1;
    /**
     * One formatter is shared by both totals, so its fraction digits are set again before every
     * format call.
     */
    NumberFormat mDisplayedNumbersFormat;
    
    ChooseSmartPlugDisplayModeWizardActivity.DisplayMode mCurrentDisplayMode;
    long mUiElementId;
    
    /**
     * Holds the action bar title from before this card replaced it; onDestroyView puts it back.
     */
    String mParentName;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_on_off_graph, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_display_mode:
                Intent wizard = new Intent(getActivity(), ChooseSmartPlugDisplayModeWizardActivity.class);
                // The wizard receives the current mode under the same extra key that the result is
                // read from.
                wizard.putExtra("DISPLAY_MODE", mCurrentDisplayMode); // put the current mode
                startActivityForResult(wizard, 0);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            DisplayMode newDisplayMode = (DisplayMode) data
                    .getSerializableExtra("DISPLAY_MODE");
            Log.d(TAG, "onActivityResult result=" + newDisplayMode);
            // changeDisplayMode flips mCurrentDisplayMode itself between POWER and SWITCH. The
            // toast appears only when the UI element was found in some group.
            if (newDisplayMode != mCurrentDisplayMode) {
                if (changeDisplayMode()) {
                    Toast toast = Toast.makeText(this.getActivity(), R.string.switch_display_mode_is_really_planned, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both values come from the fragment arguments; if there are no arguments, the mode
            // stays null and the element id stays 0.
            mCurrentDisplayMode = (DisplayMode) bundle.getSerializable(KEY_DISPLAY_MODE);
            mUiElementId = bundle.getLong(KEY_UI_ELEMENT_ID);
        }        
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured before the title is replaced with the peripheral name below.
        mParentName = (String)getActivity().getActionBar().getTitle();
        mView = inflater.inflate(R.layout.card_full_screen_parent, container, false);
        mView.findViewById(R.id.scroll_view).setBackgroundColor(getResources().getColor(R.color.light_yellow_background) );
        ViewGroup mScrollViewContent = (ViewGroup) mView.findViewById(R.id.scroll_parent);
        mScrollViewContent.setPadding(0, 0, 0, 0);

        // Inflate and add card content
        final View switchView = inflater.inflate(R.layout.fullscreen_switch, mScrollViewContent, false);
        // The card is sized to the window height so it fills the screen inside the scroll view.
        switchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getWindowHeight()));

        // The action bar shows the peripheral name and scale selector, so the card's own title bar
        // is hidden.
        switchView.findViewById(R.id.title_bar).setVisibility(View.GONE);
        mScrollViewContent.addView(switchView);

        mPowerHistoryView = (MultiScaleHistoryBarView) switchView.findViewById(R.id.bargraph);
        mPowerProgress = (ProgressBar) switchView.findViewById(R.id.power_progress);
        UIUtils.forceProgressToWhite(mPowerProgress);
        mLiveValue = (TextView) switchView.findViewById(R.id.live_value);
        mTodayValue = (TextView) switchView.findViewById(R.id.today_value);
        mMonthValue = (TextView) switchView.findViewById(R.id.month_value);

        mBulbImage = (ImageView) switchView.findViewById(R.id.card_image);

        // Register keyListener so that the switch can be toggled from a remote or gamepad.
        mBulbImage.requestFocus();
        mBulbImage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one key press toggles once and the matching
                // key-up does nothing. Nothing is toggled while offline.
                if (mIsOnline && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ESCAPE ||
                            keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyCode == KeyEvent.KEYCODE_BUTTON_R2 ||
                            keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
                            keyCode == KeyEvent.KEYCODE_BUTTON_R2 ||
                            keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                        // Dimming gives immediate feedback; updateState restores full alpha when
                        // the peripheral reports a switch state.
                        mBulbImage.setAlpha(0.3f);
                        toggleSwitch();
                        return true;
                    }
                }
                return false;
            }
        });

        mBulbImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsOnline) {
                    mBulbImage.setAlpha(0.3f);
                    toggleSwitch();
                }
            }
        });
        // Returns false so the click listener still fires. The image is dimmed on press and
        // undimmed when the gesture moves or is cancelled.
        mBulbImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsOnline) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mBulbImage.setAlpha(0.3f);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_MOVE:
                            mBulbImage.setAlpha(1f);
                            break;
                    }
                }
                return false;
            }
        });

        // Find main switch and power
        IPeripheral peripheral = mPeripherals.isEmpty()? null : mPeripherals.get(0);
        if (peripheral != null) {
            getActivity().getActionBar().setTitle(peripheral.getName());
            mKey = KEY_PREFIX + peripheral.getUid();
            mSwitchFeature = (ISwitchFeature)peripheral.getFeature(FeatureType.SWITCH);
            mPowerFeature = (IPowerFeature)peripheral.getFeature(FeatureType.POWER);

            if (mPowerHistoryView != null) {
                // This source feeds only the graph; its supported types become the navigation
                // spinner items.
                mPowerDataSource = mPowerFeature.createMultiScalePowerDataSource();

                // Setup adapter
                final List<MultiScalePowerDataType> dataTypes = mPowerDataSource.getSupportedPowerDataTypes();

                mAdapter = new BetterArrayAdapter<MultiScalePowerDataType>(
                        getActivity(),
                        R.layout.consumption_scale_item,
                        dataTypes) {
                            @Override
                            protected CharSequence getItemText(Context context, MultiScalePowerDataType powerDataType) {
                                return context.getString(powerDataType.getNameResId());
                            }
                };

                // Setup default data type
                int defaultDataTypeIndex = dataTypes.indexOf(DEFAULT_SCALE);
                // For example, if the supported list is [LAST_MONTH, LAST_YEAR] and lacks
                // LAST_DAY, indexOf gives -1 and index 0 is used.
                if (defaultDataTypeIndex < 0) {
                    defaultDataTypeIndex = 0;
                }

                // Restore last selected data type if any
                mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                int selectedDataTypeIndex = mPreferences.getInt(mKey, defaultDataTypeIndex);
                // A stored index can point past the current list, for example 3 when only 2 types
                // are supported; it then falls back to the default index.
                if (selectedDataTypeIndex >= mAdapter.getCount()) selectedDataTypeIndex = defaultDataTypeIndex;

                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                
                // Setup action bar on this card as a navigation spinner
                ActionBar actionBar = getActivity().getActionBar();
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setListNavigationCallbacks(mAdapter, new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                        // A callback for the position that is already stored does nothing, so
                        // re-selecting the restored scale does not reload the graph.
                        if (mPreferences.getInt(mKey, -1) != itemPosition) {
                            mPreferences.edit().putInt(mKey, itemPosition).apply();

                            // Update data type
                            final MultiScalePowerDataType dataType = mAdapter.getItem(itemPosition);
                            // The ratio is updated before the graph gets the new type, so values
                            // converted for that type use the matching divisor.
                            mValueConverterRatio = PowerConsumptionUtils.getConverterRatio(dataType);
                            
                            mPowerHistoryView.setUnitString( getUnit(dataType) );
                            mPowerHistoryView.setDataType(dataType);
                        }
                        return true;
                    }
                });
                actionBar.setSelectedNavigationItem(selectedDataTypeIndex);

                // Setup power data type in bargraph
                MultiScalePowerDataType dataType = dataTypes.get(selectedDataTypeIndex);
                mValueConverterRatio = PowerConsumptionUtils.getConverterRatio(dataType);
                mPowerHistoryView.setDataSource(mPowerDataSource);
                mPowerHistoryView.setDisplayedValuesDecimals(1);
                mPowerHistoryView.setUnitString( getUnit(dataType) );
                mPowerHistoryView.setDataLoadingListener(this);
                mPowerHistoryView.setDataType(dataType);
                mPowerHistoryView.setBarPointSelectedListener(this);
                mPowerHistoryView.setBarGraphValueConverter(this);
            }

            // update main switch
            updateState(peripheral);
            updateConsumption(peripheral);
            // Starts at one decimal; onDataSourceChanged switches to zero decimals for values of
            // 100 or more.
            mDisplayedNumbersFormat = PowerConsumptionUtils.initNumbersFormatter(1);
            
            if (mTodayValue != null) {
                mTodayValue.setText(DEFAULT_VALUE_STRING);
                mTodayDataSource = mPowerFeature.createMultiScalePowerDataSource();
                // The today source asks for LAST_DAY data and auto-updates. Its changes arrive in
                // onDataSourceChanged and onHourlyDataSourceChanged.
                mTodayDataSource.requestDataType(MultiScalePowerDataType.LAST_DAY);
                mTodayDataSource.setAutoUpdate(true);
                mTodayDataSource.setListener(this);
            }

            if (mMonthValue != null) {
                mMonthValue.setText(DEFAULT_VALUE_STRING);
                mMonthDataSource = mPowerFeature.createMultiScalePowerDataSource();
                // The month source asks for LAST_MONTH data. Its changes arrive in
                // onDataSourceChanged and onDailyDataSourceChanged.
                mMonthDataSource.requestDataType(MultiScalePowerDataType.LAST_MONTH);
                mMonthDataSource.setAutoUpdate(true);
                mMonthDataSource.setListener(this);
            }
            
            // The peripheral counts as online only when it has a status and that status is ONLINE.
            // Offline blocks taps through mIsOnline and dims the image.
            if (peripheral.hasStatus() && (peripheral.getStatus()==IPeripheral.Status.ONLINE)) {
                mIsOnline = true;
                mBulbImage.setAlpha(1f);
            } else {
                mIsOnline = false;
                mBulbImage.setAlpha(0.3f);
            }
        } else {
            getActivity().getActionBar().setTitle("");
            mBulbImage.setImageResource(R.drawable.card_switch_background_off);
            mTodayValue.setText(DEFAULT_VALUE_STRING);
            mMonthValue.setText(DEFAULT_VALUE_STRING);
        }
        
        if (mPowerFeature != null) {
            // Instant power reports feed the live value; they are turned off again in
            // onDestroyView.
            mPowerFeature.enableInstantPowerReport(true);
        }

        // An empty click listener consumes clicks on the card so they are not passed to views
        // behind it.
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume event
            }
        });
        
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView switched the shared action bar to list navigation and a new title; both are
        // restored here for the parent screen.
        getActivity().getActionBar().setTitle(mParentName);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }

        // Remove our watch on live data updates.
        if (mTodayDataSource != null) {
            mTodayDataSource.setAutoUpdate(false);
            // The cast selects the listener-typed overload of setListener for the null argument.
            mTodayDataSource.setListener((MultiScalePowerDataSource.MultiScalePowerDataSourceListener) null);
        }
        if (mMonthDataSource != null) {
            mMonthDataSource.setAutoUpdate(false);
            mMonthDataSource.setListener((MultiScalePowerDataSource.MultiScalePowerDataSourceListener) null);
        }

        if (mPowerFeature!= null) {
            mPowerFeature.enableInstantPowerReport(false);
        }
    }

    @Override
    public void onPeripheralUpdate(IPeripheral peripheral) {
        super.onPeripheralUpdate(peripheral);

        Log.d(TAG, "onPeripheralUpdate " + peripheral);

        updateState(peripheral);
        updateConsumption(peripheral);

        // Instant reports are re-enabled whenever no request is ongoing, which keeps the live
        // value refreshing with each update.
        IPeripheral.RequestStatus refreshStatus = mPowerFeature.getInstantPowerReportResult();
        if (refreshStatus!=IPeripheral.RequestStatus.REQ_ONGOING) {
            if (mPowerFeature != null) {
                mPowerFeature.enableInstantPowerReport(true);
            }
        }
        if (peripheral.hasStatus() && (peripheral.getStatus()==IPeripheral.Status.ONLINE)) {
            mIsOnline = true;
            mBulbImage.setAlpha(1f);
        } else {
            mIsOnline = false;
            mBulbImage.setAlpha(0.3f);
        }
    }

    private String getUnit(MultiScalePowerDataType dataType) {
        return getString(dataType.getUnitResId());
    }
    /**
     * Requests the opposite of the last known state and does nothing if no state is known yet. The
     * image changes only when a later update reports the new state.
     */
    private void toggleSwitch() {
        if (mSwitchFeature != null) {
            TimedBool switchState = mSwitchFeature.getState();
            if (switchState != null) {
                mSwitchFeature.requestState(!switchState.getValue());
            }
        }
    }

    /**
     * Reads the switch feature from the peripheral passed in. Setting alpha to 1 undoes the
     * dimming applied when the image was tapped.
     */
    private void updateState(IPeripheral peripheral) {
        ISwitchFeature sw = (ISwitchFeature) peripheral.getFeature(FeatureType.SWITCH);
        TimedBool switchState = sw.getState();
        if (switchState != null && mBulbImage != null) {
            mBulbImage.setImageResource(switchState.getValue() ? R.drawable.card_switch_background_on : R.drawable.card_switch_background_off);
            mBulbImage.setAlpha(1f);
        }
    }

    /**
     * Shows the power feature's formatted instant value in the live text view, if that view
     * exists.
     */
    private void updateConsumption(IPeripheral peripheral) {
        IPowerFeature pw = (IPowerFeature) peripheral.getFeature(FeatureType.POWER);

        if (mLiveValue != null) {
            mLiveValue.setText(pw.getFormattedInstantValue(false));
        }
    }

    /**
     * Divides raw graph values by the current scale's ratio; for example, with a ratio of 1000, a
     * raw 2500 becomes 2.5.
     */
    @Override
    public float convert(View bargraph, float value) {
        return value / mValueConverterRatio;
    }

    @Override
    public void onBarPointSelected(View bargraph, int minPointX, int maxPointX, String value, String unit, String time) {
        // Any open popup is dismissed first, so at most one popup is shown at a time.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        // A minPointX of -1 means the selection was cleared, so no new popup is created.
        if (minPointX != -1) {
            // Update the popup
            String str = getString(R.string.standard_graph_pick_text, value, unit, time);

            SpannableStringBuilder ssb = new SpannableStringBuilder(str);
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            // The bold span covers the first occurrence of the value text in the formatted string.
            int valueStart = str.indexOf(value);
            ssb.setSpan(bss, valueStart, valueStart + value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            mPopupWindow = new GraphPopupWindow(bargraph, minPointX, maxPointX);
            mPopupWindow.setText(ssb);
            // Dismissing the popup, whether here or by the user, also clears the selected bar in
            // the graph.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPowerHistoryView.unSelect();
                }
            });
            mPopupWindow.show();
        }
    }
    @Override
    public void onDataLoading(View view, boolean loading, Rect rect) {
        if (view == mPowerHistoryView) {
            // The progress bar's parent overlays the graph; the margins come from the rect the
            // graph reports, and the spinner is shown only while loading.
            View superimposedView = (View) mPowerProgress.getParent();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) superimposedView.getLayoutParams();
            lp.setMargins(rect.left, rect.top, rect.right, rect.bottom);
            superimposedView.setLayoutParams(lp);

            mPowerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

    }
    /**
     * Today's total is summed from the LAST_DAY source, and the month total from the LAST_MONTH
     * source plus today's value divided by 1000. For example, month 12.3 and today 450 display as
     * "450" and "12.8", since 12.3 + 0.45 is formatted with one decimal.
     */
    @Override
    public void onDataSourceChanged(MultiScalePowerDataSource dataSource) {
        if (dataSource == mTodayDataSource) {
            // Update today value
            long hourStart = TimeFormat.getStartTimeOfDay(0);
            mLastTodayConsumption = PowerConsumptionUtils.getConsumption(dataSource, MultiScalePowerDataType.LAST_DAY, hourStart);
            if (mLastTodayConsumption>=0f) {
                // Values of 100 or more are shown with no decimals, and smaller ones with exactly
                // one.
                if (mLastTodayConsumption>=100f) {
                    setDecimalNumberForNumbersFormat(0);
                }else {
                    setDecimalNumberForNumbersFormat(1);
                }
                mTodayValue.setText(mDisplayedNumbersFormat.format(mLastTodayConsumption));
            }
        }

        // The month total is recomputed when either source changes, because it includes today's
        // value.
        if (dataSource == mTodayDataSource || dataSource == mMonthDataSource) {
            // Update month value after changes in today or month value sources
            if (dataSource == mMonthDataSource) {
                long monthStart = TimeFormat.getStartTimeOfMonth();
                mLastThisMonthConsumption = PowerConsumptionUtils.getConsumption(dataSource, MultiScalePowerDataType.LAST_MONTH, monthStart);
            }
            float lastMonthConsumption = mLastThisMonthConsumption;
            // If no month value exists yet but today does, only today's share is shown; for
            // example, today 600 gives 0.6.
            if (mLastThisMonthConsumption<0f) {
                if (mLastTodayConsumption>=0f) {
                    // no data for this month
                    lastMonthConsumption = mLastTodayConsumption/1000f;
                }
            } else {
                // Adding Math.max(0, ...) keeps a missing today value (-1) from lowering the month
                // total.
                lastMonthConsumption = lastMonthConsumption + Math.max(0f, mLastTodayConsumption/1000f);
            }
            if (lastMonthConsumption>=0f) {
                if (lastMonthConsumption>=100f) {
                    setDecimalNumberForNumbersFormat(0);
                }else {
                    setDecimalNumberForNumbersFormat(1);
                }
                mMonthValue.setText(mDisplayedNumbersFormat.format(lastMonthConsumption));
            }
        }
    }

    @Override
    public void onHourlyDataSourceChanged(MultiScalePowerDataSource dataSource) {
        Log.d(TAG, "onHourlyDataSourceChanged");
        // New hourly data on the today source triggers a reload of that source so its total
        // follows it.
        if (dataSource == mTodayDataSource) {
            Log.d(TAG, "onHourlyDataSourceChanged mTodayDataSource.requestUpdate" );
            mTodayDataSource.requestUpdate();
        }
    }

    @Override
    public void onDailyDataSourceChanged(MultiScalePowerDataSource dataSource) {
        Log.d(TAG, "onDailyDataSourceChanged");
        // New daily data on the month source triggers a reload of that source.
        if (dataSource == mMonthDataSource) {
            Log.d(TAG, "onDailyDataSourceChanged mMonthDataSource.requestUpdate" );
            mMonthDataSource.requestUpdate();
        }
    }

    /**
     * Searches every group for the element id. In the first group that holds it, the element is
     * replaced with a new element of the other type for the first peripheral, with a fresh random
     * id at the same position, and the stored mode is flipped. Returns false and leaves the mode
     * unchanged when no group holds the id.
     */
    private boolean changeDisplayMode() {
        for (IGroup group : PeripheralManager.getInstance().getGroups()) {
            if (group.hasUiElement(mUiElementId)) {
                // The position is read before removal so the new element can be inserted at the
                // same index.
                int position = group.getUiElementPosition(mUiElementId);
                group.removeUiElementById(mUiElementId);
                String type;
                if (mCurrentDisplayMode == DisplayMode.POWER) {
                    type = UiElementType.SWITCH.type();
                    mCurrentDisplayMode = DisplayMode.SWITCH;
                } else {
                    type = UiElementType.POWER.type();
                    mCurrentDisplayMode = DisplayMode.POWER;
                }
                // add new element at the same place
                UiElement element = UiElementFactory.create(type, Arrays.asList(new String[] {mPeripherals.get(0).getUid()}), UiElement.randomId());
                group.addUiElementAtPosition(element, position);
                return true;
            }
        }
        // not found
        return false;
    }
    /**
     * Setting both minimum and maximum fixes the digit count; with 1, the value 5 prints as "5.0",
     * and with 0, the value 450.4 prints as "450".
     */
    private void setDecimalNumberForNumbersFormat(int decimalNumber) {
        if (mDisplayedNumbersFormat!=null) {
            mDisplayedNumbersFormat.setMaximumFractionDigits(decimalNumber) ;
            mDisplayedNumbersFormat.setMinimumFractionDigits(decimalNumber);
        }
    }
}
