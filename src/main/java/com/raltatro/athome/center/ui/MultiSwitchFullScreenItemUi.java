/*
 * Builds a full-screen list with one row per peripheral, each showing a switchable bulb, a live
 * power reading, today and this-month totals, and a collapsible consumption bar graph.
 * onCreateView inflates each row and fills a set of maps keyed by peripheral, and every later
 * callback uses those maps to find that peripheral's views. The graph callbacks and the
 * data-source callbacks all land in this one object, so each handler first loops over the
 * peripherals to find the one whose graph or data source sent the call. Today and month totals
 * come from two auto-updating data sources per peripheral, which start out marked unknown (-1) and
 * are formatted with one decimal.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.MultiScaleHistoryBarView;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataSource;
import com.raltatro.athome.center.ui.history.MultiScalePowerDataType;
import com.raltatro.athome.center.ui.utils.PowerConsumptionUtils;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.center.utils.BetterArrayAdapter;
import com.raltatro.athome.center.utils.CollectionUtils;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the value converter, point-selection listener, loading listener and data-source listener
 * for every row, so one instance serves all peripherals' graphs and sources.
 */
public class MultiSwitchFullScreenItemUi extends PeripheralFullScreenItemUi implements MultiScaleHistoryBarView.BarGraphValueConverter,
MultiScaleHistoryBarView.BarPointSelectedListener, MultiScaleHistoryBarView.DataLoadingListener, MultiScalePowerDataSource.MultiScalePowerDataSourceListener {

	@SuppressWarnings("unused")
	private static final String TAG = "MultiSwitchFullScreenItemUi";
	private static final float WH_RATIO = 1000.0f;
	private static final float WATT_RATIO = 1000.0f;
	private static final float KWH_RATIO = 1000.0f * 1000.0f;
	/**
	 * Placeholder shown in the today and month fields until a first non-negative total arrives.
	 */
	private static final String DEFAULT_VALUE_STRING = "-.-";

	/**
	 * Prefixed to a peripheral's uid to form the preference key that stores its chosen graph range
	 * position.
	 */
	private static String KEY_PREFIX = "consumption_graph";

	GraphPopupWindow mPopupWindow;
	Map<IPeripheral, ImageView> mBulbImages;
	Map<IPeripheral, TextView> mLiveValues;
	Map<IPeripheral, MultiScaleHistoryBarView> mConsumptionGraphs;
	Map<IPeripheral, ProgressBar> mConsumptionProgress;
	Map<IPeripheral, Spinner> mConsumptionTimeRange;
	Map<IPeripheral, Boolean> mGraphExpanded;
	Map<IPeripheral, TextView> mTodayValues;
	Map<IPeripheral, TextView> mMonthValues;
	Map<IPeripheral, MultiScalePowerDataSource> mMonthDataSources;
	Map<IPeripheral, MultiScalePowerDataSource> mTodayDataSources;
	/**
	 * Holds -1 until a today total has been computed, so negative means not yet known.
	 */
	Map<IPeripheral, Float> mLastTodayConsumptions;
	/**
	 * Holds -1 until a month total has been computed; it is read together with the today total
	 * when the month text is built.
	 */
	Map<IPeripheral, Float> mLastThisMonthConsumtpions;
	/**
	 * Per-peripheral divisor used by convert, taken from the data type currently chosen in that
	 * row's spinner.
	 */
	Map<IPeripheral, Float> mValueConverterRatios;
	NumberFormat mDisplayedNumbersFormat;
	/**
	 * Indexed by row position n, matching the tag set on each bulb, and rewritten from peripheral
	 * status in onCreateView and onPeripheralUpdate.
	 */
	private List<Boolean> mIsOnline = Lists.newArrayList(true, true, true, true);// Peripheral online status, preset for four peripherals

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All per-peripheral maps must exist before the loop below, because initConsumptionValue
		// and initConsumptionGraph read the view maps filled earlier in the same iteration.
		mBulbImages = new HashMap<IPeripheral, ImageView>(mPeripherals.size());
		mLiveValues = new HashMap<IPeripheral, TextView>(mPeripherals.size());
		mConsumptionGraphs = new HashMap<IPeripheral, MultiScaleHistoryBarView>(mPeripherals.size());
		mConsumptionProgress = new HashMap<IPeripheral, ProgressBar>(mPeripherals.size());
		mConsumptionTimeRange = new HashMap<IPeripheral, Spinner>(mPeripherals.size());
		mGraphExpanded = new HashMap<IPeripheral, Boolean>(mPeripherals.size());
		mTodayValues = new HashMap<IPeripheral, TextView>(mPeripherals.size());
		mMonthValues = new HashMap<IPeripheral, TextView>(mPeripherals.size());
		mMonthDataSources = new HashMap<IPeripheral, MultiScalePowerDataSource>(mPeripherals.size());
		mTodayDataSources = new HashMap<IPeripheral, MultiScalePowerDataSource>(mPeripherals.size());
		mLastTodayConsumptions = new HashMap<IPeripheral, Float>(mPeripherals.size());
		mLastThisMonthConsumtpions = new HashMap<IPeripheral, Float>(mPeripherals.size());
		mValueConverterRatios = new HashMap<IPeripheral, Float>(mPeripherals.size());
		
		// One fixed decimal for the today and month texts, for example 1500 formats as 1,500.0 in
		// an English locale.
		initNumbersFormatter(1);
		
		mView = inflater.inflate(R.layout.fullscreen_multi_switch, container, false);

		mView.findViewById(R.id.root_group).setBackgroundColor(getResources().getColor(R.color.raltatro_dark_grey));
		ViewGroup scrollviewContent = (ViewGroup) mView.findViewById(R.id.scrollview_content);

		for(int n = 0; n < mPeripherals.size(); n++) {
			final IPeripheral peripheral = mPeripherals.get(n);
			
			View switchView = inflater.inflate(R.layout.fullscreen_multi_switch_item, scrollviewContent, false);
			TextView name = (TextView) switchView.findViewById(R.id.text);
			name.setText(peripheral.getName());

			View bg = switchView.findViewById(R.id.switch_background);
			mBackgrounds.put(peripheral, bg);

			// add an listener that takes into account if we are online to avoid
			// sending jobs to offline peripherals
			final ImageView bulbImage = (ImageView) switchView.findViewById(R.id.bulb);
			// The row index is stored on the view so both listeners can look up this bulb's entry
			// in mIsOnline.
			bulbImage.setTag(n);
			bulbImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// Clicks are ignored for offline rows; the dimmed alpha stays until
					// updateState sets it back to full once a new state arrives.
					if (mIsOnline.get(index)) {
						bulbImage.setAlpha(0.3f);
						toggleSwitch(peripheral);
					}
				}

			});
			// Gives press feedback by dimming on down and restoring on move or cancel; returning
			// false leaves the event unconsumed so the click listener still fires.
			bulbImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int index = (Integer) v.getTag();
					if(mIsOnline.get(index)) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							bulbImage.setAlpha(0.3f);
							break;
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_CANCEL:
							bulbImage.setAlpha(1.0f);
							break;
						};
					}
					return false;
				}
			});
			
			
			mBulbImages.put(peripheral, bulbImage);

			TextView liveValue = (TextView) switchView.findViewById(R.id.live_value);
			mLiveValues.put(peripheral, liveValue);

			TextView todayValue = (TextView) switchView.findViewById(R.id.today_value);
			TextView monthValue = (TextView) switchView.findViewById(R.id.month_value);
			mTodayValues.put(peripheral, todayValue);
			mMonthValues.put(peripheral, monthValue);
			// Runs only after the today and month views are in their maps, since it looks them up
			// to decide whether to create the two total data sources.
			initConsumptionValue(peripheral);

			final View consumptionGraphGroup = switchView.findViewById(R.id.consumption_graph_group);
			// Graph group starts collapsed; mGraphExpanded is set to false below to match.
			consumptionGraphGroup.setVisibility(View.GONE);
			int height = (int) getResources().getDimension(R.dimen.history_bar_default_height);

			final MultiScaleHistoryBarView consumptionGraph = (MultiScaleHistoryBarView) switchView.findViewById(R.id.consumption_graph);
			consumptionGraph.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
			mConsumptionGraphs.put(peripheral, consumptionGraph);

			ProgressBar consumptionProgress = (ProgressBar) switchView.findViewById(R.id.consumption_progress);
			UIUtils.forceProgressToWhite(consumptionProgress);
			mConsumptionProgress.put(peripheral, consumptionProgress);

			final Spinner consumptionTimeRange = (Spinner) switchView.findViewById(R.id.consumption_time_range);
			mConsumptionTimeRange.put(peripheral, consumptionTimeRange);

			mGraphExpanded.put(peripheral, false);
			// Needs the graph and spinner already stored in their maps, otherwise the graph is
			// left unconfigured and the spinner gets no adapter.
			initConsumptionGraph(peripheral);

			ImageView imageButton = (ImageView) switchView.findViewById(R.id.expand_button_image);

			View expandButton=switchView.findViewById(R.id.expand_button);
			expandButton.setVisibility(View.VISIBLE);
			expandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored state, animates both the graph group and the spinner to it,
					// then swaps the plus and minus icon.
					boolean expand = !mGraphExpanded.get(peripheral);
					Animation anim = expandView(consumptionGraphGroup, expand);
					consumptionGraphGroup.startAnimation(anim);
					anim = expandView(consumptionTimeRange, expand);
					consumptionTimeRange.startAnimation(anim);
					imageButton.setImageResource(expand ? R.drawable.minus : R.drawable.plus);
					mGraphExpanded.put(peripheral, expand);
				}
			});
										
			View separator = switchView.findViewById(R.id.separator);
			// Every row but the last gets a visible separator; the last keeps its space but draws
			// nothing.
			separator.setVisibility(n < mPeripherals.size() - 1 ? View.VISIBLE : View.INVISIBLE);

			scrollviewContent.addView(switchView);

			updateState(peripheral);
			updateConsumption(peripheral);

			updateBackgroundColor(peripheral);
			
			// Runs after updateState, so an offline peripheral ends up dimmed even though
			// updateState just set full alpha.
			if (peripheral.hasStatus() && peripheral.getStatus()==IPeripheral.Status.ONLINE) {
				mIsOnline.set(n, true);
				bulbImage.setAlpha(1.0f);
			} else {
				mIsOnline.set(n, false);
				bulbImage.setAlpha(0.3f);
			}
		}

		return mView;
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here keeps the popup from outliving the views it is anchored to.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		for(int n = 0; n < mPeripherals.size(); n++) {
			final IPeripheral peripheral = mPeripherals.get(n);
			MultiScalePowerDataSource powerDataSource = mTodayDataSources.get(peripheral);
			if (powerDataSource != null) {
				// Each total source is stopped and detached so no further onDataSourceChanged
				// calls reach the destroyed row views.
				powerDataSource.setAutoUpdate(false);
				powerDataSource.setListener((MultiScalePowerDataSource.MultiScalePowerDataSourceListener) null);
			}
			MultiScalePowerDataSource monthDataSource = mMonthDataSources.get(peripheral);
			if (monthDataSource != null) {
				monthDataSource.setAutoUpdate(false);
				monthDataSource.setListener((MultiScalePowerDataSource.MultiScalePowerDataSourceListener) null);
			}
		}
	}

	@Override
	public void onPeripheralUpdate(IPeripheral peripheral) {
		super.onPeripheralUpdate(peripheral);

		Log.d(TAG, "onPeripheralUpdate " + peripheral);
		// Only the updated peripheral's bulb image and live value are refreshed, but the online
		// status loop below recomputes every row.
		updateState(peripheral);
		updateConsumption(peripheral);
		for (int i=0; i<mPeripherals.size(); i++){
			ImageView bulb = mBulbImages.get(mPeripherals.get(i));
			// put some intelligence here to refuse click on bulb if @ offline
			if ( mPeripherals.get(i).hasStatus() && mPeripherals.get(i).getStatus()==IPeripheral.Status.ONLINE) {
				mIsOnline.set(i, true);
				bulb.setAlpha(1.0f);
			} else {
				mIsOnline.set(i, false);
				bulb.setAlpha(0.3f);
			}
		}

	
	}

	/**
	 * Requests the inverse of the last known state; nothing is sent while that state is still
	 * null.
	 */
	private void toggleSwitch(IPeripheral peripheral) {
		ISwitchFeature switchFeature = (ISwitchFeature) peripheral.getFeature(FeatureType.SWITCH);
		TimedBool timedBool = switchFeature.getState();
		if (timedBool != null) {
			switchFeature.requestState(!timedBool.getValue());
		}
	}
	
	/**
	 * Shows the on or off bulb and resets alpha to full, which also undoes the dimming left by a
	 * click; with no known state the image is left as it is.
	 */
	private void updateState(IPeripheral peripheral) {
		ISwitchFeature sw = (ISwitchFeature) peripheral.getFeature(FeatureType.SWITCH);
		TimedBool timedBool = sw.getState();
		if (timedBool != null) {
			ImageView bulbImage = mBulbImages.get(peripheral);
			bulbImage.setImageResource(timedBool.getValue() ? R.drawable.bulb_big_on : R.drawable.bulb_big_off);
			bulbImage.setAlpha(1.0f);
		}
	}

	private void updateConsumption(IPeripheral peripheral) {
		TextView liveValue = mLiveValues.get(peripheral);
		IPowerFeature powerFeature = (IPowerFeature) peripheral.getFeature(FeatureType.POWER);
		// The live value is the power feature's own formatted text, not the one-decimal formatter
		// used for the totals.
		liveValue.setText(powerFeature.getFormattedValue(false));
	}

	private String getUnit(MultiScalePowerDataType type) {
		return getString(type.getUnitResId());
	}

	/**
	 * Restores the saved range position for this peripheral (0 if none), creates a dedicated data
	 * source for the graph, and wires the spinner so a new choice updates the graph's unit, data
	 * type and converter ratio and is saved.
	 */
	private void initConsumptionGraph(final IPeripheral peripheral) {
		final String key = KEY_PREFIX + peripheral.getUid();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int position = prefs.getInt(key, 0);

		IPowerFeature powerFeature = (IPowerFeature) peripheral.getFeature(FeatureType.POWER);
		final MultiScalePowerDataSource powerDataSource = powerFeature.createMultiScalePowerDataSource();

		final List<MultiScalePowerDataType> dataTypes = powerDataSource.getSupportedPowerDataTypes();
		BetterArrayAdapter<MultiScalePowerDataType> adapter = new BetterArrayAdapter<MultiScalePowerDataType>(getActivity(), R.layout.power_spinner_item, dataTypes) {
			@Override
			protected CharSequence getItemText(Context context, MultiScalePowerDataType item) {
				return context.getString(item.getNameResId());
			}

			@Override
			protected void initView(View view) {
				((TextView) view).setTextColor(0xFFFFFFFF);
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The ratio must be in place before the graph is told its data type, because convert reads
		// it whenever the graph converts values.
		mValueConverterRatios.put(peripheral, PowerConsumptionUtils.getConverterRatio(dataTypes.get(position)));
		
		
		final MultiScaleHistoryBarView consumptionGraph = mConsumptionGraphs.get(peripheral);
		if (consumptionGraph != null) {
			MultiScalePowerDataType type = dataTypes.get(position);
			consumptionGraph.setDataSource(powerDataSource);
			consumptionGraph.setDisplayedValuesDecimals(1);
			consumptionGraph.setUnitString(getUnit(type));
			consumptionGraph.setDataLoadingListener(this);
			consumptionGraph.setDataType(type);
			consumptionGraph.setBarPointSelectedListener(this);
			consumptionGraph.setBarGraphValueConverter(this);
		}

		final Spinner consumptionTimeRange = mConsumptionTimeRange.get(peripheral);
		if (consumptionTimeRange != null) {
			consumptionTimeRange.setAdapter(adapter);
			consumptionTimeRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Changes are applied only when the position differs from the saved one, so
					// the callback caused by setSelection(position) below with the restored value
					// does not reset the graph.
					if (prefs.getInt(key, 0) != position) {
						prefs.edit().putInt(key, position).apply();
						if (consumptionGraph != null) {
							MultiScalePowerDataType type = (MultiScalePowerDataType) parent.getItemAtPosition(position);
							consumptionGraph.setUnitString(getUnit(type));
							consumptionGraph.setDataType(type);
							mValueConverterRatios.put(peripheral, PowerConsumptionUtils.getConverterRatio(type));
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Selects the restored position, which triggers onItemSelected with a value equal to
			// the saved one.
			consumptionTimeRange.setSelection(position);
		}
	}

	/**
	 * Marks both totals unknown (-1), shows the placeholder, and creates two separate
	 * auto-updating sources, one requesting LAST_DAY and one LAST_MONTH, whose changes arrive in
	 * onDataSourceChanged.
	 */
	private void initConsumptionValue(final IPeripheral peripheral) {
		mLastTodayConsumptions.put(peripheral, -1.0f);
		mLastThisMonthConsumtpions.put(peripheral, -1.0f);
		IPowerFeature powerFeature = (IPowerFeature) peripheral.getFeature(FeatureType.POWER);
		final TextView todayValue = mTodayValues.get(peripheral);
		if (todayValue != null) {
			todayValue.setText(DEFAULT_VALUE_STRING);
			MultiScalePowerDataSource powerDataSource = powerFeature.createMultiScalePowerDataSource();
			powerDataSource.requestDataType(MultiScalePowerDataType.LAST_DAY);
			powerDataSource.setAutoUpdate(true);
			powerDataSource.setListener(this);
			mTodayDataSources.put(peripheral, powerDataSource);
		}
		final TextView monthValue = mMonthValues.get(peripheral);
		if (monthValue != null) {
			monthValue.setText(DEFAULT_VALUE_STRING);
			MultiScalePowerDataSource powerDataSource = powerFeature.createMultiScalePowerDataSource();
			powerDataSource.requestDataType(MultiScalePowerDataType.LAST_MONTH);
			powerDataSource.setAutoUpdate(true);
			powerDataSource.setListener(this);
			mMonthDataSources.put(peripheral, powerDataSource);
		}
	}

	/**
	 * Returns a 150 ms animation that grows the view from 0 to its measured height, or shrinks it
	 * from that height to 0 and hides it at the end.
	 */
	private Animation expandView(final View v, final boolean expand) {
		try {
			// onMeasure is called through reflection so a measured height exists even for a GONE
			// view; if that fails the stack trace is printed and whatever height was last measured
			// is used.
			Method m = View.class.getDeclaredMethod("onMeasure", int.class, int.class);
			m.setAccessible(true);
			m.invoke(v, 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
					View.MeasureSpec.makeMeasureSpec(
							((View)v.getParent()).getMeasuredWidth(), View.MeasureSpec.AT_MOST)
					);
		} catch( Exception e ) {
			e.printStackTrace();
		}

		final int initialHeight = v.getMeasuredHeight();

		if (expand) {
			// Expanding starts from zero height so the view does not flash at full size before the
			// first frame.
			v.getLayoutParams().height = 0;
		} else {
			v.getLayoutParams().height = initialHeight;
		}

		v.requestLayout();

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				int newHeight;
				if (expand) {
					// Height scales linearly, for example a measured height of 200 at
					// interpolatedTime 0.5 gives 100.
					newHeight=(int)(initialHeight * interpolatedTime);
				} else {
					newHeight=(int)(initialHeight * (1 - interpolatedTime));
				}

				v.getLayoutParams().height = newHeight;
				v.requestLayout();

				// Collapse hides the view only at the final frame; expand makes it visible as soon
				// as any time has passed.
				if (interpolatedTime == 1 && !expand) {
					v.setVisibility(View.GONE);
				}
				if (interpolatedTime > 0 && expand) {
					v.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		animation.setDuration(150);
		return animation;
	}

	@Override
	protected void setBackgroundViews(View rootView) {
		// backgrounds are registered per peripheral in onCreateView
	}

	/**
	 * Finds which row's graph is asking and divides by that row's ratio; a view that matches no
	 * row falls back to dividing by 1000.
	 */
	@Override
	public float convert(View view, float value) {
		for (int n = 0; n < mPeripherals.size(); n++) {
			IPeripheral peripheral = mPeripherals.get(n);
			MultiScaleHistoryBarView consumptionGraph = mConsumptionGraphs.get(peripheral);
			if (view == consumptionGraph) {
				return value / mValueConverterRatios.get(peripheral);
			}
		}
		return value / WATT_RATIO;
	}
	@Override
	public void onBarPointSelected(final View view, int selectX, int offsetY, String value, String day, String time) {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
		// A selectX of -1 means no point is selected, so only the earlier popup dismissal happens.
		if (selectX != -1) {

			String text = getString(R.string.unit_and_date_and_time, value, day, time);
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			StyleSpan bss = new StyleSpan(Typeface.BOLD);  // Span to make text bold
			// Bolds the first place where the value text appears in the formatted message.
			int valueStart = text.indexOf(value);
			sb.setSpan(bss, valueStart, valueStart + value.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);  // make the value bold

			mPopupWindow = new GraphPopupWindow(view, selectX, offsetY);
			mPopupWindow.setText(sb);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// When the popup closes, the point on the graph that opened it is unselected.
					for(int n = 0; n < mPeripherals.size(); n++) {
						IPeripheral peripheral = mPeripherals.get(n);
						MultiScaleHistoryBarView consumptionGraph = mConsumptionGraphs.get(peripheral);		
						if (view == consumptionGraph) {
							consumptionGraph.unSelect();
						}
					}
				}
			});
			mPopupWindow.show();
		}
	}

	@Override
	public void onDataLoading(View view, boolean loading, Rect margin) {
		for(int n = 0; n < mPeripherals.size(); n++) {
			IPeripheral peripheral = mPeripherals.get(n);
			MultiScaleHistoryBarView consumptionGraph = mConsumptionGraphs.get(peripheral);
			if (view == consumptionGraph) {
				ProgressBar progress = mConsumptionProgress.get(peripheral);
				// The progress bar's parent is given the graph's margins so the spinner sits over
				// the graph's plotting area.
				View parent = (View)progress.getParent();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
				params.setMargins(margin.left, margin.top, margin.right, margin.bottom); 
				parent.setLayoutParams(params);

				progress.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	private void initNumbersFormatter(int decimals) {
		mDisplayedNumbersFormat = NumberFormat.getInstance(Locale.getDefault());
		mDisplayedNumbersFormat.setMaximumFractionDigits(decimals);
		mDisplayedNumbersFormat.setMinimumFractionDigits(decimals);		
	}

	/**
	 * Fills gaps between points with copies of the previous value, one per update cycle, and
	 * extends the list up to now. With a 60000 ms step and points at 0 and 200000, it adds copies
	 * at 60000, 120000 and 180000 (180000+15000 is still before 200000) but stops before 240000.
	 * The caller must pass a non-empty list because the last point is read after the loop.
	 */
	private List<DataPoint> ensurePointList(List<DataPoint> pointList, MultiScalePowerDataSource dataSource) {
		long stepTime = dataSource.getRequestedUpdateCycle();
		List<DataPoint> newpointList = new ArrayList<>();
		DataPoint prevPoint = null;
		for(DataPoint point : pointList) {
			if (prevPoint != null) {
				long currentTime = prevPoint.getTime() + stepTime;
				while(currentTime + stepTime / 4 < point.getTime()) {
					newpointList.add(new DataPoint(currentTime, prevPoint.getValue()));
					currentTime += stepTime;
				}
			}
			newpointList.add(point);
			prevPoint = point;
		}
		// add points until now
		long endTime = System.currentTimeMillis();
		long currentTime = prevPoint.getTime() + stepTime;
		while(currentTime + stepTime / 4 < endTime) {
			newpointList.add(new DataPoint(currentTime, prevPoint.getValue()));
			currentTime += stepTime;
		}
		return newpointList;
	}
	
	/**
	 * Sums the non-negative values at or after startTime and divides by the type's ratio; it
	 * returns -1 when the source was not dirty, has no points, or no point qualifies. For values 2
	 * and 3, sum goes -1 to 0 to 2 to 5 before the division.
	 */
	private float getConsumption(MultiScalePowerDataSource dataSource, MultiScalePowerDataType type, long startTime) {
		float sum = -1.0f;
		// Reading the dirty flag also clears it, so a second call without new data returns -1.
		if (dataSource.getAndClearDirty()) {
			List<DataPoint> pointList = CollectionUtils.emptyToNull(dataSource.getPoints());
			if (pointList != null) {
				if (!pointList.isEmpty()) {
					pointList = ensurePointList(pointList, dataSource);
				}
				for(DataPoint point : pointList) {
					if (point.getValue() >= 0 && point.getTime() >= startTime) {
						sum = Math.max(0, sum);
						sum += point.getValue();
					}
				}
			}
		}
		return sum >= 0 ? sum / PowerConsumptionUtils.getConverterRatio(type) : -1.0f;
	}
	
	@Override
	public void onDataSourceChanged(MultiScalePowerDataSource dataSource) {
		for(int n = 0; n < mPeripherals.size(); n++) {
			boolean updated = false;
			IPeripheral peripheral = mPeripherals.get(n);
			MultiScalePowerDataSource todayDataSource = mTodayDataSources.get(peripheral);
			if(dataSource == todayDataSource) {
				long startTime = TimeFormat.getStartTimeOfDay(0);
				float todayConsumption = getConsumption(dataSource, MultiScalePowerDataType.LAST_DAY, startTime);
				mLastTodayConsumptions.put(peripheral, todayConsumption);
				updated = true;
			}
			MultiScalePowerDataSource monthDataSource = mMonthDataSources.get(peripheral);
			if(dataSource == monthDataSource) {
				long startTime = TimeFormat.getStartTimeOfMonth();
				float monthConsumption = getConsumption(dataSource, MultiScalePowerDataType.LAST_MONTH, startTime);
				mLastThisMonthConsumtpions.put(peripheral, monthConsumption);
				updated = true;
			}
			// A -1 result from getConsumption leaves the earlier text in place rather than showing
			// a negative number.
			if (updated && mLastTodayConsumptions.get(peripheral) >= 0.0f) {
				mTodayValues.get(peripheral).setText(mDisplayedNumbersFormat.format(mLastTodayConsumptions.get(peripheral)));
				if (mLastThisMonthConsumtpions.get(peripheral) < 0.0f) {
					mMonthValues.get(peripheral).setText(mDisplayedNumbersFormat.format(mLastTodayConsumptions.get(peripheral) / WATT_RATIO));
				}
			}
			if (updated && mLastThisMonthConsumtpions.get(peripheral) >= 0.0f) {
				float consumption = mLastThisMonthConsumtpions.get(peripheral);
				// A still-unknown today total (-1) is clamped to 0 so it does not reduce the month
				// figure.
				consumption += Math.max(0.0f, mLastTodayConsumptions.get(peripheral) / WATT_RATIO);
				mMonthValues.get(peripheral).setText(mDisplayedNumbersFormat.format(consumption));
			}
		}
	}
	
	/**
	 * A change to a month source's hourly data makes that same source request an update, which
	 * then comes back through onDataSourceChanged.
	 */
	@Override
	public void onHourlyDataSourceChanged(MultiScalePowerDataSource dataSource) {
		for(int n = 0; n < mPeripherals.size(); n++) {
			IPeripheral peripheral = mPeripherals.get(n);
			MultiScalePowerDataSource monthDataSource = mMonthDataSources.get(peripheral);
			if(dataSource == monthDataSource) {
				monthDataSource.requestUpdate();
			}
		}
	}
	
	/**
	 * A change to a today source's daily data makes that same source request an update, which then
	 * comes back through onDataSourceChanged.
	 */
	@Override
	public void onDailyDataSourceChanged(MultiScalePowerDataSource dataSource) {
		for(int n = 0; n < mPeripherals.size(); n++) {
			IPeripheral peripheral = mPeripherals.get(n);
			MultiScalePowerDataSource todayDataSource = mTodayDataSources.get(peripheral);
			if(dataSource == todayDataSource) {
				todayDataSource.requestUpdate();
			}
		}
	}

}
