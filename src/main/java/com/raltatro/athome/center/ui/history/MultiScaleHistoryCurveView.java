/*
 * Draws a line chart of timed samples from a MultiScaleDataSource over a chosen time span, with a
 * grid, axis labels, min and max labels and the current value in large type in a column at the
 * right. The source is attached with setDataSource, and a span is picked with setDataType, which
 * marks the view as loading until onDataSourceChanged reports new data. Each onDraw pulls the
 * points through ensurePointList, which converts and rounds them and lets updateMinMax recompute
 * both axis scales before the grid and curve are drawn. Touch drags become a selected point whose
 * value, day and time go to a CurvePointSelectedListener.
 */
package com.raltatro.athome.center.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.ValueConverter;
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
 * Acts as its own gesture listener and as the data source's listener, so setDataSource registers
 * this instance with the source.
 */
public class MultiScaleHistoryCurveView extends View implements GestureDetector.OnGestureListener, MultiScaleDataSource.MultiScaleDataSourceListener {

    private static final String TAG = MultiScaleHistoryCurveView.class.getSimpleName();

    /**
     * Constants
     */
    private static final int BACKGROUND_COLOR = 0x00000000;
    private static final int CURVE_COLOR = 0xFFFFFFFF;

    private static final int LINE_COLOR = 0xFFFFFFFF;
    /**
     * The selection colour has a zero alpha byte; the selection paints get their opacity from
     * LINE_SELECT_ALPHA instead.
     */
    private static final int LINE_SELECT_COLOR = 0x50A0;
    /**
     * Alpha 63 of 255 draws the grid lines at about a quarter opacity.
     */
    private static final int LINE_ALPHA = 63;
    private static final int LINE_SELECT_ALPHA = 255;

    private static final int TEXT_COLOR = 0xFFFFFFFF;

    /**
     * Font sizes here are only defaults; initFontSize overwrites these statics from dimension
     * resources when a view is built, and the paints sized from them are shared by all instances.
     */
    private static int SMALL_FONT_SIZE = 20;
    private static int SMALL_UNIT_FONT_SIZE = 40;
    private static int LARGE_FONT_SIZE = 72;
    private static int MEDIUM_FONT_SIZE = 25;

    private static int GRADUATION_FONT_SIZE = 20;

    private static final String MIN_VALUE_STRING = "MIN ";
    private static final String MAX_VALUE_STRING = "MAX ";
    /**
     * Marks a sample with no usable value; any negative raw value from the source is replaced by
     * it, and points carrying it are left out of the curve and of selection.
     */
    public static final float INVALID_VALUE = -500.0f;
    /**
     * Value range used before data arrives or when min or max is unknown; it must be a key of
     * vgraduationList, since the constructor and updateMinMax look it up there.
     */
    private static final int DEFAULT_AMPLITUDE = 6;
    /**
     * Measured to size the text columns: four digits of the vertical-graduation font set the left
     * margin and four digits of the large font set the right column for the current value.
     */
    private static final String MAX_SIZE_STRING = "0000";
    private static final String UNKNOWN_VALUE_STRING = "--";
    private static final int DECORATION_PADDING = 15;
    private static final int DECORATION_SMALL_PADDING = 8;
    /**
     * Used by onMeasure when the parent gives no exact size, and as a cap under AT_MOST.
     */
    private static final int DEFAULT_VIEW_WIDTH = 400;
    private static final int DEFAULT_VIEW_HEIGHT = 100;

    /**
     * Paints
     */
    private final static Paint CURVE_PAINT = new Paint();

    private final static Paint LINES_PAINT;

    private final static Paint LINES_SELECT_PAINT;

    private final static Paint POINT_SELECT_PAINT;

    private final static Paint TEXT_PAINT_SMALL;

    private static float TEXT_SHIFT_SMALL;

    private final static Paint TEXT_PAINT_LARGE;

    private final static Paint TEXT_PAINT_MEDIUM;

    private static float TEXT_SHIFT_LARGE;

    private final static Paint TEXT_PAINT_SMALL_UNIT;

    private final static Paint TEXT_PAINT_HGRADUATION;

    private final static Paint TEXT_PAINT_VGRADUATION;

    static
    {
        // Round caps let a lone sample drawn with drawPoint appear as a round dot of the stroke
        // width.
        CURVE_PAINT.setAntiAlias(true);
        CURVE_PAINT.setStyle(Paint.Style.STROKE);
        CURVE_PAINT.setStrokeWidth(4);
        CURVE_PAINT.setStrokeCap(Paint.Cap.ROUND);
        CURVE_PAINT.setStrokeJoin(Paint.Join.ROUND);
        CURVE_PAINT.setColor(CURVE_COLOR);

        LINES_PAINT = new Paint();
        LINES_PAINT.setAntiAlias(true);
        LINES_PAINT.setStyle(Paint.Style.STROKE);
        LINES_PAINT.setStrokeWidth(2);
        LINES_PAINT.setColor(LINE_COLOR);
        LINES_PAINT.setAlpha(LINE_ALPHA);

        // A Paint built from another starts with all of its settings, so the paints below inherit
        // anti-aliasing, colour and style, and the text paints also inherit right alignment unless
        // changed.
        LINES_SELECT_PAINT = new Paint(LINES_PAINT);
        LINES_SELECT_PAINT.setColor(LINE_SELECT_COLOR);
        // setAlpha must follow setColor, because setColor replaces the alpha as well; here it
        // raises the zero-alpha selection colour to fully opaque.
        LINES_SELECT_PAINT.setAlpha(LINE_SELECT_ALPHA);

        POINT_SELECT_PAINT = new Paint(LINES_SELECT_PAINT);
        POINT_SELECT_PAINT.setStrokeWidth(8);

        TEXT_PAINT_SMALL = new Paint();
        TEXT_PAINT_SMALL.setAntiAlias(true);
        TEXT_PAINT_SMALL.setStyle(Paint.Style.FILL);
        TEXT_PAINT_SMALL.setColor(TEXT_COLOR);
        TEXT_PAINT_SMALL.setTextSize(SMALL_FONT_SIZE);
        TEXT_PAINT_SMALL.setTextAlign(Paint.Align.RIGHT);

        // Half of ascent plus descent; ascent is negative, so subtracting this value from a y
        // places the baseline so the glyphs are centred on that y.
        TEXT_SHIFT_SMALL = (TEXT_PAINT_SMALL.ascent() + TEXT_PAINT_SMALL.descent()) / 2;

        TEXT_PAINT_LARGE = new Paint(TEXT_PAINT_SMALL);
        TEXT_PAINT_LARGE.setTextSize(LARGE_FONT_SIZE);
        TEXT_PAINT_LARGE.setTypeface(Typeface.DEFAULT_BOLD);

        TEXT_PAINT_MEDIUM = new Paint(TEXT_PAINT_SMALL);
        TEXT_PAINT_MEDIUM.setTextSize(MEDIUM_FONT_SIZE);
        TEXT_PAINT_MEDIUM.setTypeface(Typeface.DEFAULT_BOLD);

        // Half the large font's descent, used to lift the current value's baseline in onDraw.
        TEXT_SHIFT_LARGE = TEXT_PAINT_LARGE.descent() / 2;

        TEXT_PAINT_SMALL_UNIT = new Paint(TEXT_PAINT_SMALL);
        TEXT_PAINT_SMALL_UNIT.setTextSize(SMALL_UNIT_FONT_SIZE);
        TEXT_PAINT_SMALL_UNIT.setTypeface(Typeface.DEFAULT_BOLD);

        // Time labels are centred under their ticks, while value labels stay right-aligned against
        // the left axis.
        TEXT_PAINT_HGRADUATION = new Paint(TEXT_PAINT_SMALL);
        TEXT_PAINT_HGRADUATION.setTextSize(GRADUATION_FONT_SIZE);
        TEXT_PAINT_HGRADUATION.setTextAlign(Paint.Align.CENTER);
        TEXT_PAINT_VGRADUATION = new Paint(TEXT_PAINT_SMALL);
        TEXT_PAINT_VGRADUATION.setTextSize(GRADUATION_FONT_SIZE);
        TEXT_PAINT_VGRADUATION.setTextAlign(Paint.Align.RIGHT);
    }

