/*
 * Draws a bar graph of power readings over a chosen time window, with value labels and horizontal
 * lines at the left and time labels at the bottom. A data source supplies the points and calls
 * onDataSourceChanged once a requested data type has loaded. onDraw then rebuilds the point list,
 * filling time gaps with repeated values, and fits the vertical scale to a 1-2-5 style table.
 * Touch and scroll events map the finger's x position to a bar and report its value, day and time
 * to an optional listener. The paints, shared temporary points and paths are static, so every
 * instance of the view shares them.
 */
package com.raltatro.athome.center.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.center.utils.CollectionUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Display last power values as bargraph.<br>
 * 
 * The vertical scale depends on the min/max values obtained in the source data, the horizontal
 * graduations depend on the requested {@link MultiScalePowerDataType}.<br>
 * Vertical lines mark midnights when the graduation step is not greater than two days.<br>
 */
public class MultiScaleHistoryBarView extends View implements GestureDetector.OnGestureListener,
        MultiScalePowerDataSource.MultiScalePowerDataSourceListener {

    private static final String TAG = "MultiScaleHistoryBarView";

    // Variables related to dimensions of the View
    private static final int DEFAULT_VIEW_WIDTH = 400;
    private static final int DEFAULT_VIEW_HEIGHT = 100;
    /**
     * Measured size, set in onMeasure. selectPoint and onDraw use it to derive the plotting area.
     */
    private int mViewWidth;
    private int mViewHeight;

    // Variables related to empty space required for graduations display
    private static int SMALL_FONT_SIZE = 20;
    private static int GRADUATION_FONT_SIZE = 20;
    /**
     * Gap in pixels between the left value labels and the plot, and the top inset of the plot.
     */
    private static final int DECORATION_PADDING = 15;

    // Interfaces
    /**
     * The DataLoadingListener interface is notified of loading phases.
     */
    public interface DataLoadingListener {
        /**
         * Called with loading true from setDataType and with loading false from
         * onDataSourceChanged. The padding gives the plot insets computed by getPadding.
         */
        public void onDataLoading(View view, boolean loading, Rect padding);
    }

    /**
     * Optional listener. Null means no loading notifications are sent.
     */
    DataLoadingListener mDataLoadingListener;

    /**
     * The BarPointSelectedListener interface is notified of the selection of a bar in the bar
     * graph.
     */
    public interface BarPointSelectedListener {
        /**
         * x is the centre of the selected bar in view pixels and y is the top inset. unselectPoint
         * reports a cleared selection as x of -1 with null strings.
         */
        public void onBarPointSelected(View view, int x, int y, String str, String dateDay,
                String dateHour);
    }

    /**
     * Notified only when the selected bar index changes, or when the selection is cleared.
     */
    private BarPointSelectedListener mBarPointSelectedListener;

    private static final String UNKNOWN_VALUE_STRING = "--";

    /**
     * Value converter : allow to change the value used for display.
     */
    public interface BarGraphValueConverter {
        /**
         * Applied through convertValue to every raw value before scaling, labelling and selection
         * text. Raw values below zero are tested before conversion, so they never reach the
         * converter.
         */
        public float convert(View view, float powerValue);
    }

    /**
     * Null means raw values are displayed unchanged.
     */
    private BarGraphValueConverter mBarGraphValueConverter;

    // Objects for data retrieval and formatting
    private MultiScalePowerDataSource mDataSource;
    /**
     * Bars in time order, after gap filling. Null while no data is available.
     */
    private List<DataPoint> mPointList;

    // The following are precomputed, to avoid redundant computation when
    // displaying the view. They will be computed in onDraw, when we're sure that
    // the source is fully loaded
    private boolean mDataLoading;
    /**
     * Scale bounds set by updateMinMax. mDataMaxValue is always mDataMinValue plus
     * mDataValueRange, and the range is a table amplitude, so labels come out as round numbers.
     */
    private float mDataMinValue;
    private float mDataMaxValue;
    private float mDataValueRange;
    /**
     * Left edge of the time axis, computed as "now" (or the latest data time, if later) minus the
     * requested time range.
     */
    private long mDataMinTime;
    private long mDataTimeRange;
    /**
     * Value distance between two labelled horizontal lines. It is always a quarter of
     * mDataValueRange, because every step in the vertical table is a quarter of its key.
     */
    private float mDataValueStep;

    /**
     * Used only for the value text sent to the bar selection listener. The axis labels are built
     * by getValueString.
     */
    private NumberFormat mDisplayedNumbersFormat;

    /**
     * 10 raised to the number of displayed decimals. roundValue uses it so bar heights match the
     * shown precision.
     */
    private float mRoundFactor;
    private String mUnitString;

    // One class to configure the various time graduations (one by each data type)
    private class HGraduation {
        int mNumber; // number of graduation marks
        int mStep; // time distance between two marks
        TimeUnit mUnit; // time unit for the mark step
        int mFormat; // FORMAT_DAY, FORMAT_HOUR, FORMAT_HOUR_MINUTE ... see below

        public HGraduation(int number, int step, TimeUnit unit, int format) {
            mNumber = number;
            mStep = step;
            mUnit = unit;
            mFormat = format;
        }
    }

    // Each data type is associated to an HGraduation
    private HashMap<MultiScalePowerDataType, HGraduation> hgraduationList = new HashMap<MultiScalePowerDataType, HGraduation>(
            8);
    // Maps a displayed value range to the step between two vertical graduations
    private SparseIntArray vgraduationList = new SparseIntArray(10);

    // The following are used at draw time, to avoid object reallocations
    private static final PointF POINT = new PointF();
    /**
     * Shared scratch objects reused by valueToCoordinates and the drawing code. They are static,
     * so every instance writes to the same objects.
     */
    private static final PointF PREV = new PointF();
    private static final Path BORDER_PATH = new Path();
    private static final Path BODY_PATH = new Path();

    // Drawing styles, mainly for bars
    private static final Paint TEXT_PAINT_GRADUATION;
    private static final Paint TEXT_PAINT_SMALL;
    private static final Paint BORDER_PAINT = new Paint();
    private static final Paint BODY_PAINT;
    private static final Paint LINES_PAINT;
    private static final Paint LINES_SELECT_PAINT;
    private static final Paint POINT_SELECT_PAINT;
    /**
     * Half of (ascent + descent), which is negative for a normal font. Subtracting it from a
     * line's y centres the label vertically on that line.
     */
    private static float TEXT_SHIFT_SMALL;
    /**
     * Half the width of a sample time label, so a centred label on the last graduation near the
     * right edge still fits inside the view.
     */
    private static float DECORATION_RIGHT_PADDING;
    /**
     * Room under the plot for the graduation dash, one line of label text and its descent.
     */
    private static float DECORATION_BOTTOM_PADDING;

    // Colors
    private static final int BACKGROUND_COLOR = 0x00000000; // Transparent
    private static final int BAR_BORDER_COLOR = 0xFFffffff;
    private static final int BAR_BODY_COLOR = 0x7fffffff; // Transparent white
    private static final int LINE_COLOR = 0xFFffffff;
    /**
     * This color has zero alpha, but setAlpha(LINE_SELECT_ALPHA) is applied after setColor in the
     * static block, so the selection line is drawn opaque.
     */
    private static final int LINE_SELECT_COLOR = 0x00106030;
    private static final int TEXT_COLOR = 0xFFffffff;

    /**
     * Applied after setColor, so horizontal and midnight lines are drawn at about a quarter of
     * full opacity.
     */
    private static final int LINE_ALPHA = 63;
    private static final int LINE_SELECT_ALPHA = 255;

    // Display parameters
    private static final int MIN_BAR_WIDTH = 5;
    /**
     * Length in pixels of the tick under the plot at each time graduation. It is also part of
     * DECORATION_BOTTOM_PADDING.
     */
    private static final int VDASH_SIZE = 5;

    // Subdivision Constants
    private static final int TIME_GRADUATION = 6;
    private static final int MONTH_GRADUATION = 6;
    private static final int WEEK_GRADUATION = 7;

    // Date formats
    private static final int FORMAT_DAY = 0;
    private static final int FORMAT_HOUR = 1;
    private static final int FORMAT_HOUR_MINUTE = 2;

    private Context mContext;

    /**
     * Index into mPointList of the selected bar, or -1 when none is selected. onDraw reads it to
     * draw the selection marker.
     */
    private int mPointSelected;

    private GestureDetector mDetector;

    // Initialize all paint
    static {
        // Sets up the shared paints once per class load. The text sizes and the paddings derived
        // from them are recomputed later by initFontSize from resources.
        BORDER_PAINT.setAntiAlias(true);
        BORDER_PAINT.setStyle(Paint.Style.STROKE);
        BORDER_PAINT.setStrokeWidth(4);
        BORDER_PAINT.setStrokeCap(Paint.Cap.ROUND);
        BORDER_PAINT.setStrokeJoin(Paint.Join.ROUND);
        BORDER_PAINT.setColor(BAR_BORDER_COLOR);

        BODY_PAINT = new Paint();
        BODY_PAINT.setAntiAlias(true);
        BODY_PAINT.setStyle(Paint.Style.FILL);
        BODY_PAINT.setColor(BAR_BODY_COLOR);

        LINES_PAINT = new Paint();
        LINES_PAINT.setAntiAlias(true);
        LINES_PAINT.setStyle(Paint.Style.STROKE);
        LINES_PAINT.setStrokeWidth(2);
        LINES_PAINT.setColor(LINE_COLOR);
        LINES_PAINT.setAlpha(LINE_ALPHA);

        // The selection paints copy LINES_PAINT, so they keep its anti-aliasing and stroke style.
        // The point paint only widens the stroke to 8.
        LINES_SELECT_PAINT = new Paint(LINES_PAINT);
        LINES_SELECT_PAINT.setColor(LINE_SELECT_COLOR);
        LINES_SELECT_PAINT.setAlpha(LINE_SELECT_ALPHA);

        POINT_SELECT_PAINT = new Paint(LINES_SELECT_PAINT);
        POINT_SELECT_PAINT.setStrokeWidth(8);

        TEXT_PAINT_SMALL = new Paint();
        TEXT_PAINT_SMALL.setAntiAlias(true);
        TEXT_PAINT_SMALL.setStyle(Paint.Style.FILL);
        TEXT_PAINT_SMALL.setColor(TEXT_COLOR);
        TEXT_PAINT_SMALL.setTextSize(SMALL_FONT_SIZE);
        TEXT_PAINT_SMALL.setTextAlign(Paint.Align.RIGHT);
        // Font metrics depend on the text size, so this is computed after setTextSize.
        // initFontSize repeats it once resource sizes are known.
        TEXT_SHIFT_SMALL = (TEXT_PAINT_SMALL.ascent() + TEXT_PAINT_SMALL.descent()) / 2;

        TEXT_PAINT_GRADUATION = new Paint(TEXT_PAINT_SMALL);
        TEXT_PAINT_GRADUATION.setTextSize(GRADUATION_FONT_SIZE);
        TEXT_PAINT_GRADUATION.setTextAlign(Paint.Align.CENTER);
        // measureText must run after the final text size is set, which is why initFontSize
        // recomputes this too.
        DECORATION_RIGHT_PADDING = TEXT_PAINT_GRADUATION.measureText("12:00pm") / 2;
        DECORATION_BOTTOM_PADDING = VDASH_SIZE + TEXT_PAINT_GRADUATION.getTextSize()
                + TEXT_PAINT_GRADUATION.descent();
    }

    /**
     * Sets defaults: no listeners, no selection, integer display and an empty unit. It then loads
     * font sizes and fills both graduation tables. Long press is disabled, so a held finger goes
     * only through onDown and onScroll.
     */
    public MultiScaleHistoryBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mBarPointSelectedListener = null;
        mBarGraphValueConverter = null;
        mPointSelected = -1;

        setDisplayedValuesDecimals(0);
        setUnitString(""); //$NON-NLS-1$
        initFontSize();
        initHGraduationList();
        initVGraduationList();
        mDataLoadingListener = null;
        // The view itself receives the gesture callbacks, and onTouchEvent feeds every touch event
        // to this detector.
        mDetector = new GestureDetector(mContext, this);
        mDetector.setIsLongpressEnabled(false);
    }

    public MultiScaleHistoryBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiScaleHistoryBarView(Context context) {
        this(context, null);
    }

    /**
     * Must be called before setDataType, which dereferences mDataSource. The view registers itself
     * so the source can report load completion through onDataSourceChanged.
     */
    public void setDataSource(MultiScalePowerDataSource dataSource) {
        mDataSource = dataSource;
        mDataSource.setListener(this);
    }

    /**
     * Tune rounding and trailing digits displayed.<br>
     * Rounding is performed using 10^decimals factor (0 => integer)
     * 
     * @param decimals The number of decimals displayed
     */
    public void setDisplayedValuesDecimals(int decimals) {
        // Minimum and maximum fraction digits are equal, so values always show exactly this many
        // decimals. With 2 decimals, 3.5 is shown as "3.50".
        mDisplayedNumbersFormat = NumberFormat.getInstance(Locale.getDefault());
        mDisplayedNumbersFormat.setMaximumFractionDigits(decimals);
        mDisplayedNumbersFormat.setMinimumFractionDigits(decimals);

        // Example: decimals 2 gives a factor of 100, so roundValue(3.14159) becomes round(314.159)
        // / 100 = 3.14.
        mRoundFactor = (float)Math.pow(10, decimals);
    }

    /**
     * Picks the graduation settings for the type, asks the source to load it, then flags the
     * loading state. drawDecorationLines reads mHGraduation, so a type missing from
     * hgraduationList would leave it null. The padding sent here is measured while loading, so it
     * reflects the width of the "--" labels.
     */
    public void setDataType(MultiScalePowerDataType multiScalePowerDataType) {
        mHGraduation = hgraduationList.get(multiScalePowerDataType);
        mDataSource.requestDataType(multiScalePowerDataType);
        mDataLoading = true;
        if (mDataLoadingListener != null) {
            Rect padding = new Rect();
            getPadding(padding);
            mDataLoadingListener.onDataLoading(this, mDataLoading, padding);
        }
        // onDraw skips the bars while loading, so this redraw shows only the empty frame until
        // onDataSourceChanged fires.
        postInvalidate();
    }

    /**
     * Define a customizable unit : "$", "W" ...
     * 
     * @param unit : Used to be displayed in a specific way.
     */
    public void setUnitString(String unit) {
        mUnitString = unit;
    }

    public void setBarPointSelectedListener(BarPointSelectedListener listener) {
        mBarPointSelectedListener = listener;
    }

    public void setBarGraphValueConverter(BarGraphValueConverter converter) {
        mBarGraphValueConverter = converter;
    }

    /**
     * Clears the selection without notifying the bar selection listener, unlike unselectPoint. It
     * redraws only if something was selected.
     */
    public void unSelect() {
        if (mPointSelected != -1) {
            mPointSelected = -1;
            postInvalidate();
        }
    }

    public void setDataLoadingListener(DataLoadingListener listener) {
        mDataLoadingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST caps the size at the defaults, EXACTLY uses the given size, and UNSPECIFIED uses
        // the defaults. Example: AT_MOST with a width of 600 gives 400.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthValue = MeasureSpec.getSize(widthMeasureSpec);
        int heightValue = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                mViewWidth = Math.min(widthValue, DEFAULT_VIEW_WIDTH);
                break;
            case MeasureSpec.EXACTLY:
                mViewWidth = widthValue;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                mViewWidth = DEFAULT_VIEW_WIDTH;
                break;
        }

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                mViewHeight = Math.min(heightValue, DEFAULT_VIEW_HEIGHT);
                break;
            case MeasureSpec.EXACTLY:
                mViewHeight = heightValue;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                mViewHeight = DEFAULT_VIEW_HEIGHT;
                break;
        }

        // mViewWidth and mViewHeight are stored here because selectPoint and onDraw compute the
        // plot area from them rather than from getWidth.
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    /**
     * Rebuilds mPointList on first use, or when the source reports it is dirty. Otherwise the
     * cached list is reused across draws.
     */
    private void ensurePointList() {
        if ((mPointList == null) || mDataSource.getAndClearDirty()) {
            // updateMinMax must run before the filling below, because the tail fill needs the
            // mDataMinTime and mDataTimeRange it sets.
            mPointList = CollectionUtils.<DataPoint> emptyToNull(mDataSource.getPoints());
            updateMinMax();

            if (mPointList != null && !mPointList.isEmpty()) {
                // Example with a 60000 ms cycle, a previous point at 0 and the next at 180000:
                // fillers are added at 60000 and 120000. At 180000 the test 195000 < 180000 fails,
                // so no duplicate is added.
                long stepTime = mDataSource.getRequestedUpdateCycle();
                // Gaps between points are filled with the previous value, one point per update
                // cycle, so the final list will contain all bars.
                List<DataPoint> pointList = new ArrayList<DataPoint>();

                DataPoint prevPoint = null;
                for (DataPoint point : mPointList) {
                    DataPoint curPoint = point;
                    if (prevPoint != null) {
                        // The quarter-cycle tolerance means a real point arriving slightly late
                        // does not get an extra filler right before it.
                        long currentTime = prevPoint.getTime() + stepTime;

                        while (currentTime + stepTime / 4 < curPoint.getTime()) {
                            pointList.add(new DataPoint(currentTime, prevPoint.getValue()));
                            currentTime += stepTime;
                        }
                    }
                    pointList.add(curPoint);
                    prevPoint = point;
                }

                // Starting from last point, we add points until "now" is reached.
                long endTime = mDataMinTime + mDataTimeRange;
                // prevPoint is not null here because the list was checked as not empty. The fill
                // repeats the last value up to the right edge of the time axis.
                long currentTime = prevPoint.getTime() + stepTime;
                while (currentTime + stepTime / 4 < endTime) {
                    pointList.add(new DataPoint(currentTime, prevPoint.getValue()));
                    currentTime += stepTime;
                }
                mPointList = pointList;
            }
        }
    }

    /**
     * Compute MinValue-MaxValue and MinTime-TimeRange from the {@link #mPointList}.
     */
    private void updateMinMax() {
        // Runs only when points exist, and reads the first element as the initial maximum.
        if (mPointList != null) {
            // Power values are valid only if greater than 0 !

            DataPoint first = CollectionUtils.getFirst(mPointList);
            // The minimum starts at 0, so the scale always includes zero unless the converter
            // returns negative values. Raw values below zero count as 0.
            mDataMinValue = 0;
            mDataMaxValue = (first.getValue() >= 0) ? convertValue(first.getValue()) : 0;

            // If the source holds data stamped later than the device clock, the window is pushed
            // forward so the newest bar stays inside it.
            long now = System.currentTimeMillis();
            long latestData = mDataSource.getLatestTimeInData();
            if (latestData > now) {
                now = latestData;
            }
            mDataTimeRange = mDataSource.getRequestedTimeRange();
            mDataMinTime = now - mDataTimeRange;

            for (DataPoint point : mPointList) {
                float convertValue = (point.getValue() >= 0) ? convertValue(point.getValue()) : 0;
                if (convertValue < mDataMinValue) {
                    mDataMinValue = convertValue;
                }
                if (convertValue > mDataMaxValue) {
                    mDataMaxValue = convertValue;
                }
            }

            // Picks the smallest table amplitude that is at least the data range. SparseIntArray
            // keys are sorted ascending, so the start value is the largest key. A range of 57
            // gives 80 with a step of 20. A range above 4000 is first divided by a power of ten,
            // as the table repeats per decade, and the result is scaled back.
            int lastAmplitude = vgraduationList.keyAt(vgraduationList.size() - 1);
            // Example from the table: a range of 5700 exceeds 4000, so the scale becomes 10 and
            // 570 selects the amplitude 800. The range then becomes 8000 with a step of 200 × 10 =
            // 2000.
            float dataValueRange = (mDataMaxValue - mDataMinValue);
            float scale = 1;
            while (dataValueRange / scale > lastAmplitude) {
                scale *= 10;
            }
            dataValueRange /= scale;
            for (int idx = 0; idx < vgraduationList.size(); ++idx) {
                int amplitude = vgraduationList.keyAt(idx);
                if ((amplitude >= dataValueRange) && (amplitude <= lastAmplitude)) {
                    lastAmplitude = amplitude;
                }
            }
            mDataValueRange = lastAmplitude * scale;
            mDataMaxValue = mDataMinValue + mDataValueRange;

            // The step is looked up with the chosen amplitude, which is always a key in the table,
            // so get never falls back to its default of 0 here.
            mDataValueStep = vgraduationList.get(lastAmplitude) * scale;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // onDraw turns auto update on each time it runs, and this turns it off when the view
        // leaves the window.
        if (mDataSource != null) {
            mDataSource.setAutoUpdate(false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // During a touch the parent is told not to intercept, so a horizontal drag across the bars
        // is not taken over by a scrolling container. It is released on ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Events the detector does not consume fall through to the default View handling.
        if (mDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Returning true is required for the detector to keep delivering onScroll for the same
     * gesture. A touch selects the bar under the finger at once.
     */
    public boolean onDown(MotionEvent e) {
        selectPoint(e.getX());
        return true;
    }

    /**
     * Flings are not consumed, so they end with no extra selection change.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * Uses the current position e2, so the selection follows the finger as it drags.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        selectPoint(e2.getX());
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    /**
     * Tap-up is not consumed; the selection was already made in onDown.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Maps an x value relative to the plot's left edge to a bar index, or to -1. Bar i covers [x
     * of bar i, x of the next bar with a non-negative value). The last bar extends to areaWidth.
     * Bars with negative values are skipped as boundaries, so their span joins the preceding bar
     * and then returns -1 for it if that bar is negative.
     */
    private int pointForCoordinates(float x, float areaWidth, float areaHeight) {
        int point = 0;
        if (mPointList == null) {
            point = -1;
        } else {
            int pointCount = mPointList.size();
            // The first interval starts at the left edge of the time axis, not at the first
            // point's x. A touch left of the first bar still selects index 0.
            valueToCoordinates(mDataMinValue, mDataMinTime, areaWidth, areaHeight, PREV);
            // The extra iteration with i == pointCount closes the last interval at the right edge
            // of the plot.
            for (int i = 1; i <= pointCount; ++i) {
                if (i < pointCount) {
                    DataPoint data = mPointList.get(i);
                    if (data.getValue() < 0) {
                        continue;
                    }
                    valueToCoordinates(convertValue(data.getValue()), data.getTime(), areaWidth,
                            areaHeight, POINT);
                } else {
                    POINT.x = areaWidth;
                    POINT.y = areaHeight;
                }

                // Only x is compared. The y values written into the shared points are not used for
                // hit testing.
                if ((x >= PREV.x) && (x < POINT.x)) {
                    if (mPointList.get(point).getValue() < 0) {
                        // No value at the point under selection
                        point = -1;
                    }
                    postInvalidate();
                    return point;
                }
                // Only x is carried over. point records the bar whose interval starts at PREV.x.
                PREV.x = POINT.x;
                point = i;
            }
            point = -1;
        }
        return point;
    }

    /**
     * Computes the same plot geometry as onDraw, then resolves the touched bar. The listener is
     * notified only when the index changes, and a touch outside every bar clears the selection
     * through unselectPoint.
     */
    private void selectPoint(float x) {
        String minValueString = getValueString(mDataMinValue);
        String maxValueString = getValueString(mDataMaxValue);
        float textLength = Math.max(TEXT_PAINT_SMALL.measureText(minValueString),
                TEXT_PAINT_SMALL.measureText(maxValueString));

        // These insets must stay identical to those in onDraw and getPadding, or touches would map
        // to the wrong bars.
        float areaWidth = mViewWidth - textLength - DECORATION_PADDING
                - DECORATION_RIGHT_PADDING;
        float areaHeight = mViewHeight - DECORATION_PADDING - DECORATION_BOTTOM_PADDING;
        // The touch x is shifted by the left inset so that it is relative to the plot's left edge.
        int point = pointForCoordinates(x - (textLength + DECORATION_PADDING), areaWidth,
                areaHeight);
        if (point != -1) {
            if (point != mPointSelected) {
                if (mBarPointSelectedListener != null) {
                    DataPoint data = mPointList.get(point);
                    valueToCoordinates(convertValue(data.getValue()), data.getTime(), areaWidth,
                            areaHeight, POINT);
                    float barWidth = getBarWidth(point, POINT.x, areaWidth);
                    // Converted back to view coordinates and centred on the bar, which is where
                    // onDraw draws the selection line.
                    int selectX = (int)(POINT.x + textLength + DECORATION_PADDING + barWidth / 2);
                    String strValue = formatValue(convertValue(data.getValue()));
                    strValue = String.format("%s%s", strValue, mUnitString);
                    String strDay;
                    // A bar at or after the start of today is labelled as today, and one after the
                    // start of yesterday as yesterday. Older bars get a short day and month date.
                    if (data.getTime() >= TimeFormat.getStartTimeOfDay(0)) {
                        strDay = mContext.getString(R.string.history_period_today);
                    } else if (data.getTime() >= TimeFormat.getStartTimeOfDay(1)) {
                        strDay = mContext.getString(R.string.history_period_yesterday);
                    } else {
                        strDay = getTimeString(data.getTime(), FORMAT_DAY, false);
                    }
                    // The full hour and minute form is used here, with shorter set to false, so
                    // the AM/PM marker is kept and lowercased.
                    String strTime = getTimeString(data.getTime(), FORMAT_HOUR_MINUTE, false)
                            .toLowerCase();
                    mBarPointSelectedListener.onBarPointSelected(this, selectX, DECORATION_PADDING,
                            strValue, strDay, strTime);
                }
                // Stored even when no listener is set, so onDraw still draws the selection marker.
                mPointSelected = point;
            }
        } else {
            unselectPoint();
        }
    }

    /**
     * Unlike unSelect, this always notifies the listener, sending x of -1 and null strings, and
     * does not request a redraw itself.
     */
    private void unselectPoint() {
        mPointSelected = -1;
        if (mBarPointSelectedListener != null) {
            mBarPointSelectedListener.onBarPointSelected(this, -1, 0, null, null, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDataSource != null) {
            mDataSource.setAutoUpdate(true);
            ensurePointList();
        }

        canvas.translate(0, 0);

        // Clear the view ....
        canvas.drawColor(BACKGROUND_COLOR);

        // Display decoration
        // horizontal lines + vertical amplitude values at left
        // horizontal time values at bottom
        int height = mViewHeight;
        int width = mViewWidth;

        String minValueString = getValueString(mDataMinValue);
        String maxValueString = getValueString(mDataMaxValue);
        // Five labels for five evenly spaced lines, top to bottom. Since the range is always four
        // steps, min + 2 steps falls exactly on the middle line. The blank entries draw a line
        // with no label.
        String[] vGraduationStr = {
                maxValueString, "", getValueString(mDataMinValue + 2 * mDataValueStep), "",
                minValueString
        };

        float textLength = Math.max(TEXT_PAINT_SMALL.measureText(minValueString),
                TEXT_PAINT_SMALL.measureText(maxValueString));

        // Plot frame in view pixels: left after the widest value label plus padding, top at the
        // padding, and right and bottom reserved for the time labels.
        float xstart = textLength + DECORATION_PADDING;
        float ystart = DECORATION_PADDING;
        float xend = width - DECORATION_RIGHT_PADDING;
        float yend = height - DECORATION_BOTTOM_PADDING;

        float areaWidth = mViewWidth - textLength - DECORATION_PADDING
                - DECORATION_RIGHT_PADDING;
        float areaHeight = mViewHeight - DECORATION_PADDING - DECORATION_BOTTOM_PADDING;

        drawDecorationLines(canvas, vGraduationStr, xstart, xend, ystart, yend);

        // While loading, only the frame and the "--" labels are drawn, and the bars and selection
        // are hidden.
        if (!mDataLoading) {
            int pointCount = getPointCount();
            if (pointCount == 1) {
                // Only one point is available, it is displayed as a single bar
                DataPoint first = mPointList.get(0);
                // A single point is drawn as a MIN_BAR_WIDTH bar with only its top edge stroked. A
                // negative value draws nothing.
                if (first.getValue() >= 0) {
                    float value = roundValue(convertValue(first.getValue()));
                    valueToCoordinates(value, first.getTime(), areaWidth, areaHeight, POINT);
                    float barWidth = getBarWidth(0, POINT.x, areaWidth);
                    canvas.drawRect(xstart + POINT.x, yend - POINT.y, POINT.x + xstart + barWidth,
                            yend, BODY_PAINT);
                    canvas.drawLine(xstart + POINT.x, yend - POINT.y, POINT.x + xstart + barWidth,
                            yend - POINT.y, BORDER_PAINT);
                }
            } else if (pointCount > 1) {
                // The static paths are reset on each draw because they are shared and rebuilt from
                // scratch.
                BORDER_PATH.reset();
                BODY_PATH.reset();

                // adding first point => does not add a vertical line
                DataPoint first = mPointList.get(0);
                // The first bar starts the border path with moveTo, so there is no vertical edge
                // on its left side.
                if (first.getValue() >= 0) {
                    float value = roundValue(convertValue(first.getValue()));
                    valueToCoordinates(value, first.getTime(), areaWidth, areaHeight, POINT);
                    float barWidth = getBarWidth(0, POINT.x, areaWidth);
                    BORDER_PATH.moveTo(POINT.x + xstart, yend - POINT.y);
                    BORDER_PATH.lineTo(POINT.x + xstart + barWidth, yend - POINT.y);
                    BODY_PATH.addRect(xstart + POINT.x, yend - POINT.y, POINT.x + xstart + barWidth,
                            yend, Path.Direction.CW);
                }

                for (int i = 1; i < pointCount; ++i) {
                    DataPoint data = mPointList.get(i);
                    if (data.getValue() >= 0) {
                        float value = roundValue(convertValue(data.getValue()));
                        valueToCoordinates(value, data.getTime(), areaWidth, areaHeight, POINT);
                        float barWidth = getBarWidth(i, POINT.x, areaWidth);
                        // lineTo after a valid bar draws the step between bar tops. moveTo after a
                        // negative bar leaves a gap in the outline.
                        if (mPointList.get(i - 1).getValue() >= 0) {
                            BORDER_PATH.lineTo(POINT.x + xstart, yend - POINT.y);
                        } else {
                            BORDER_PATH.moveTo(POINT.x + xstart, yend - POINT.y);
                        }
                        BORDER_PATH
                                .lineTo(POINT.x + xstart + barWidth, yend - POINT.y);
                        BODY_PATH.addRect(xstart + POINT.x, yend - POINT.y, POINT.x + xstart
                                + barWidth, yend, Path.Direction.CW);
                    }
                }

                // Draw bars body, then borders
                canvas.drawPath(BODY_PATH, BODY_PAINT);
                canvas.drawPath(BORDER_PATH, BORDER_PAINT);
            }
            // mPointSelected indexes the current list, and onDataSourceChanged clears it when new
            // data arrives.
            if (mPointSelected != -1) {
                // Draw selection line + point
                DataPoint data = mPointList.get(mPointSelected);
                float value = roundValue(convertValue(data.getValue()));
                valueToCoordinates(value, data.getTime(), areaWidth, areaHeight, POINT);
                float barWidth = getBarWidth(mPointSelected, POINT.x, areaWidth);
                float posX = POINT.x + xstart + barWidth / 2;
                // The line starts half the point stroke above the plot top, so the selection
                // reaches past the frame edge.
                canvas.drawLine(posX, ystart - POINT_SELECT_PAINT.getStrokeWidth() / 2, posX, yend,
                        LINES_SELECT_PAINT);
                // A circle of radius 4 marks the top of the selected bar.
                canvas.drawCircle(posX, yend - POINT.y, 4, POINT_SELECT_PAINT);
            }
        }
    }

    /**
     * Returns "--" while loading or with no points. Otherwise it returns the value truncated to an
     * integer plus the unit, so 5.9 with unit "W" gives "5W" regardless of the decimals setting.
     */
    private String getValueString(float value) {
        String strValue = UNKNOWN_VALUE_STRING;
        if ((mPointList != null) && !mDataLoading) {
            strValue = String.valueOf((int)value);
        }
        // The "--" case never gets the unit appended.
        return strValue.equals(UNKNOWN_VALUE_STRING) ? String.format("%s", UNKNOWN_VALUE_STRING)
                : String.format("%s%s", strValue, mUnitString);
    }

    /**
     * Draws the horizontal reference lines with their labels, then, once data is loaded, the
     * midnight lines and the time graduations. x1 to x2 and y1 to y2 is the plot frame.
     */
    private void drawDecorationLines(Canvas canvas, String[] vGraduationStr, float x1, float x2,
            float y1,
            float y2) {
        // Draw vertical graduation values and horizontal reference lines
        int nbLines = vGraduationStr.length;
        // Five labels give four intervals, so each line is a quarter of the plot height below the
        // previous one. An array of one element would divide by zero.
        float vOffset = (y2 - y1) / (nbLines - 1);

        for (int i = 0; i < nbLines; ++i) {
            float y = y1 + i * vOffset;
            if (!vGraduationStr[i].isEmpty()) {
                // TEXT_PAINT_SMALL is right-aligned and TEXT_SHIFT_SMALL is negative, so each
                // label ends just left of the plot frame.
                canvas.drawText(vGraduationStr[i], TEXT_SHIFT_SMALL + x1, y - TEXT_SHIFT_SMALL,
                        TEXT_PAINT_SMALL);
            }
            canvas.drawLine(x1, y, x2, y, LINES_PAINT);
        }

        // draw horizontal graduation values and vertical reference lines
        if (!mDataLoading && (mPointList != null)) {
            // The default zone is used so midnights and hour labels match the local clock.
            TimeZone timeZone = Calendar.getInstance().getTimeZone();
            float areaWidth = x2 - x1;

            // Draw vertical marks representing midnights
            if (mHGraduation.mUnit.toMillis(mHGraduation.mStep) <= TimeUnit.DAYS.toMillis(2)) {
                // Midnight lines appear only when the graduation step is at most two days, so they
                // are drawn for every hour and minute format but for none of the FORMAT_DAY
                // settings.
                long oneDayInMilliseconds = TimeUnit.DAYS.toMillis(1);
                // Time from the window start to the next local midnight. Example: a window
                // starting at 22:00 local gives 86400000 - 79200000 = 7200000, two hours in.
                long timeOffset = oneDayInMilliseconds
                        - (mDataMinTime + timeZone.getOffset(mDataMinTime))
                        % oneDayInMilliseconds;

                // Ends at the right of the window, or sooner through the break below.
                while (timeOffset < mDataTimeRange) {
                    long deltaOffset = 0;
                    // Corrects each next midnight for a change in the zone offset. A day whose
                    // offset grows by one hour is 23 h long, so the delta is -3600000. This
                    // applies to every format that draws midnights.
                    deltaOffset = timeZone.getOffset(mDataMinTime + timeOffset)
                            - timeZone.getOffset(mDataMinTime + timeOffset + oneDayInMilliseconds);
                    float xOffset = distanceForTime(timeOffset, areaWidth);
                    // The line is shifted right by half an update cycle.
                    xOffset += distanceForTime(mDataSource.getRequestedUpdateCycle() / 2,
                            areaWidth);
                    if (xOffset > areaWidth) {
                        break;
                    }
                    canvas.drawLine(x1 + xOffset, y1, x1 + xOffset, y2, LINES_PAINT);
                    // The correction keeps later lines on real midnights across a change in the
                    // zone offset.
                    timeOffset += oneDayInMilliseconds + deltaOffset;
                }
            }

            // Draw horizontal graduations
            long stepInMillis = mHGraduation.mUnit.toMillis(mHGraduation.mStep);
            // Except for hour-minute labels, the zone offset is added before aligning to the step,
            // so marks fall on local step boundaries. Example with a 4 h step and a +1 h offset: a
            // start at 02:30 UTC gives 3.5 h mod 4 h, so firstTimeOffset is 0.5 h and the first
            // mark reads 04:00 local.
            long startTime = mDataMinTime
                    + ((mHGraduation.mFormat != FORMAT_HOUR_MINUTE) ? (timeZone
                            .getOffset(mDataMinTime) % stepInMillis)
                            : 0);
            // When the start already falls on a boundary, this equals a full step, so the first
            // mark is one step in rather than at the left edge.
            long firstTimeOffset = stepInMillis - (startTime % stepInMillis);
            float startOffset = distanceForTime(firstTimeOffset, areaWidth);
            startOffset += distanceForTime(mDataSource.getRequestedUpdateCycle() / 2, areaWidth);
            // Marks are spaced by the plot width divided by mNumber. This matches one step of time
            // only when the requested range is mNumber steps long.
            float hOffset = areaWidth / mHGraduation.mNumber;
            // Up to mNumber + 1 marks are drawn, stopping at the first one past the right edge.
            for (int i = 0; i < mHGraduation.mNumber + 1; ++i) {
                float x = x1 + startOffset + i * hOffset;
                if (x > x2) {
                    break;
                }
                canvas.drawLine(x, y2, x, y2 + VDASH_SIZE, LINES_PAINT);
                // The label time uses the raw step multiples, independent of the pixel spacing
                // used for x.
                long time = mDataMinTime + firstTimeOffset + i * stepInMillis;
                String strTime = getTimeString(time, mHGraduation.mFormat, true)
                        .toLowerCase();
                // Labels sit at the bottom of the reserved band, centred on their tick.
                canvas.drawText(strTime, x, DECORATION_BOTTOM_PADDING + y2
                        - TEXT_PAINT_GRADUATION.descent(), TEXT_PAINT_GRADUATION);
            }
        }
    }

    /**
     * Converts a value and time to offsets inside the plot, with y measured upward from the
     * bottom. Example: a range of 3600000 ms on 360 px puts a point 1800000 ms after the start at
     * x = 180.
     */
    private void valueToCoordinates(float value, long time, float areaWidth, float areaHeight,
            PointF result) {
        result.x = (time - mDataMinTime) * areaWidth / mDataTimeRange;
        result.y = (value - mDataMinValue) * areaHeight / mDataValueRange;
    }

    /**
     * Width runs to the next bar's x. The last bar uses the smaller of the space left to the right
     * edge and the previous bar's spacing. A lone bar gets MIN_BAR_WIDTH.
     */
    private float getBarWidth(int point, float xPoint, float areaWidth) {
        float barWidth;
        if ((point + 1) < getPointCount()) {
            DataPoint next = mPointList.get(point + 1);
            float xNext = (next.getTime() - mDataMinTime) * areaWidth / mDataTimeRange;
            barWidth = xNext - xPoint;
        } else if ((point - 1) >= 0) {
            DataPoint prev = mPointList.get(point - 1);
            float xPrev = (prev.getTime() - mDataMinTime) * areaWidth / mDataTimeRange;
            barWidth = Math.min(areaWidth - xPoint, xPoint - xPrev);
        } else {
            // Hypothesis : there is only one data => use minimal barWidth
            barWidth = MIN_BAR_WIDTH;
        }
        return barWidth;
    }

    /**
     * Same scale as the x part of valueToCoordinates, applied to a time span rather than a
     * timestamp.
     */
    private float distanceForTime(long time, float areaWidth) {
        return time * areaWidth / mDataTimeRange;
    }

    /**
     * FORMAT_DAY gives day and short month, FORMAT_HOUR gives the hour, and any other format gives
     * hour and minute. Each follows the device's 12 or 24 hour setting.
     */
    private String getTimeString(long time, int format, boolean shorter) {
        String strTime;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        switch (format) {
            case FORMAT_DAY:
                String strFormat = "d MMM";
                strTime = new SimpleDateFormat(strFormat).format(c.getTime());
                break;
            default:
                if (format == FORMAT_HOUR) {
                    String sFormat = DateFormat.is24HourFormat(mContext) ? "H" : "ha";
                    strTime = new SimpleDateFormat(sFormat).format(c.getTime());
                } else {
                    String sFormat = DateFormat.is24HourFormat(mContext) ? "H:mm" : "h:mma";
                    strTime = new SimpleDateFormat(sFormat).format(c.getTime());
                    // Short labels drop the "M" of the marker, so "3:00PM" in an English locale
                    // becomes "3:00P", and the callers lowercase it to "3:00p". The 24-hour form
                    // has no "M" and is unchanged.
                    if (shorter) {
                        strTime = strTime.replace("M", "");
                    }
                }
                break;
        }
        return strTime;
    }

    /**
     * Heights are rounded to the displayed precision, so a bar height matches the value reported
     * for it.
     */
    private float roundValue(float value) {
        return (float)(Math.round(mRoundFactor * value)) / mRoundFactor;
    }

    /**
     * Uses the default-locale format built by setDisplayedValuesDecimals, so grouping and the
     * decimal separator follow the locale.
     */
    private String formatValue(float value) {
        return mDisplayedNumbersFormat.format(value);
    }

    private float convertValue(float value) {
        return (mBarGraphValueConverter != null) ? mBarGraphValueConverter.convert(this, value)
                : value;
    }

    /**
     * Zero when no list exists, so the drawing and bar-width code can test the count without a
     * null check.
     */
    private int getPointCount() {
        return (mPointList != null) ? mPointList.size() : 0;
    }

    /**
     * Reports the same insets that onDraw and selectPoint use around the plot, so listeners can
     * align overlays with the bars.
     */
    private void getPadding(Rect padding) {
        String minValueString = getValueString(mDataMinValue);
        String maxValueString = getValueString(mDataMaxValue);
        float textLength = Math.max(TEXT_PAINT_SMALL.measureText(minValueString),
                TEXT_PAINT_SMALL.measureText(maxValueString));
        padding.left = (int)(textLength + DECORATION_PADDING);
        padding.top = DECORATION_PADDING;
        padding.right = (int)(DECORATION_RIGHT_PADDING);
        padding.bottom = (int)(DECORATION_BOTTOM_PADDING);
    }

    @Override
    public void onDataSourceChanged(MultiScalePowerDataSource dataSource) {
        // Events from any source other than the current one are ignored. A matching event ends
        // loading, notifies the listener, clears the selection and schedules a redraw that
        // rebuilds the points.
        if (dataSource == mDataSource) {
            mDataLoading = false;
            if (mDataLoadingListener != null) {
                Rect padding = new Rect();
                getPadding(padding);
                mDataLoadingListener.onDataLoading(this, mDataLoading, padding);
            }
            unselectPoint();
            postInvalidate();
        }
    }

    @Override
    public void onHourlyDataSourceChanged(MultiScalePowerDataSource multiScalePowerDataSource) {
    }

    @Override
    public void onDailyDataSourceChanged(MultiScalePowerDataSource multiScalePowerDataSource) {
    }

    private void initFontSize() {
        // The sizes and paddings are static, so reading them from this view's resources changes
        // them for every instance.
        SMALL_FONT_SIZE = (int)getResources().getDimension(R.dimen.HistoryBarSmallFontSize);
        GRADUATION_FONT_SIZE = (int)getResources().getDimension(
                R.dimen.HistoryBarGraduationFontSize);
        TEXT_PAINT_SMALL.setTextSize(SMALL_FONT_SIZE);
        TEXT_PAINT_GRADUATION.setTextSize(GRADUATION_FONT_SIZE);
        TEXT_SHIFT_SMALL = (TEXT_PAINT_SMALL.ascent() + TEXT_PAINT_SMALL.descent()) / 2;
        // Recomputed because the derived values depend on the text sizes just loaded.
        DECORATION_RIGHT_PADDING = TEXT_PAINT_GRADUATION.measureText("12:00pm") / 2; //$NON-NLS-1$
        DECORATION_BOTTOM_PADDING = VDASH_SIZE + TEXT_PAINT_GRADUATION.getTextSize()
                + TEXT_PAINT_GRADUATION.descent();
    }

    /**
     * One entry for each supported data type. The number of marks times the step matches each
     * label, for example 6 × 4 hours for LAST_DAY and 7 × 1 day for LAST_WEEK.
     */
    private void initHGraduationList() {
        hgraduationList.put(MultiScalePowerDataType.LAST_HOUR, new HGraduation(TIME_GRADUATION, 10,
                TimeUnit.MINUTES, FORMAT_HOUR_MINUTE));
        hgraduationList.put(MultiScalePowerDataType.LAST_TWO_HOURS, new HGraduation(TIME_GRADUATION,
                20, TimeUnit.MINUTES, FORMAT_HOUR_MINUTE));
        hgraduationList.put(MultiScalePowerDataType.LAST_SIX_HOURS, new HGraduation(TIME_GRADUATION,
                1, TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScalePowerDataType.LAST_TWELVE_HOURS, new HGraduation(
                TIME_GRADUATION, 2, TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScalePowerDataType.LAST_DAY, new HGraduation(TIME_GRADUATION, 4,
                TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScalePowerDataType.LAST_TWO_DAYS, new HGraduation(TIME_GRADUATION,
                8, TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScalePowerDataType.LAST_WEEK, new HGraduation(WEEK_GRADUATION, 1,
                TimeUnit.DAYS, FORMAT_DAY));
        hgraduationList.put(MultiScalePowerDataType.LAST_TWO_WEEKS, new HGraduation(
                WEEK_GRADUATION, 2, TimeUnit.DAYS, FORMAT_DAY));
        hgraduationList.put(MultiScalePowerDataType.LAST_MONTH, new HGraduation(MONTH_GRADUATION, 5,
                TimeUnit.DAYS, FORMAT_DAY));
        hgraduationList.put(MultiScalePowerDataType.LAST_TWO_MONTHS, new HGraduation(
                MONTH_GRADUATION, 10, TimeUnit.DAYS, FORMAT_DAY));
    }

    /**
     * Keys are plot amplitudes and values their label steps. Each step is a quarter of its
     * amplitude, which is what lets onDraw label the middle line as min + 2 steps.
     */
    private void initVGraduationList() {
        // dataRange => ValueStep
        vgraduationList.put(4, 1);
        vgraduationList.put(8, 2);
        vgraduationList.put(20, 5);
        vgraduationList.put(40, 10);
        vgraduationList.put(80, 20);
        vgraduationList.put(200, 50);
        vgraduationList.put(400, 100);
        vgraduationList.put(800, 200);
        vgraduationList.put(2000, 500);
        vgraduationList.put(4000, 1000);
    }

    /**
     * Set by setDataType, and read only by drawDecorationLines once data has loaded.
     */
    private HGraduation mHGraduation;
}