    // paddings left and bottom
    private static final int VDASH_SIZE = 5;

    /**
     * Left margin holding the value labels: four digits plus a gap. initFontSize recomputes it
     * after the font sizes change.
     */
    private static float DECORATION_LEFT_PADDING = TEXT_PAINT_VGRADUATION.measureText(MAX_SIZE_STRING) + DECORATION_SMALL_PADDING;

    /**
     * Bottom margin holding one tick dash and one line of time labels below the plot.
     */
    private static float DECORATION_BOTTOM_PADDING = VDASH_SIZE + TEXT_PAINT_HGRADUATION.getTextSize() + TEXT_PAINT_HGRADUATION.descent();

    /**
     * Scratch points shared by all instances; each valueToCoordinates call overwrites them, so a
     * value read from them holds only until the next such call.
     */
    private final static PointF POINT = new PointF();

    private final static PointF PREV = new PointF();

    /**
     * Reused path for the curve; onDraw resets it before building each frame's curve.
     */
    private final static Path PATH = new Path();

    /**
     * Attributes
     */
    private List<DataPoint> mPointList;
    /**
     * Time-axis layout per MultiScaleDataType, filled by initHGraduationList.
     */
    private HashMap<MultiScaleDataType, HGraduation> hgraduationList = new HashMap<>(8);
    /**
     * Value-axis layouts keyed by total value range; SparseArray keeps keys in ascending order,
     * which the search in updateMinMax walks through.
     */
    private SparseArray<VGraduation> vgraduationList = new SparseArray<>(8);
    /**
     * True from setDataType until onDataSourceChanged; while set, the curve, the axis labels and
     * the current value are not drawn.
     */
    private boolean mDataLoading;
    /**
     * Left-edge time and width of the time axis in milliseconds, both set in updateMinMax.
     */
    private long mDataMinTime;
    private long mDataTimeRange;
    /**
     * Smallest and largest values in the data after conversion and rounding, or INVALID_VALUE when
     * unknown.
     */
    private float mDataMinValue;
    private float mDataMaxValue;
    /**
     * Smallest value range the axis may use, and a fixed top for the axis where -500 means the top
     * is derived from the data.
     */
    private int mDataMinRange;
    private int mDataMaxLimit;
    private String mUnitString;
    private boolean mUnitSmall;
    /**
     * Axis bounds chosen in updateMinMax; mGraphMaxValue minus mGraphMinValue equals
     * mGraphValueRange once data is loaded.
     */
    private int mGraphMinValue;
    private int mGraphMaxValue;
    private int mGraphValueRange;
    /**
     * Value between adjacent grid lines, count of grid lines, and how many lines apart labels are
     * drawn (2 means every other line).
     */
    private int mGraphValueStep;
    private int mGraphNumberLines;
    private int mGraphGradRecur;
    private NumberFormat mDisplayedNumbersFormat;
    /**
     * 10 raised to the number of displayed decimals, used by roundValue.
     */
    private float mRoundFactor;
    private MultiScaleDataSource mDataSource;
    /**
     * Time-axis layout for the current data type, set by setDataType and read in
     * drawDecorationLines.
     */
    private HGraduation mHGraduation;
    /**
     * Index into mPointList of the selected point, or -1 for none.
     */
    private int mPointSelected;
    private Context mContext;
    private CurvePointSelectedListener mCurvePointSelectedListener;
    /**
     * Size stored by onMeasure and used for all layout maths in drawing and hit testing.
     */
    private int mViewWidth;
    private int mViewHeight;

    DataLoadingListener mDataLoadingListener;
    private GestureDetector mDetector;

    /*
    interface to report selected point on view
     */
    public interface CurvePointSelectedListener {

        /**
         * lineX is the view x of the selected point, or -1 with null strings when the selection is
         * cleared; lineY1 is the top of the plot.
         */
        void onCurvePointSelected(View v, int lineX, int lineY1, String value, String day, String time);

    }

    public interface DataLoadingListener {

        /**
         * padding holds the insets of the plot area within the view, as filled by getPadding.
         */
        void onDataLoading(View v, boolean isLoading, Rect padding);

    }

    /**
     * A time-axis layout: mNumber tick intervals of mStep units each, labelled with one of the
     * FORMAT_ constants.
     */
    private class HGraduation {

        int mNumber;
        int mStep;
        TimeUnit mUnit;
        int mFormat;

        public HGraduation(int number, int step, TimeUnit unit, int format) {
            mNumber = number;
            mStep = step;
            mUnit = unit;
            mFormat = format;
        }

    }

    /**
     * A value-axis layout: line count, value between adjacent lines, and label recurrence.
     */
    private class VGraduation {

        int mNumber;
        int mStep;
        int mRecur;

        public VGraduation(int number, int step, int recur) {
            mNumber = number;
            mStep = step;
            mRecur = recur;
        }

    }

    /**
     * Tick interval counts used by initHGraduationList for the time axis.
     */
    private static final int TIME_GRADUATION = 6;
    private static final int WEEK_GRADUATION = 7;
    private static final int MONTH_GRADUATION = 6;

    private final static int FORMAT_DAY = 0;
    private final static int FORMAT_HOUR = 1;
    private final static int FORMAT_HOUR_MINUTE = 2;
    /**
     * Constructors
     */

    public MultiScaleHistoryCurveView(Context context) {
        this(context, null);
    }

    public MultiScaleHistoryCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiScaleHistoryCurveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mCurvePointSelectedListener = null;
        // Sets the number format and mRoundFactor before any value is rounded or formatted.
        setDisplayedValuesDecimals(0);
        // A max limit of -500 means the axis top will be derived from the data.
        setDataParams(DEFAULT_AMPLITUDE, -500, "", false);
        mPointSelected = -1;
        // Fonts are set first because the margins and text shifts are measured with these paints.
        initFontSize();
        initHGraduationList();
        initVGraduationList();
        // The grid starts with the default layout so onDraw can draw an empty grid before data
        // arrives; drawDecorationLines divides by mGraphNumberLines - 1, so this count must stay
        // above 1.
        mGraphNumberLines = vgraduationList.get(DEFAULT_AMPLITUDE).mNumber;
        mGraphGradRecur = vgraduationList.get(DEFAULT_AMPLITUDE).mRecur;
        mDataLoadingListener = null;
        mDetector = new GestureDetector(mContext, this);
        // With long press off, a held finger keeps producing onScroll calls, so the selection
        // follows the drag.
        mDetector.setIsLongpressEnabled(false);
    }

    /**
     * Must be called before setDataType, which uses the source; it also registers this view to
     * receive onDataSourceChanged.
     */
    public void setDataSource(MultiScaleDataSource dataSource) {
        mDataSource = dataSource;
        mDataSource.setListener(this);
    }

    /**
     * Fixing both minimum and maximum fraction digits makes every value show exactly that many
     * decimals, e.g. 2 gives 21.00; values read from the source are also rounded to this
     * precision.
     */
    public void setDisplayedValuesDecimals(int decimals) {
        mDisplayedNumbersFormat = NumberFormat.getInstance(Locale.getDefault());
        mDisplayedNumbersFormat.setMaximumFractionDigits(decimals);
        mDisplayedNumbersFormat.setMinimumFractionDigits(decimals);
        mRoundFactor = (float)Math.pow(10, decimals);
    }

    /**
     * Asks the source for the new span and enters the loading state; drawing leaves out data until
     * onDataSourceChanged clears mDataLoading.
     */
    public void setDataType(MultiScaleDataType dataType) {
        mHGraduation = hgraduationList.get(dataType);
        mDataSource.requestDataType(dataType);
        mDataLoading = true;
        if (mDataLoadingListener != null) {
            Rect padding = new Rect();
            getPadding(padding);
            mDataLoadingListener.onDataLoading(this, mDataLoading, padding);
        }
        postInvalidate();
    }

    /**
     * Only stores the values; they take effect at the next updateMinMax, which runs when the
     * points are reloaded.
     */
    public void setDataParams(int minRange, int maxLimit, String unit, boolean small) {
        mDataMinRange = minRange;
        mDataMaxLimit = maxLimit;
        mUnitString = unit;
        mUnitSmall = small;
    }

    public void setCurvePointSelectedListener(CurvePointSelectedListener listener) {
        mCurvePointSelectedListener = listener;
    }

    /**
     * Clears the selection and redraws without telling the CurvePointSelectedListener, unlike
     * unselectPoint.
     */
    public void unSelect() {
        if (mPointSelected != -1) {
            mPointSelected = -1;
            postInvalidate();
        }
    }

    public void setDataLoadingListener (DataLoadingListener listener) {
        mDataLoadingListener = listener;
    }

    /**
     * Padding is not subtracted; the layout maths in onDraw works on the whole measured size.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int hSize = View.MeasureSpec.getSize(heightMeasureSpec);

        switch (wMode) {
            case View.MeasureSpec.AT_MOST:
                // AT_MOST caps at the default, so a 1080 px limit gives 400 px while a 300 px
                // limit gives 300 px.
                mViewWidth = Math.min(wSize, DEFAULT_VIEW_WIDTH);
                break;
            case View.MeasureSpec.EXACTLY:
                mViewWidth = wSize;
                break;
            case View.MeasureSpec.UNSPECIFIED:
            default:
                mViewWidth = DEFAULT_VIEW_WIDTH;
                break;
        }

        switch (hMode) {
            case View.MeasureSpec.AT_MOST:
                mViewHeight = Math.min(hSize, DEFAULT_VIEW_HEIGHT);
                break;
            case View.MeasureSpec.EXACTLY:
                mViewHeight = hSize;
                break;
            case View.MeasureSpec.UNSPECIFIED:
            default:
                mViewHeight = DEFAULT_VIEW_HEIGHT;
                break;
        }

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    /**
     * Rebuilds the display list when none exists or when the source reports new points;
     * getAndClearDirty resets the flag, so one rebuild follows each change.
     */
    private void ensurePointList() {
        if (mPointList == null || mDataSource.getAndClearDirty()) {
            // The list can come back null; then conversion is skipped, updateMinMax does nothing,
            // and a rebuild is tried again on the next draw.
            mPointList = CollectionUtils.emptyToNull(mDataSource.getPoints());

            // temp values round and converted
            if ((mPointList != null) && (!mPointList.isEmpty())) {
                // New DataPoint objects are built, so the source's own list is not altered.
                List<DataPoint> pointList = new ArrayList();

                for (DataPoint point : mPointList) {
                    // Negative raw values become INVALID_VALUE; others go through the source's
                    // converter and are rounded to the displayed decimals, so the curve shows what
                    // the labels print.
                    float value = (point.getValue() >= 0) ? roundValue(convertValue(point.getValue())) : INVALID_VALUE;
                    pointList.add(new DataPoint(point.getTime(), value));
                }
                mPointList = pointList;
            }

            updateMinMax();
        }
    }

    private void updateMinMax() {

        if (mPointList != null) {

            // The right edge is now, or the latest sample time if that lies later; the left edge
            // is the requested span before it.
            long maxTime = System.currentTimeMillis();
            long latestTime = mDataSource.getLatestTimeInData();
            if (latestTime > maxTime) {
                maxTime = latestTime;
            }
            mDataTimeRange = mDataSource.getRequestedTimeRange();
            mDataMinTime = maxTime - mDataTimeRange;

            // temp values round and converted
            mDataMinValue = (mDataSource.getMinValueInData() >= 0) ? roundValue(convertValue(mDataSource.getMinValueInData())) : INVALID_VALUE;

            mDataMaxValue = (mDataSource.getMaxValueInData() >= 0) ? roundValue(convertValue(mDataSource.getMaxValueInData())) : INVALID_VALUE;

            if (mDataMinValue != INVALID_VALUE && mDataMaxValue != INVALID_VALUE) {

                // Starts at the largest key; the loop keeps the smallest key not below the data
                // amplitude. Example: min 18, max 23, min range 6: amplitude is 6, medium value
                // 21, key 6 is chosen (step 1, 7 lines). Amplitudes above 300 keep 300.
                int minGraphAmplitude = 300; // max amplitude
                // Adding 0.5 before rounding measures from the max rounded up: 22.2 gives 23, and
                // a whole 23 gives 24.
                float dataAmplitude = Math.round(mDataMaxValue + 0.5f) - mDataMinValue;
                float dataMediumValue = mDataMinValue + dataAmplitude/2;
                // Small spreads are widened to mDataMinRange for the key search; the medium value
                // was computed beforehand, so the centre stays on the data.
                if (dataAmplitude <= mDataMinRange) {
                    dataAmplitude = mDataMinRange;
                }
                // smallest graduated amplitude holding the data
                for (int i = 0; i < vgraduationList.size(); i++) {
                    int k = vgraduationList.keyAt(i);
                    if ((k >= dataAmplitude) && (k <= minGraphAmplitude)) {
                        minGraphAmplitude = k;
                    }
                }

                mGraphValueRange = minGraphAmplitude;
                mGraphValueStep = vgraduationList.get(mGraphValueRange).mStep;
                mGraphNumberLines = vgraduationList.get(mGraphValueRange).mNumber;
                mGraphGradRecur = vgraduationList.get(mGraphValueRange).mRecur;
                // A fixed top keeps the chosen range below mDataMaxLimit whatever the data holds.
                if (mDataMaxLimit != -500) {
                    mGraphMaxValue = mDataMaxLimit;
                } else {
                    // Centres the range on the data's medium value and snaps the top down to a
                    // multiple of the step; mGraphValueRange/2 is integer division. With the
                    // numbers above, (int)((3 + 21 + 0.5) / 1) gives a top of 24 and an axis of 18
                    // to 24.
                    mGraphMaxValue = (int) ((mGraphValueRange/2 + dataMediumValue + 0.5f) / mGraphValueStep) * mGraphValueStep;
                }
                mGraphMinValue = mGraphMaxValue - mGraphValueRange;

            } else {

                // With no valid bounds the axis falls back to -3 to 3 on the default 6-unit
                // layout.
                mDataMinValue = INVALID_VALUE;
                mDataMaxValue = INVALID_VALUE;
                mGraphMinValue = -3;
                mGraphMaxValue = 3;
                mGraphValueRange = DEFAULT_AMPLITUDE;
                mGraphValueStep = vgraduationList.get(DEFAULT_AMPLITUDE).mStep;
                mGraphNumberLines = vgraduationList.get(DEFAULT_AMPLITUDE).mNumber;
                mGraphGradRecur = vgraduationList.get(DEFAULT_AMPLITUDE).mRecur;

            }
        }
    }

    /**
     * Stops the source's automatic updates while detached; onDraw turns them back on at the next
     * draw.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mDataSource != null) {
            mDataSource.setAutoUpdate(false);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Holding off parent interception from down to up keeps a scrolling parent from taking the
     * drag used for selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }

        // The detector sees every event; the superclass handles only what the detector does not
        // consume.
        return (mDetector.onTouchEvent(ev) ? true : super.onTouchEvent(ev));
    }

    /**
     * Returning true keeps the detector reporting onScroll for the rest of the same gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        selectPoint(e.getX());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Selects the point under the finger's current position, not where the drag began.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        selectPoint(e2.getX());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Finds the point whose column contains x, with x measured from the plot's left edge. Columns
     * run from one valid point's x to the next valid point's x; the first starts at the left edge
     * and the last ends at areaWidth. Invalid points are skipped as boundaries, so their span
     * joins the preceding column, and a column owned by an invalid point gives -1. A hit also
     * posts a redraw.
     */
    private int pointForCoordinates (float x, float areaWidth, float areaHeight) {
        if (mPointList == null) return -1;

        int found = 0;
        int count = mPointList.size();
        // At mDataMinTime the x is 0, so the first column starts at the plot's left edge; only
        // PREV.x is used afterwards.
        valueToCoordinates(mGraphMinValue, mDataMinTime, areaWidth, areaHeight, PREV);

        for(int i = 1; i <= count; i++) {
            if (i < count) {
                DataPoint point = mPointList.get(i);
                if (point.getValue() != INVALID_VALUE) {
                    valueToCoordinates(point.getValue(), point.getTime(), areaWidth, areaHeight, POINT);
                } else {
                    continue;
                }
            } else {
                // Past the last point a boundary at the right edge closes the last column.
                POINT.x = areaWidth;
                POINT.y = areaHeight;
            }
            if (x >= PREV.x && x < POINT.x) {
                if (mPointList.get(found).getValue() == INVALID_VALUE) {
                    found = -1;
                }
                postInvalidate();
                return found;
            }
            found = i;
            PREV.x = POINT.x;
        }

        // An empty list, or an x left of 0 or at or past areaWidth, gives -1.
        return -1;
    }

    private void selectPoint(float x) {
        // Widths match those in onDraw so the hit test uses the same geometry as the drawn curve.
        float areaWidth = mViewWidth - TEXT_PAINT_LARGE.measureText(MAX_SIZE_STRING) - DECORATION_PADDING - DECORATION_LEFT_PADDING;
        float areaHeight = mViewHeight - DECORATION_PADDING - DECORATION_BOTTOM_PADDING;
        // Converts the view x to plot coordinates by removing the left margin.
        int point = pointForCoordinates(x-DECORATION_LEFT_PADDING, areaWidth, areaHeight);
        if (point != -1) {
            // The listener is called only when the selection changes, so a drag within one column
            // reports once.
            if (point != mPointSelected) {
                if (mCurvePointSelectedListener != null) {
                    DataPoint selected = mPointList.get(point);
                    // Display value and horizontal position if a point is selected
                    valueToCoordinates(selected.getValue(), selected.getTime(), areaWidth, areaHeight, POINT);
                    int X = (int) (POINT.x + DECORATION_LEFT_PADDING);
                    String value = String.format("%s%s", formatValue(selected.getValue()), mUnitString);
                    String date;
                    // Samples from the start of day 0 on are labelled today, those from the start
                    // of day 1 on yesterday, and older ones with a d MMM date.
                    if (selected.getTime() >= TimeFormat.getStartTimeOfDay(0)) {
                        date = mContext.getString(R.string.today);
                    } else if (selected.getTime() >= TimeFormat.getStartTimeOfDay(1)) {
                        date = mContext.getString(R.string.yesterday);
                    } else {
                        date = getTimeString(selected.getTime(), FORMAT_DAY, false);
                    }
                    // Full hour and minute, with the AM/PM marker where the 12-hour clock is used,
                    // in lower case.
                    String time = getTimeString(selected.getTime(), FORMAT_HOUR_MINUTE, false).toLowerCase();
                    mCurvePointSelectedListener.onCurvePointSelected(this, X, DECORATION_PADDING, value, date, time);
                }
                mPointSelected = point;
            }
        } else {
            // Moving off every valid column clears the selection and tells the listener.
            unselectPoint();
        }
    }

    /**
     * Notifies the listener with -1 and null strings even when nothing was selected.
     */
    private void unselectPoint() {
        mPointSelected = -1;
        postInvalidate();
        if (mCurvePointSelectedListener != null) {
            mCurvePointSelectedListener.onCurvePointSelected(this, -1, 0, null, null, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i = 0;

        // Each draw keeps auto update on and reloads the points if the source changed, so the
        // scale fields are current before anything is drawn.
        if (mDataSource != null) {
            mDataSource.setAutoUpdate(true);
            ensurePointList();
        }

        canvas.translate(0.0f, 0.0f);
        canvas.drawColor(BACKGROUND_COLOR);

        // Built before the grid so the min and max labels reflect this draw's loading state and
        // bounds.
        String minValueString = getMinValueString();
        String maxValueString = getMaxValueString();
        String currentValueString = getCurrentValueString();

        float textArea = TEXT_PAINT_LARGE.measureText(MAX_SIZE_STRING);
        float xstart = DECORATION_LEFT_PADDING;
        float ystart = DECORATION_PADDING;
        // The plot runs from the left margin to xend; the textArea-wide column right of it holds
        // the current value, and yend leaves room for time labels.
        float xend = mViewWidth - DECORATION_PADDING - textArea;
        float yend = mViewHeight - DECORATION_BOTTOM_PADDING;
        float areaWidth = mViewWidth - textArea - DECORATION_PADDING - DECORATION_LEFT_PADDING;
        float areaHeight = mViewHeight - DECORATION_PADDING - DECORATION_BOTTOM_PADDING;
        // The grid is drawn in the loading state too; the returned gap between grid lines places
        // the min and max labels.
        float vOffset = drawDecorationLines(canvas, xstart, xend, ystart, yend);

        drawMinMaxValue(canvas, minValueString, maxValueString, xend, ystart, yend, vOffset);

        if (!mDataLoading) {
            // Draw the points or the curve
            int count = getPointCount();
            // A single sample cannot form a line, so it is drawn as a dot of the curve width; an
            // invalid one draws nothing.
            if (count == 1) {
                // Only one point : draw a point.
                DataPoint p0 = mPointList.get(0);
                if (p0.getValue() != INVALID_VALUE) {
                    valueToCoordinates(p0.getValue(), p0.getTime(), areaWidth, areaHeight, POINT);
                    // Canvas y grows downward, so the value's height is subtracted from yend.
                    canvas.drawPoint(POINT.x + xstart, yend - POINT.y, CURVE_PAINT);
                }
            } else if (count > 1) {
                // More than one point, draw the curve.
                PATH.reset();
                DataPoint p0 = mPointList.get(0);
                // An invalid first point gets no moveTo here; the first valid point then starts a
                // subpath through the moveTo branch below.
                if (p0.getValue() != INVALID_VALUE) {
                    valueToCoordinates(p0.getValue(), p0.getTime(), areaWidth, areaHeight, POINT);
                    PATH.moveTo(POINT.x + xstart, yend - POINT.y);
                }
                for (i = 1; i < count; i++) {
                    DataPoint pi = mPointList.get(i);
                    if (pi.getValue() == INVALID_VALUE) {
                        continue;
                    }
                    valueToCoordinates(pi.getValue(), pi.getTime(), areaWidth, areaHeight, POINT);
                    // A point joins the previous one only if that one is valid; after a gap it
                    // starts a new subpath, so missing samples break the curve.
                    if (mPointList.get(i-1).getValue() != INVALID_VALUE) {
                        PATH.lineTo(POINT.x + xstart, yend - POINT.y);
                    } else {
                        PATH.moveTo(POINT.x + xstart, yend - POINT.y);
                    }
                }
                canvas.drawPath(PATH, CURVE_PAINT);
            }

            // Draws a vertical marker from just above the plot top down to the axis, and a ring on
            // the selected value.
            if (mPointSelected != -1) {
               // A point is selected
                DataPoint p0 = mPointList.get(mPointSelected);
                valueToCoordinates(p0.getValue(), p0.getTime(), areaWidth, areaHeight, POINT);
                canvas.drawLine(xstart + POINT.x, ystart - (VDASH_SIZE - 1), xstart + POINT.x, yend, LINES_SELECT_PAINT);
                canvas.drawCircle(POINT.x + xstart, yend - POINT.y, VDASH_SIZE - 1, POINT_SELECT_PAINT);
            }

            // Small and large font baseline positions
            float textShift = (int) ((yend - ystart - TEXT_PAINT_LARGE.getTextSize()) / 2);
            // xend + textArea + DECORATION_PADDING equals mViewWidth; the right-aligned paints
            // draw each part ending at posX, and posX moves left by each part's width.
            float posX = xend + textArea + DECORATION_PADDING;
            float posY = yend - textShift - TEXT_SHIFT_LARGE;

            // look for Unit in currentValueString
            int posUnit = mUnitString.isEmpty() ? -1 : currentValueString.indexOf(mUnitString);
            // look for . or , in currentValueString
            int posDot = currentValueString.indexOf(".");
            if (posDot < 0) {
                posDot = currentValueString.indexOf(",");
            }

            // Text narrower than textArea is shifted left by half the gap to centre it in the
            // column; wider text stays flush right and extends left.
            if (posUnit < 0) {
                if (posDot < 0) {
                    // no unit
                    float textSize = TEXT_PAINT_LARGE.measureText(currentValueString);
                    if (textSize < textArea) {
                        posX -= ((textArea - textSize) / 2);
                    }
                    canvas.drawText(currentValueString, posX, posY, TEXT_PAINT_LARGE);
                } else {
                    // no unit but float
                    String decPart = currentValueString.substring(posDot);
                    String intPart = currentValueString.substring(0, posDot);
                    float decSize = TEXT_PAINT_SMALL_UNIT.measureText(decPart);
                    float textSize = TEXT_PAINT_LARGE.measureText(intPart);
                    if (textSize + decSize < textArea) {
                        posX -= ((textArea - textSize - decSize) / 2);
                    }
                    canvas.drawText(decPart, posX, posY, TEXT_PAINT_SMALL_UNIT);
                    posX -= decSize;
                    canvas.drawText(intPart, posX, posY, TEXT_PAINT_LARGE);
                }
            } else {
                // unit but no float
                Paint unitPaint = mUnitSmall ? TEXT_PAINT_SMALL_UNIT : TEXT_PAINT_LARGE;
                float unitSize = unitPaint.measureText(mUnitString);
                if (posDot < 0) {
                    String intPart = currentValueString.substring(0, posUnit);
                    float textSize = TEXT_PAINT_LARGE.measureText(intPart);
                    if (textSize + unitSize < textArea) {
                        posX -= ((textArea - textSize - unitSize) / 2);
                    }
                    canvas.drawText(mUnitString, posX, posY, unitPaint);
                    posX -= unitSize;
                    canvas.drawText(intPart, posX, posY, TEXT_PAINT_LARGE);
                } else {
                    // unit and float
                    String decPart = currentValueString.substring(posDot, posUnit);
                    String intPart = currentValueString.substring(0, posDot);
                    float decSize = TEXT_PAINT_SMALL_UNIT.measureText(decPart);
                    float textSize = TEXT_PAINT_LARGE.measureText(intPart);
                    if (textSize + decSize + unitSize < textArea) {
                        posX -= ((textArea - textSize - decSize - unitSize) / 2);
                    }
                    canvas.drawText(mUnitString, posX, posY, unitPaint);
                    posX -= unitSize;
                    canvas.drawText(decPart, posX, posY, TEXT_PAINT_SMALL_UNIT);
                    posX -= decSize;
                    canvas.drawText(intPart, posX, posY, TEXT_PAINT_LARGE);
                }
            }
        }
    }

    /**
     * Get text string for current value
     */
    private String getCurrentValueString() {
        // Shows the placeholder unless the source has a current value that is not negative; a
        // value goes through the same conversion and rounding as the points.
        String currentValueString = UNKNOWN_VALUE_STRING;

        if (mDataSource != null && mDataSource.hasCurrentValue() && mDataSource.getCurrentValue() >= 0) {
            currentValueString = formatValue(roundValue(convertValue(mDataSource.getCurrentValue())));
            currentValueString = String.format("%s%s", currentValueString, mUnitString);
        }
        return currentValueString;
    }

    /**
     * Get text string for Min Value
     */
    private String getMinValueString() {
        String minValueString = MIN_VALUE_STRING + UNKNOWN_VALUE_STRING;

        // Before data and while loading the label keeps the placeholder; drawMinMaxValue relies on
        // both forms starting with the same prefix.
        if (mDataSource != null && mPointList != null && !mDataLoading) {
            minValueString = String.format("%s%s%s", MIN_VALUE_STRING, formatValue(mDataMinValue), mUnitString);
        }
        return minValueString;
    }

    /**
     * Get text string for Max Value
     */
    private String getMaxValueString() {
        String maxValueString = MAX_VALUE_STRING + UNKNOWN_VALUE_STRING;

        if (mDataSource != null && mPointList != null && !mDataLoading) {
            maxValueString = String.format("%s%s%s", MAX_VALUE_STRING, formatValue(mDataMaxValue), mUnitString);
        }
        return maxValueString;
    }

    /**
     * Draws min and max values
     */
    private void drawMinMaxValue(Canvas canvas, String minValueString, String maxValueString, float x, float y1, float y2, float vOffset) {
        String minString, maxString;
        float textShift;
        float textPosX;
        // Cutting at the prefix length separates the value from its label so they are drawn in
        // different fonts; this works for the placeholder form too.
        maxString = maxValueString.substring(MAX_VALUE_STRING.length());
        // Subtracting the negative TEXT_SHIFT_SMALL lowers the baseline so the max label is
        // centred half a grid gap below the plot top.
        textShift = (vOffset / 2) - TEXT_SHIFT_SMALL;
        // The right edge is set so label, value and padding start just right of x; right alignment
        // then draws the value first and the label to its left.
        textPosX = x + (TEXT_PAINT_SMALL.measureText(MAX_VALUE_STRING)
                + TEXT_PAINT_MEDIUM.measureText(maxString) + DECORATION_PADDING);
        canvas.drawText(maxString, textPosX, y1 + textShift, TEXT_PAINT_MEDIUM);
        textPosX -= TEXT_PAINT_MEDIUM.measureText(maxString);
        canvas.drawText(maxValueString.substring(0, MAX_VALUE_STRING.length()), textPosX, y1 + textShift, TEXT_PAINT_SMALL);
        minString = minValueString.substring(MIN_VALUE_STRING.length());
        // Adding the negative shift here lowers the baseline so the min label is centred a quarter
        // grid gap above the bottom axis.
        textShift = (vOffset / 4) + TEXT_SHIFT_SMALL;
        textPosX = x + (TEXT_PAINT_SMALL.measureText(MIN_VALUE_STRING)
                + TEXT_PAINT_MEDIUM.measureText(minString) + DECORATION_PADDING);
        canvas.drawText(minString, textPosX, y2 - textShift, TEXT_PAINT_MEDIUM);
        textPosX -= TEXT_PAINT_MEDIUM.measureText(minString);
        canvas.drawText(minValueString.substring(0, MIN_VALUE_STRING.length()), textPosX, y2 - textShift, TEXT_PAINT_SMALL);
    }

    /**
     * Draws horizontal and vertical lines and graduations
     */
    private float drawDecorationLines(Canvas canvas, float x1, float x2, float y1, float y2) {

        // The lines include both the top and bottom edges, hence the minus one; e.g. 7 lines over
        // 120 px are 20 px apart.
        float vOffset = (y2 - y1) / (mGraphNumberLines - 1);
        int i;

        // horizontal lines with vertical graduations
        for (i = 0; i < mGraphNumberLines; i++) {
            float y = y1 + i*vOffset;
            // Only every mGraphGradRecur-th line gets a label, top first; line i shows
            // mGraphMaxValue - i * step, so top 24, step 1 and recur 2 read 24, 22, 20 and 18.
            if (!mDataLoading && mPointList != null && (i % mGraphGradRecur == 0)) {
                String vGraduationStr = String.valueOf(mGraphMaxValue - i*mGraphValueStep);
                canvas.drawText(vGraduationStr, x1 - DECORATION_SMALL_PADDING, y - TEXT_SHIFT_SMALL, TEXT_PAINT_VGRADUATION);
            }
            canvas.drawLine(x1, y, x2, y, LINES_PAINT);
        }
        // vertical line
        canvas.drawLine(x1, y1, x1, y2, LINES_PAINT);

        if (!mDataLoading && mPointList != null) {
            // vertical lines with horizontal graduations
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            long dayStep = TimeUnit.DAYS.toMillis(1);
            // Milliseconds from the left edge to the next local midnight: a left edge at 22:00
            // local time gives two hours. An edge exactly at midnight gives a full day, so no line
            // sits on the edge itself.
            long localOffset = dayStep - ((mDataMinTime + tz.getOffset(mDataMinTime)) % dayStep);
            // For hour-based types each step adds the change in UTC offset across that day, so
            // lines stay on local midnight over a daylight-saving change; day formats step a plain
            // 24 hours.
            for (long l = localOffset; l < mDataTimeRange; l += dayStep + ((mHGraduation.mFormat != FORMAT_DAY) ?
                    tz.getOffset(mDataMinTime + l) - tz.getOffset(mDataMinTime + l + dayStep) : 0)) {
                float x = x1 + distanceForTime(l, x2 - x1);
                canvas.drawLine(x, y1, x, y2, LINES_PAINT);
            }

            // Tick interval in milliseconds, e.g. 4 hours for LAST_DAY.
            long hStep = mHGraduation.mUnit.toMillis(mHGraduation.mStep);
            // Except for hour-minute labels, the UTC offset modulo the step is added so ticks fall
            // on local multiples of the step.
            long localMinTime = mDataMinTime + ((mHGraduation.mFormat != FORMAT_HOUR_MINUTE) ?
                    tz.getOffset(mDataMinTime) % hStep : 0);

            // Time to the first tick after the left edge: with a 4-hour step and a local edge at
            // 13:30 the remainder is 1:30, the offset 2:30, and the first tick lands at 16:00. An
            // edge already on a boundary puts the first tick a full step in.
            long offset = hStep - localMinTime % hStep;
            float startOffset =  x1 + distanceForTime(offset, x2 - x1);
            // Ticks are spaced by plot width over mNumber; at most mNumber + 1 are drawn, and the
            // first one past x2 ends the loop.
            float hOffset = (x2 - x1)/ mHGraduation.mNumber;
            for (i = 0; i < mHGraduation.mNumber+1; i++) {
                float x = startOffset + i*hOffset;
                if (x > x2) break;
                canvas.drawLine(x, y2, x, y2 + VDASH_SIZE, LINES_PAINT);
                long l = mDataMinTime + offset + i*hStep;
                String hGraduationStr = getTimeString(l, mHGraduation.mFormat, true).toLowerCase();
                // The baseline works out to y2 + VDASH_SIZE + text size, placing each centred
                // label just below its tick.
                canvas.drawText(hGraduationStr, x, y2 + DECORATION_BOTTOM_PADDING - TEXT_PAINT_HGRADUATION.descent(), TEXT_PAINT_HGRADUATION);
            }
        }
        return vOffset;
    }

    /**
     * Helpers
     */

    private void valueToCoordinates(float value, long timeInMillis, float areaWidth, float areaHeight, PointF result) {
        result.x = ((timeInMillis - mDataMinTime) * areaWidth) / mDataTimeRange;
        result.y = ((value - mGraphMinValue) * areaHeight) / mGraphValueRange;
    }

    /**
     * Converts a duration, not a timestamp, into a horizontal distance on the same scale as
     * valueToCoordinates.
     */
    private float distanceForTime(long  timeInMillis, float areaWidth) {
        return timeInMillis * areaWidth / mDataTimeRange;
    }

    /**
     * Formats in the default locale and time zone; the hour formats follow the device's 24-hour
     * setting.
     */
    private String getTimeString(long timeInMillis, int format, boolean shorter) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        String timeText;
        switch (format) {
            case FORMAT_DAY:
                String strFormat = "d MMM";
                timeText = new SimpleDateFormat(strFormat).format(calendar.getTime());
                break;
            case FORMAT_HOUR:
                strFormat = (DateFormat.is24HourFormat(mContext)) ? "H" : "ha";
                timeText = new SimpleDateFormat(strFormat).format(calendar.getTime());
                break;
            case FORMAT_HOUR_MINUTE:
            default:
                strFormat = (DateFormat.is24HourFormat(mContext)) ? "H:mm" : "h:mma";
                timeText = new SimpleDateFormat(strFormat).format(calendar.getTime());
                // Shorter axis labels drop every capital M, so an English 12-hour label such as
                // 3:00PM becomes 3:00P before lower-casing.
                if (shorter) timeText = timeText.replace("M", "");
        }
        return timeText;
    }

    /**
     * Rounds to mRoundFactor's precision: with 10, 21.37 becomes round(213.7) / 10 = 21.4.
     */
    private float roundValue(float value) {
        return Math.round(value * mRoundFactor) / mRoundFactor;
    }

    private String formatValue(float value) {
        return mDisplayedNumbersFormat.format(value);
    }

    /**
     * Uses the source's converter when there is one; with no source or no converter the value
     * passes through unchanged.
     */
    private float convertValue(float value) {
        ValueConverter converter = null;
        if (mDataSource != null) {
            converter = mDataSource.getConverter();
        }
        return ((converter != null) ? converter.convert(value) : value);
    }

    private int getPointCount() {
        return ((mPointList != null) ? mPointList.size() : 0);
    }

    /**
     * Reads sizes from dimension resources, resets the shared paints, then recomputes the shifts
     * and margins measured with them; as these are statics, the last view built sets them for
     * every instance.
     */
    private void initFontSize() {
        SMALL_FONT_SIZE = (int) getResources().getDimension(R.dimen.history_graph_font_small_size);
        SMALL_UNIT_FONT_SIZE = (int) getResources().getDimension(R.dimen.history_graph_font_unit_size);
        LARGE_FONT_SIZE = (int) getResources().getDimension(R.dimen.history_graph_font_large_size);
        MEDIUM_FONT_SIZE = (int) getResources().getDimension(R.dimen.history_graph_font_medium_size);
        GRADUATION_FONT_SIZE = (int) getResources().getDimension(R.dimen.history_graph_font_grad_size);
        TEXT_PAINT_SMALL.setTextSize(SMALL_FONT_SIZE);
        TEXT_PAINT_SMALL_UNIT.setTextSize(SMALL_UNIT_FONT_SIZE);
        TEXT_PAINT_LARGE.setTextSize(LARGE_FONT_SIZE);
        TEXT_PAINT_MEDIUM.setTextSize(MEDIUM_FONT_SIZE);
        TEXT_PAINT_HGRADUATION.setTextSize(GRADUATION_FONT_SIZE);
        TEXT_PAINT_VGRADUATION.setTextSize(GRADUATION_FONT_SIZE);

        TEXT_SHIFT_SMALL = (TEXT_PAINT_SMALL.ascent() + TEXT_PAINT_SMALL.descent()) / 2;
        TEXT_SHIFT_LARGE = TEXT_PAINT_LARGE.descent() / 2;

        DECORATION_LEFT_PADDING = TEXT_PAINT_VGRADUATION.measureText(MAX_SIZE_STRING) + DECORATION_PADDING;
        DECORATION_BOTTOM_PADDING = VDASH_SIZE + TEXT_PAINT_HGRADUATION.getTextSize() + TEXT_PAINT_HGRADUATION.descent();
    }

    /**
     * Each entry's mNumber times mStep spans that type's period, e.g. 6 ticks of 8 hours make the
     * 48 hours of LAST_TWO_DAYS.
     */
    private void initHGraduationList() {
        hgraduationList.put(MultiScaleDataType.LAST_HOUR, new HGraduation(TIME_GRADUATION, 10, TimeUnit.MINUTES, FORMAT_HOUR_MINUTE));
        hgraduationList.put(MultiScaleDataType.LAST_TWO_HOURS, new HGraduation(TIME_GRADUATION, 20, TimeUnit.MINUTES, FORMAT_HOUR_MINUTE));
        hgraduationList.put(MultiScaleDataType.LAST_SIX_HOURS, new HGraduation(TIME_GRADUATION, 1, TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScaleDataType.LAST_TWELVE_HOURS, new HGraduation(TIME_GRADUATION, 2, TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScaleDataType.LAST_DAY, new HGraduation(TIME_GRADUATION, 4, TimeUnit.HOURS, FORMAT_HOUR));
        hgraduationList.put(MultiScaleDataType.LAST_TWO_DAYS, new HGraduation(TIME_GRADUATION, 8, TimeUnit.HOURS, FORMAT_HOUR));

        hgraduationList.put(MultiScaleDataType.LAST_WEEK, new HGraduation(WEEK_GRADUATION, 1, TimeUnit.DAYS, FORMAT_DAY));
        hgraduationList.put(MultiScaleDataType.LAST_TWO_WEEKS, new HGraduation(WEEK_GRADUATION, 2, TimeUnit.DAYS, FORMAT_DAY));
        hgraduationList.put(MultiScaleDataType.LAST_MONTH, new HGraduation(MONTH_GRADUATION, 5, TimeUnit.DAYS, FORMAT_DAY));
        hgraduationList.put(MultiScaleDataType.LAST_TWO_MONTH, new HGraduation(MONTH_GRADUATION, 10, TimeUnit.DAYS, FORMAT_DAY));
    }

    private void initVGraduationList() {
        vgraduationList.put(6, new VGraduation(WEEK_GRADUATION, 1, 2));
        vgraduationList.put(12, new VGraduation(WEEK_GRADUATION, 2, 2));
        vgraduationList.put(20, new VGraduation(5, 5, 1));
        vgraduationList.put(30, new VGraduation(WEEK_GRADUATION, 5, 2));
        vgraduationList.put(60, new VGraduation(WEEK_GRADUATION, 10, 2));
        vgraduationList.put(100, new VGraduation(5, 25, 1));
        vgraduationList.put(200, new VGraduation(5, 50, 1));
        vgraduationList.put(300, new VGraduation(WEEK_GRADUATION, 50, 2));
    }

    /**
     * Insets of the plot within the view, matching the geometry in onDraw: left margin, top
     * padding, right value column with padding, and bottom margin.
     */
    private void getPadding(Rect padding) {
        padding.left = (int) DECORATION_LEFT_PADDING;
        padding.top = DECORATION_PADDING;
        padding.right = (int) (DECORATION_PADDING + TEXT_PAINT_LARGE.measureText(MAX_SIZE_STRING));
        padding.bottom = (int) DECORATION_BOTTOM_PADDING;
    }

    /**
     * Ignores notices from any source but the attached one. Otherwise ends loading, tells the
     * loading listener, drops the selection since its index may belong to the old list, and
     * redraws; that redraw picks up the new points through ensurePointList.
     */
    @Override
    public void onDataSourceChanged(MultiScaleDataSource dataSource) {
        if (dataSource != mDataSource) {
            // not our data source
            return;
        }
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
