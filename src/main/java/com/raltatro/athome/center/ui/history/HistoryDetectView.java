/*
 * Draws one day of on/off detection history as bars along a 24-tick time axis, lets the user pick
 * a run of same-state bars by touch, and zooms or pans the time window with pinch and drag. Data
 * comes from a DataSource: setDataRange requests a day, onDataSourceChanged ends the loading
 * state, and onDraw calls ensurePointList, which merges repeated values and, when zoomed, trims
 * the points to the window. Time maps linearly to x through mDataMinTime and mDataTimeRange, which
 * updateMinMax takes from the source frame or from mAreaZoomed. Gesture handlers change
 * mZoomLevel, mAreaZoomed or the selection, then null mPointList so the next draw rebuilds it.
 * setDataSource must come before setDataRange or update, since both use mDataSource without a null
 * check.
 */
package com.raltatro.athome.center.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives GestureDetector callbacks for taps and drags, and DataSource callbacks when new data
 * arrives.
 */
public class HistoryDetectView extends View
    implements GestureDetector.OnGestureListener, DataSource.DataSourceListener{
 /*
 // ========================================================================
 // JAVADOC
 // ========================================================================
 */

 /**
 * Notifies an area has been selected.
 */
 public static interface DetectAreaSelectedListener {
  /**
  * Called when an area has been selected.
  * @param centerX the center of the area in the View, -1 mean none
  * @param state the state of this selection DETECT_ON|DETECT_OFF|DETECT_ON_OFF
  * @param when the selected day, 0 for today
  * @param time_start start time text
  * @param time_end end time text
  */
  void onDetectAreaSelected(View v, int centerX, int state, int when, String time_start, String time_end);
 }

 /**
  * Called with loading true from setDataRange and with false from onDataSourceChanged; padding
  * carries the graph insets from getPadding, so a caller can place an overlay over the graph area
  * only.
  */
 public static interface DataLoadingListener {
  void onDataLoading(View v, boolean loading, Rect padding);
 }

 /*
 // ========================================================================
 // CONSTANTS
 // ========================================================================
 */

 private static final String TAG = "HistoryDetectView";

 /** History represented in on state */
 public static final int DETECT_ON = 0;
 /** History represented in off state */
 public static final int DETECT_OFF = 1;
 /** History represented in on/off state */
 public static final int DETECT_ON_OFF = 2;

 /** Maximum data points to request, 6 per minute for 24 hours */
 private static final int MAX_POINT = 6*60*24;

 /** Number of hour graduations on the time axis */
 private static final int TIME_GRADUATION = 24;

 /** Size of the graduation ticks */
 private static final int VDASH_SIZE = 5;

 /** Default width of the View */
 private static final int DEFAULT_VIEW_WIDTH = 400;

 /** Default height of the View */
 private static final int DEFAULT_VIEW_HEIGHT = 100;

 /** Minimum width of the detect bars */
 private static final int MIN_BAR_WIDTH = 4;

 /**
  * A neighbour bar must be at least this wide (8 px) before a narrow bar may borrow space from it.
  */
 private static final float INVADABLE_MIN_WIDTH = MIN_BAR_WIDTH *2f;

 /**
  * Share of each neighbour's width that a narrow bar may take: a 50 px neighbour gives up at most
  * 5 px, and that must exceed the needed per-side compensation.
  */
 private static final float SIDE_INVADE_RATION = 0.10f;

 /** Time to handle scroll steps */
 private static final int SCROLL_STEP_TIME = 1 * 60 * 1000; // 1 min

 /*
 // ========================================================================
 // RESOURCES
 // ========================================================================
 */

 /** Small Font size, overridden from resources */
 private static int SMALL_FONT_SIZE = 20;

 /** Background color */
 private static final int BACKGROUND_COLOR = Color.TRANSPARENT;

 /** Text color */
 private static final int TEXT_COLOR = Color.WHITE;

 /** Line color */
 private static final int LINE_COLOR = Color.WHITE;

 /** Line Alpha */
 private static final int LINE_ALPHA = 79;

 /** Detect bar color */
 private static final int DETECT_BAR_COLOR = Color.WHITE;

 /** Detect multi bar color */
 private static final int DETECT_MULTIBAR_COLOR = 0xFFFF00FF;

 /** Detect on bar alpha */
 private static final int DETECT_ON_ALPHA = 0x3f;

 /** Detect off bar alpha */
 private static final int DETECT_OFF_ALPHA = 0x7f;

 /**
  * Alpha of a selected single-state run.
  */
 private static final int DETECT_SELECT_ALPHA = 0xbf;

 /**
  * Alpha of a selected run reported as DETECT_ON_OFF.
  */
 private static final int DETECT_SELECT_MULTIBAR_ALPHA = 0xdf;

 /** Detect multi bar alpha */
 private static final int DETECT_MULTIBAR_ALPHA = 0x2f;

 /**
  * Indexed as ZOOM_SCALE[mZoomLevel - 1] for levels 1 to 9. Each range divided by its sub
  * graduation is 24, matching the TIME_GRADUATION ticks (1260 / 52.5 = 24, 60 / 2.5 = 24). With
  * 210 / 52.5 = 4, a label is drawn on every fourth tick.
  */
 private static final ZoomDesc ZOOM_SCALE[] = {
  // range in minute, time graduation in minute, sub graduation
  new ZoomDesc(1260, 210, 52.5f),
  new ZoomDesc(1080, 180, 45),
  new ZoomDesc(900, 150, 37.5f),
  new ZoomDesc(720, 120, 30),
  new ZoomDesc(540, 90, 22.5f),
  new ZoomDesc(360, 60, 15),
  new ZoomDesc(240, 40, 10),
  new ZoomDesc(120, 20, 5),
  new ZoomDesc(60, 10, 2.5f)};

 /**
  * One zoom level: visible window length, labelled tick spacing and plain tick spacing, all in
  * minutes.
  */
 private static class ZoomDesc{
  int mMinuteRange;
  int mMinuteGraduation;
  float mMinuteSubGraduation;

  public ZoomDesc(int range, int timeGraduation, float subGraduation){
   mMinuteRange = range;
   mMinuteGraduation = timeGraduation;
   mMinuteSubGraduation = subGraduation;
  }
 }

 /*
 // ========================================================================
 // MEMBER
 // ========================================================================
 */

 private static final Paint TEXT_PAINT_SMALL;

 /**
  * These paints are static, so every instance shares them and any change to one affects all views.
  */
 private static final Paint LINES_PAINT;

 private static final Paint DETECT_ON_PAINT;

 private static final Paint DETECT_OFF_PAINT;

 private static final Paint DETECT_SELECT_PAINT;

 private static final Paint DETECT_MULTI_PAINT;

 private static final Paint DETECT_SELECT_MULTI_PAINT;

 /**
  * Source of points and time frame; registered with this view as its listener in setDataSource.
  */
 private DataSource mDataSource;

 /** List of data point */
 private List<DataPoint> mPointList;

 /** First data point after the zoomed range, if any */
 private DataPoint mPointAfter;

 /** Time range supported by the data */
 private long mDataTimeRange;

 /** Minimum time supported by the data */
 private long mDataMinTime;

 /** Maximum time supported by the data */
 private long mDataMaxTime;

 /** Total width of the View */
 private int mViewWidth;

 /** Total height of the View */
 private int mViewHeight;

 /** Padding of the View */
 private static float DECORATION_HPADDING;

 /** Padding of the View */
 private static float DECORATION_VPADDING;

 /** Context. */
 private Context mContext;

 /** Day */
 private int mWhen;

 /** Listener for area selection */
 private DetectAreaSelectedListener mDetectAreaSelectedListener;

 /** Index of the point selected if any, else -1 */
 private int mPointSelected;

 /**
  * Start and end indices into mPointList of the same-state run around the picked bar. Filled by
  * areaForPoint, and meaningful only while mPointSelected is not -1 and the list has not been
  * rebuilt.
  */
 private final AreaSelected mAreaSelected = new AreaSelected();

 /**
  * Zoomed window as hour and minute of the day. Set by onScale, shifted by onScroll, and read by
  * updateMinMax and drawFrame.
  */
 private final AreaZoomed mAreaZoomed = new AreaZoomed();

 /**true if data are being loaded */
 private boolean mDataLoading;

 /** Callback for data loading */
 private DataLoadingListener mDataLoadingListener;

 /** true if zoomed, else false */
 private boolean mZoomed;

 /* Pre-allocated points */
 private static final PointF POINT;
 /**
  * Shared scratch points. getCurrentBarWidth writes POINT and NEXT, getNextBarWidth reads NEXT,
  * and getPreviousBarWidth reads POINT and writes PREV, so callers must run them in that order for
  * each bar.
  */
 private static final PointF PREV;
 private static final PointF NEXT;
 private static final PointF NEXT_NEXT;

 /** Accumulated scroll time offset */
 private long mScrollTimeOffset;

 /** Current zoom level, 0 when not zoomed */
 private int mZoomLevel;

 /**For detecting gesture */
 private GestureDetector mDetector;

 /**
  * Pinch detector; it sees each touch event before the GestureDetector does.
  */
 private ScaleGestureDetector mScaleDetector;

 /*
 // ========================================================================
 // INIT
 // ========================================================================
 */

 static {
  // Text size here uses the default of 20; initFontSize later replaces it with the resource value.
  TEXT_PAINT_SMALL = new Paint();
  TEXT_PAINT_SMALL.setAntiAlias(true);
  TEXT_PAINT_SMALL.setStyle(Style.FILL);
  TEXT_PAINT_SMALL.setColor(TEXT_COLOR);
  TEXT_PAINT_SMALL.setTextSize(SMALL_FONT_SIZE);
  TEXT_PAINT_SMALL.setTextAlign(Paint.Align.CENTER);

  LINES_PAINT = new Paint();
  LINES_PAINT.setAntiAlias(true);
  LINES_PAINT.setStyle(Style.STROKE);
  LINES_PAINT.setStrokeWidth(2);
  LINES_PAINT.setColor(LINE_COLOR);
  LINES_PAINT.setAlpha(LINE_ALPHA);

  DETECT_ON_PAINT = new Paint();
  DETECT_ON_PAINT.setAntiAlias(true);
  DETECT_ON_PAINT.setStyle(Style.FILL);
  DETECT_ON_PAINT.setColor(DETECT_BAR_COLOR);
  DETECT_ON_PAINT.setAlpha(DETECT_ON_ALPHA);

  DETECT_OFF_PAINT = new Paint(DETECT_ON_PAINT);
  DETECT_OFF_PAINT.setAlpha(DETECT_OFF_ALPHA);

  DETECT_SELECT_PAINT = new Paint(DETECT_ON_PAINT);
  DETECT_SELECT_PAINT.setAlpha(DETECT_SELECT_ALPHA);

  DETECT_MULTI_PAINT = new Paint(DETECT_ON_PAINT);
  DETECT_MULTI_PAINT.setColor(DETECT_MULTIBAR_COLOR);
  DETECT_MULTI_PAINT.setAlpha(DETECT_MULTIBAR_ALPHA);

  DETECT_SELECT_MULTI_PAINT = new Paint(DETECT_MULTI_PAINT);
  DETECT_SELECT_MULTI_PAINT.setAlpha(DETECT_SELECT_MULTIBAR_ALPHA);

  // Horizontal padding is half the width of a wide label, so labels centred on the first and last
  // ticks stay inside the view. Vertical padding is text height plus tick length plus descent.
  DECORATION_HPADDING = TEXT_PAINT_SMALL.measureText("12:00pm") / 2;
  DECORATION_VPADDING = TEXT_PAINT_SMALL.getTextSize() + VDASH_SIZE + TEXT_PAINT_SMALL.descent();

  POINT = new PointF();
  PREV = new PointF();
  NEXT = new PointF();
  NEXT_NEXT = new PointF();
 }

 /*
 // ========================================================================
 // CONSTRUCTOR
 // ========================================================================
 */

 public HistoryDetectView(Context context) {
  this(context, null, 0);
 }
 public HistoryDetectView(Context context, AttributeSet attrs) {
  this(context, attrs, 0);
 }

 /**
  * Every constructor path ends here, so each instance resets selection, loading and zoom state and
  * reapplies the resource font size.
  */
 public HistoryDetectView(Context context, AttributeSet attrs, int defStyle)
 {
  super(context, attrs, defStyle);
  mContext = context;

  mDetectAreaSelectedListener = null;
  mPointSelected = -1;

  initFontSize();

  mDataLoading = false;
  mDataLoadingListener = null;

  mZoomed = false;
  mZoomLevel = 0;

  mDetector = new GestureDetector(mContext, this);
  // With long press off, onLongPress is never invoked.
  mDetector.setIsLongpressEnabled(false);

  mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
 }

 /**
  * Pinch zoom. onScaleBegin anchors on the minute under the focus point. onScale moves one zoom
  * level each time the accumulated factor passes 0.8 or 1.2, then recentres the window on that
  * minute.
  */
 private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
  /** Accumulated scale factor since the last zoom step */
  float scaleFactor;
  /**
   * Anchor minute taken at pinch start, and the 1440 minutes of a day.
   */
  int minuteOfDay, minutesInDay;

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
   boolean rval = false;
   // A pinch starts only over drawn data: the focus time must be at or after both the range start
   // and the first point, and not later than now for today or later than the range end for other
   // days. Returning false here means onScale is not called for this gesture.
   if (mPointList != null && !mPointList.isEmpty()) {
    float x = detector.getFocusX();
    long time = timeForCoordinates(x);
    long startTime = Math.max(mDataMinTime, mPointList.get(0).getTime());
    if (time >= startTime) {
     if(mWhen == 0){ // today
      if (time > System.currentTimeMillis()) {
       return false;
      }
     }
     else if (time > mDataMaxTime) {
      return false;
     }

     Calendar cal = Calendar.getInstance();
     cal.setTimeInMillis(time);
     // For example, a focus at 14:30 gives 870.
     minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
     minutesInDay = 24 * 60;
     scaleFactor = 1.f;
     rval = true;
    }
   }

   return rval;
  }


  @Override
  public boolean onScale(ScaleGestureDetector detector) {
   boolean rval = false;
   scaleFactor *= detector.getScaleFactor();

   // Pinching in by more than 20% in total steps back one level; reaching level 0 leaves zoom
   // mode.
   if (mZoomLevel > 0 && scaleFactor < .8f) {
    scaleFactor = 1.f;
    --mZoomLevel;
    mZoomLevel = Math.max(mZoomLevel, 0);
    if(mZoomLevel == 0) mZoomed = false;
    rval = true;
   }

   // Spreading by more than 20% steps in one level, capped at 9, the last ZOOM_SCALE entry.
   if (mZoomLevel <= 9 && scaleFactor > 1.2f) {
    scaleFactor = 1.f;
    ++mZoomLevel;
    mZoomLevel = Math.min(mZoomLevel, 9);
    mZoomed = true;

    rval = true;
   }

   if (rval) {
    if (mZoomed) {
     // Centre the window on the anchor and shift it so it stays inside the day. At level 1 (1260
     // min, half 630) with an anchor of 1200, the end overflows by 390, so right becomes 240 and
     // left 1020, which gives 3:00 to 24:00 (endHour 24, endMinute 0).
     int minuteRange = ZOOM_SCALE[mZoomLevel - 1].mMinuteRange;
     int half = minuteRange / 2;
     int left = half;
     int right = half;

     if ((minuteOfDay + half) > minutesInDay) {
      int diff = (minuteOfDay + half) - minutesInDay;
      right -= diff;
      left += diff;
     }

     // Mirror case at the start of the day: an anchor of 100 with half 630 gives left 100 and
     // right 1160, so the window runs 0:00 to 21:00.
     if ((minuteOfDay - half) < 0) {
      int diff = half - minuteOfDay;
      right += diff;
      left -= diff;
     }

     mAreaZoomed.startHour = (minuteOfDay - left) / 60;
     mAreaZoomed.endHour = (minuteOfDay + right) / 60;
     mAreaZoomed.startMinute = (minuteOfDay - left) % 60;
     mAreaZoomed.endMinute = (minuteOfDay + right) % 60;
    }

    if (mPointSelected != -1) {
     unselectArea();
    }
    // Force the point list to be rebuilt on next draw
    mPointList = null;
    postInvalidate();
   }
   return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
  }
 };

 /**
 * The View will use the DataSource to request data update.
 * @param dataSource
 */
 public void setDataSource(DataSource dataSource) {
  // From now on, onDataSourceChanged is called back for this source.
  mDataSource = dataSource;
  mDataSource.setListener(this);
 }

 /**
 * Update the day to display
 * @param when
 */
 public void setDataRange(int when){
  mWhen = when;
  // mWhen 0 is treated as today elsewhere in this class. Here it picks the day start, and the
  // request covers 24 hours with at most MAX_POINT (8640) points.
  long from = TimeFormat.getStartTimeOfDay(mWhen);
  mDataSource.requestTimeFrame(from, TIME_GRADUATION, TimeUnit.HOURS, MAX_POINT);
  // While loading, onDraw draws the frame but no bars, until onDataSourceChanged clears this flag.
  mDataLoading = true;

  if(mDataLoadingListener != null){
   Rect padding = new Rect();
   getPadding(padding);
   mDataLoadingListener.onDataLoading(this, mDataLoading, padding);
  }

  postInvalidate();
 }

 /**
 * Hook to be notified when a new area has been selected.
 * @param listener the listener to notify
 */
 public void setDetectAreaSelectedListener(DetectAreaSelectedListener listener){
  mDetectAreaSelectedListener = listener;
 }

 /**
  * Clears the highlight without telling the listener, unlike unselectArea.
  */
 public void unSelect() {
  if(mPointSelected != -1) {
   mPointSelected = -1;
   postInvalidate();
  }
 }

 public void update(){
  // New data arrives later through onDataSourceChanged.
  mDataSource.requestUpdate();
 }

 public void setDataLoadingListener(DataLoadingListener l){
  mDataLoadingListener = l;
 }

 /**
  * Given sizes are used when exact, capped to 400x100 under AT_MOST, and the defaults are used
  * otherwise. mViewWidth feeds every time-to-pixel conversion.
  */
 @Override
 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  int widthMode = MeasureSpec.getMode(widthMeasureSpec);
  int heightMode = MeasureSpec.getMode(heightMeasureSpec);
  int widthSize = MeasureSpec.getSize(widthMeasureSpec);
  int heightSize = MeasureSpec.getSize(heightMeasureSpec);

  switch(widthMode) {
   case MeasureSpec.EXACTLY: mViewWidth = widthSize; break;
   case MeasureSpec.AT_MOST: mViewWidth = Math.min(widthSize, DEFAULT_VIEW_WIDTH); break;
   default: mViewWidth = DEFAULT_VIEW_WIDTH;
  }

  switch(heightMode) {
   case MeasureSpec.EXACTLY: mViewHeight = heightSize; break;
   case MeasureSpec.AT_MOST: mViewHeight = Math.min(heightSize, DEFAULT_VIEW_HEIGHT); break;
   default: mViewHeight = DEFAULT_VIEW_HEIGHT;
  }

  setMeasuredDimension(mViewWidth, mViewHeight);
 }

 /**
 * Ensure the point list has matching data cache. Reset the mMin & max and
 * perform optimization as necessary.
 */
 private void ensurePointList() {
  // Rebuilds when a gesture has nulled the list or the source reports new data. Because of
  // short-circuiting, the dirty flag is not read, and so not cleared, when the list is already
  // null.
  if (mPointList == null || mDataSource.getAndClearDirty()) {
   mPointList = CollectionUtils.emptyToNull(mDataSource.getPoints());
   // Must run before the zoom trimming below, which filters on mDataMinTime and mDataMaxTime.
   updateMinMax();

   if (mPointList != null) {
    // Optimization pass
    List<DataPoint> optimList = new ArrayList<DataPoint> ();
    DataPoint prev = null;

    // Keeps only points whose value differs from the last kept one. Values 1,1,0,0,1 at t0 to t4
    // keep t0, t2 and t4. Each bar runs to the next kept point, so dropping repeats leaves the
    // drawing unchanged.
    for (DataPoint data : mPointList) {
     if (prev == null || prev.getValue() != data.getValue()) {
      optimList.add(data);
      prev = data;
     }
    }

    mPointList.clear();
    mPointList.addAll(optimList);

    // Keeps the points inside the window, plus the last point before it so the bar covering the
    // window start is still drawn. The first point after the window is kept in mPointAfter for
    // selection end times. If no point falls inside, that earlier point alone covers the window.
    if(mZoomed) {
     long timeStart = mDataMinTime;
     long timeEnd = mDataMaxTime;
     DataPoint prevBefore = null;
     mPointAfter = null;

     optimList.clear();
     for(DataPoint data : mPointList){
      if(optimList.isEmpty() && data.getTime() < timeStart) {
       prevBefore = data; // keep it in memory if start not reached at all.
      }

      if (data.getTime() >= timeStart && data.getTime() <= timeEnd) {
       if(optimList.isEmpty() && prevBefore != null){
        optimList.add(prevBefore); // Add last item before range
       }

       optimList.add(data);
      }

      if(data.getTime() > timeEnd) {
       mPointAfter = data; // keep it in memory if end reached
       break;
      }
     }

     if(optimList.isEmpty() && prevBefore != null){
      optimList.add(prevBefore);
     }

     mPointList  = optimList;
    }
   }
  }
 }

 /**
  * The zoomed range counts whole hours only, while the start adds startMinute. A window from 14:05
  * to 15:05 gives one hour starting 14 h 5 min after the source frame start.
  */
 private void updateMinMax() {
  if(mDataSource != null){
   if(mZoomed) {
    mDataTimeRange = TimeUnit.HOURS.toMillis(mAreaZoomed.endHour - mAreaZoomed.startHour);
    mDataMinTime = mDataSource.getTimeFrom() + TimeUnit.HOURS.toMillis(mAreaZoomed.startHour);
    mDataMinTime += TimeUnit.MINUTES.toMillis(mAreaZoomed.startMinute);
   }
   else {
    mDataTimeRange = mDataSource.getTimeRange();
    mDataMinTime = mDataSource.getTimeFrom();
   }
   mDataMaxTime = mDataMinTime + mDataTimeRange;
  }
 }

 @Override
 protected void onDetachedFromWindow() {
  // Stops live updates while off screen; onDraw turns them back on for today.
  if(mDataSource != null){
   mDataSource.setAutoUpdate(false);
  }
  super.onDetachedFromWindow();
 }

 @Override
 public boolean onTouchEvent(MotionEvent event) {
  switch (event.getAction()) {
   case MotionEvent.ACTION_DOWN:
    // Keeps parents such as scroll containers from taking over the drag until the finger lifts.
    getParent().requestDisallowInterceptTouchEvent(true);
    break;
   case MotionEvent.ACTION_UP:
    getParent().requestDisallowInterceptTouchEvent(false);
    break;
  }

  // While a pinch is in progress the GestureDetector is not fed at all, because of
  // short-circuiting, and the event goes to super. Otherwise the event goes to super only if the
  // GestureDetector did not consume it.
  mScaleDetector.onTouchEvent(event);

  return mScaleDetector.isInProgress() || !mDetector.onTouchEvent(event) ? super.onTouchEvent(event) : true;
 }



 @Override
 public boolean onDown(MotionEvent event) {
  // Each new touch restarts the pan accumulator. When not zoomed, pressing selects the bar under
  // the finger at once.
  mScrollTimeOffset = 0;
  if(!mZoomed){
   selectArea(event.getX());
  }

  return true;
 }

 @Override
 public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
  if (!mZoomed) {
   selectArea(e2.getX());
  }
  else {
   /** Apply scroll values to accumulator, and move the zoomed area if enough accumulation */
   mScrollTimeOffset += timeOffsetForDistance(x);
   // With a one-hour window on a 600 px graph, 1 px is 6000 ms, so a drag must pass 10 px before a
   // one-minute step. A 66000 ms total gives a step of 1 and leaves 6000 ms.
   if (Math.abs(mScrollTimeOffset) > (SCROLL_STEP_TIME)) {
    int minScrollStep = (int)Math.abs(mScrollTimeOffset / SCROLL_STEP_TIME);

    if(x > 0) { // Move forward.
     // For today the window end may not pass the hour after the current one: at 14:20 the limit is
     // 15.
     int max = TIME_GRADUATION;
     if(mWhen == 0){ // today: restrain date.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(System.currentTimeMillis());
      int currentHour = cal.get(Calendar.HOUR_OF_DAY);
      max = Math.min(currentHour + 1, TIME_GRADUATION);
     }

     if (mAreaZoomed.endHour < max) {
      // Both ends move by the same number of minutes and carry into the hour at 60, which keeps
      // the window length.
      mAreaZoomed.startMinute += minScrollStep;

      if (mAreaZoomed.startMinute >= 60){
       mAreaZoomed.startMinute -= 60;
       ++mAreaZoomed.startHour;
      }

      mAreaZoomed.endMinute += minScrollStep;
      if (mAreaZoomed.endMinute >= 60){
       mAreaZoomed.endMinute -= 60;
       ++mAreaZoomed.endHour;
      }

      // Once the end reaches 24, both minutes are zeroed so the window ends exactly at 24:00.
      if (mAreaZoomed.endHour >= TIME_GRADUATION) {
       mAreaZoomed.startMinute = 0; // normalize
       mAreaZoomed.endMinute = 0;
      }

      // Only the consumed steps are taken out; the remainder carries into the next scroll event.
      mScrollTimeOffset -= (SCROLL_STEP_TIME * minScrollStep);
     }
     else {
      // At the limit the accumulator is dropped, so a reverse drag responds without first undoing
      // the overshoot.
      mScrollTimeOffset = 0;
     }
    }
    else { // moving back
     if((mAreaZoomed.startHour <= 0) && (mAreaZoomed.startMinute <= 0)){
      mScrollTimeOffset = 0;
     }
     else {
      int startMinute = mAreaZoomed.startMinute - minScrollStep;
      // Borrows an hour, with both ends set to the same minute.
      if((mAreaZoomed.startHour > 0) && (startMinute < 0)){
       mAreaZoomed.startMinute = startMinute + 60;
       --mAreaZoomed.startHour;
       mAreaZoomed.endMinute = startMinute + 60;
       --mAreaZoomed.endHour;
      }
      else {
       // In hour 0 the minutes stop at 0 instead of going negative.
       mAreaZoomed.startMinute = Math.max(mAreaZoomed.startMinute - minScrollStep, 0);
       mAreaZoomed.endMinute = Math.max(mAreaZoomed.endMinute - minScrollStep, 0);
      }

      mScrollTimeOffset += (SCROLL_STEP_TIME * minScrollStep);
     }
    }
   }

   // Any pan trims the list again, so old selection indices would point at the wrong bars.
   if (mPointSelected != -1) {
    unselectArea();
   }
   // Force the point list to be rebuilt on next draw
   mPointList = null;
   postInvalidate();
  }
  return true;
 }

 @Override
 public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
  // Flings are not handled, so panning stops when the finger lifts.
  return false;
 }

 @Override
 public void onLongPress(MotionEvent event) {
 }

 @Override
 public void onShowPress(MotionEvent e) {
 }

 @Override
 public boolean onSingleTapUp(MotionEvent e) {
  // When zoomed a drag pans, so a selection needs a tap.
  if (mZoomed) {
   selectArea(e.getX());
  }
  return true;
 }

 /**
  * Inverse of valueToCoordinates. It turns a view x into epoch ms: with a 520 px graph and 40 px
  * padding, x = 300 lands halfway, at mDataMinTime + range / 2.
  */
 private long timeForCoordinates(float x){
  float graphWidth = mViewWidth - 2 * DECORATION_HPADDING;
  float pointX = x - DECORATION_HPADDING;
  return (long) (mDataMinTime + (mDataTimeRange * pointX) / graphWidth);
 }

 /**
  * Same scale with no offset, for drag distances.
  */
 private long timeOffsetForDistance(float dist){
  float graphWidth = mViewWidth - 2 * DECORATION_HPADDING;
  return (long) ((mDataTimeRange * dist) / graphWidth);
 }

 /**
  * Returns the index of the bar under x, or -1. It walks the bars left to right from the range
  * start, and the last bar always reaches the graph's right edge. On a hit, mAreaSelected is
  * filled as a side effect.
  */
 private int pointForCoordinates(float x){
  if(mPointList == null) return -1;

  int pointCount = mPointList.size();
  float graphWidth = mViewWidth - 2 * DECORATION_HPADDING;
  float pointX = x - DECORATION_HPADDING;
  int pOut = -1;

  valueToCoordinates(mDataMinTime, graphWidth, PREV);

  // Use <= pointCount to handle last ones
  for(int p = 1; p <= pointCount; p++){
   // Retrieve/compute end coordinates
   if(p < pointCount){
    DataPoint data = mPointList.get(p);
    valueToCoordinates(data.getTime(), graphWidth, POINT);
   }
   else { // Last one if any, max out.
    // The last bar reaches the graph's right edge, whatever the time of its point.
    POINT.x = graphWidth;
   }

   // Narrow bars grow equally on both sides to MIN_BAR_WIDTH so they can still be hit: a 1 px bar
   // gains 1.5 px each way. The widened edge then becomes the next bar's start.
   if(AlphaMode.isDetectGraphMinWidthEnabled()){
    final float width = POINT.x - PREV.x;
    if(width < MIN_BAR_WIDTH){
     float compensation = (MIN_BAR_WIDTH - width) / 2.0f;
     PREV.x -= compensation;
     POINT.x += compensation;
    }
   }

   // New selected area ?
   if(pointX >= PREV.x && pointX < POINT.x){
    pOut = p-1;
    areaForPoint(pOut);
    postInvalidate();
    break;
   }

   PREV.x = POINT.x;
  }

  return pOut;
 }

 /**
  * Grows from the given point to the whole run with the same on/off state. Different nonzero
  * values survive merging yet all count as on, so values 2,0,1,3,0 picked at index 2 give start 2
  * and end 3.
  */
 private void areaForPoint(final int point){
  DataPoint pointData = mPointList.get(point);
  boolean finalValue = formatValue(pointData.getValue());

  for (int p = point ; p > -1; p--) {
   DataPoint data = mPointList.get(p);
   if (formatValue(data.getValue()) == finalValue) {
    mAreaSelected.startPoint = p;
   }
   else {
    break;
   }
  }

  for (int p = point ; p < getPointCount(); p++) {
   DataPoint data = mPointList.get(p);
   if (formatValue(data.getValue()) == finalValue) {
    mAreaSelected.endPoint = p;
   }
   else {
    break;
   }
  }
 }

 /**
  * Resolves the bar under x and works out its run, state, time span and centre for the listener.
  * Touching the bar already selected does nothing, and touching outside every bar clears the
  * selection.
  */
 private void selectArea(float x) {
  int p = pointForCoordinates(x);

  if (p != -1) {
   if (p != mPointSelected) {
    mAreaSelected.multiState = false;
    DataPoint pointData = mPointList.get(p);
    int selectState = formatValue(pointData.getValue()) ? DETECT_ON : DETECT_OFF;

    // startPoint was just set by areaForPoint through pointForCoordinates.
    DataPoint data = mPointList.get(mAreaSelected.startPoint);
    long timeStart = Math.max(mDataMinTime, data.getTime());
    long timeEnd;

    // The run ends where the next run starts; otherwise at the range end, capped at now for today.
    if ((mAreaSelected.endPoint + 1) < getPointCount()) {
     DataPoint dataEnd = mPointList.get(mAreaSelected.endPoint+1);
     timeEnd = dataEnd.getTime();
    }
    else {
     if (mWhen == 0) { // today
      timeEnd = Math.min(mDataMaxTime, System.currentTimeMillis());
     } else {
      timeEnd = mDataMaxTime;
     }
    }

    float graphWidth = mViewWidth - 2 * DECORATION_HPADDING;
    boolean extendable = AlphaMode.isDetectGraphMinWidthEnabled() && isExtendable(p);

    valueToCoordinates(timeStart, graphWidth, PREV);
    valueToCoordinates(timeEnd, graphWidth, NEXT);
    // Include selection within inverse bar as multi state
    int centerX = (int) (PREV.x + ((NEXT.x - PREV.x) / 2));
    // If the run is under about a pixel wide and not widened, its centre truncates onto an edge:
    // PREV.x 100.2 and NEXT.x 100.9 give 100. The run is then reported as DETECT_ON_OFF.
    if (!extendable && ((centerX == (int) PREV.x) || (centerX == (int) NEXT.x))) {
     selectState = DETECT_ON_OFF;
     mAreaSelected.multiState = true;
    }

    if (mDetectAreaSelectedListener != null) {
     // Moves the centre from graph to view coordinates.
     centerX += DECORATION_HPADDING;
     // When zoomed, reported times follow the run across the whole day, not just the window. A run
     // from the first kept point starts at that point (no earlier than the day start), and a run
     // to the last point ends at the day end or now, capped at the first point after the window.
     if(mZoomed){
      if(mAreaSelected.startPoint == 0){
       timeStart = Math.max(TimeFormat.getStartTimeOfDay(mWhen), data.getTime());
      }

      if ((mAreaSelected.endPoint + 1) >= getPointCount()) {
       if (mWhen == 0){ // today
        timeEnd = Math.min(TimeFormat.getEndTimeOfDay(mWhen), System.currentTimeMillis());
       }
       else {
        timeEnd = TimeFormat.getEndTimeOfDay(mWhen);
       }

       if(mPointAfter != null){
        timeEnd = Math.min(timeEnd, mPointAfter.getTime());
       }
      }
     }

     // Full "h:mma" or "H:mm" form, lowercased, for example "2:05pm".
     String start = getTimeString(timeStart, false).toLowerCase();
     String end = getTimeString(timeEnd, false).toLowerCase();

     mDetectAreaSelectedListener.onDetectAreaSelected(this, centerX, selectState, mWhen, start, end);
    }
    mPointSelected = p;
   }
  }
  else {
   unselectArea();
  }
 }

 private void unselectArea() {
  // A centerX of -1 with null texts tells the listener nothing is selected.
  mPointSelected = -1;
  if (mDetectAreaSelectedListener != null) {
   mDetectAreaSelectedListener.onDetectAreaSelected(this, -1, 0, 0, null, null);
  }
 }

 /**
  * Half the shortfall to MIN_BAR_WIDTH, or 0 if wide enough: a 1 px bar needs 1.5 px per side.
  */
 private float getSideCompensation(float width) {
  float compensation = 0;

  if (width < MIN_BAR_WIDTH) {
   compensation = (MIN_BAR_WIDTH - width) / 2.0f;
  }
  return compensation;
 }

 /**
  * A narrow bar may widen into both neighbours only if each is at least 8 px and 10% of each
  * exceeds the per-side compensation. Width 1 (compensation 1.5) with neighbours 20 and 30 (2 and
  * 3) passes; neighbours of 10 (1 each) fail.
  */
 private boolean isExtendable(float currentWidth, float neighbourWidth1, float neighbourWidth2) {
  boolean rval = false;

  if(currentWidth < MIN_BAR_WIDTH &&
     (neighbourWidth1 >= INVADABLE_MIN_WIDTH) &&
     (neighbourWidth2 >= INVADABLE_MIN_WIDTH)){
   float compensation = getSideCompensation(currentWidth);
   float invadable1 = neighbourWidth1 * SIDE_INVADE_RATION;
   float invadable2 = neighbourWidth2 * SIDE_INVADE_RATION;
   if ((invadable1 > compensation) && (invadable2 > compensation)) {
    rval = true;
   }
  }

  return rval;
 }

 private boolean isExtendable(int point) {
  float graphWidth = mViewWidth - 2 * DECORATION_HPADDING;
  int pointCount = getPointCount();
  // Calls current, then next, then previous, as the shared scratch points require.
  float currentWidth = getCurrentBarWidth(graphWidth, pointCount, point);
  float nextWidth = getNextBarWidth(graphWidth, pointCount, point);
  float prevWidth = getPreviousBarWidth(graphWidth, point);
  return isExtendable(currentWidth, prevWidth, nextWidth);
 }

 /**
  * Sets POINT to the bar start, clamped to the range start for index 0, and NEXT to the following
  * point. The last bar runs to the graph end when mWhen is 1; otherwise it runs to the earlier of
  * the range end and now, which is the range end once that has passed.
  */
 private float getCurrentBarWidth(float graphWidth, int pointCount, int point) {
  float barWidth = 0;
  DataPoint data = mPointList.get(point);

  if(point == 0){
   long timeStart = Math.max(mDataMinTime, data.getTime());
   valueToCoordinates(timeStart, graphWidth, POINT);
  }
  else {
   valueToCoordinates(data.getTime(), graphWidth, POINT);
  }

  if ((point + 1) < pointCount) {
   data = mPointList.get(point + 1);
   valueToCoordinates(data.getTime(), graphWidth, NEXT);
   barWidth = NEXT.x - POINT.x;
  }
  else if(mWhen == 1) { // past day: fill up to the end
   barWidth = graphWidth - POINT.x;
  }
  else {
   long timeEnd = Math.min(mDataMaxTime, System.currentTimeMillis());
   valueToCoordinates(timeEnd, graphWidth, NEXT);
   barWidth = NEXT.x - POINT.x;
  }

  return barWidth;
 }

 /**
  * Measured back from POINT, so getCurrentBarWidth must run first. A previous bar at index 0
  * starts at mDataMinTime. Leaves PREV at that start, which onDraw reads for the multi-line check.
  */
 private float getPreviousBarWidth(float graphWidth, int point) {
  float prevWidth = 0;

  if ((point-1) >= 0) {
   DataPoint data = mPointList.get(point - 1);

   if((point - 1) == 0){
    valueToCoordinates(mDataMinTime, graphWidth, PREV);
   }
   else {
    valueToCoordinates(data.getTime(), graphWidth, PREV);
   }
   prevWidth = POINT.x - PREV.x;
  }
  return prevWidth;
 }

 /**
  * Width of the bar after this one, from NEXT to point + 2 or to the end of the data. It is 0 when
  * there is no following bar or the end is not past NEXT.
  */
 private float getNextBarWidth(float graphWidth, int pointCount, int point) {
  float nextWidth = 0;

  if ((point+2) < pointCount) {
   DataPoint data = mPointList.get(point + 2);
   valueToCoordinates(data.getTime(), graphWidth, NEXT_NEXT);
   nextWidth = NEXT_NEXT.x - NEXT.x;
  }
  else if((point+1) < pointCount){
   float nextNextX;
   if(mWhen == 1){ // past day: fill up to the end
    nextNextX = graphWidth;
   }
   else {
    long endTime = Math.min(mDataMaxTime, System.currentTimeMillis());
    valueToCoordinates(endTime, graphWidth, NEXT_NEXT);
    nextNextX = NEXT_NEXT.x;
   }

   if(nextNextX > NEXT.x){
    nextWidth = nextNextX - NEXT.x;
   }
  }

  return nextWidth;
 }

 @Override
 protected void onDraw(Canvas canvas) {

  if(mDataSource != null){
   boolean today = mWhen == 0;
   // Needed for live feed.
   mDataSource.setAutoUpdate(today);
   // The list is rebuilt here, on the UI thread, only when it was nulled or the source is dirty.
   ensurePointList();
  }

  canvas.translate(0, 0);
  canvas.drawColor(BACKGROUND_COLOR);

  //x1 : left of the graph area
  //x2 : right of the graph area
  //y1 : top of the graph area
  //y2 : bottom of the graph area
  float x1 = DECORATION_HPADDING;
  float y1 = 0;
  float x2 = mViewWidth-DECORATION_HPADDING;
  float y2 = mViewHeight-DECORATION_VPADDING;

  float graphWidth = mViewWidth - 2*DECORATION_HPADDING;

  // The frame and axis are drawn even while loading.
  drawFrame(canvas, x1, x2, y1, y2);

  if(!mDataLoading){
   int pointCount = getPointCount();
   // Draw detection bars
   if(pointCount > 0) {
    // Carried from the previous bar: whether it was widened, its extension (the current bar starts
    // past it to avoid overpainting), how much it pulled back from its right edge, and its paint.
    boolean extLast = false;
    float widthExtend = 0;
    float widthWithdrawLast = 0;
    Paint paintLast = null;

    for(int point=0; point<pointCount; point++){
     DataPoint dataCurrent = mPointList.get(point);

     Paint paint = formatValue(dataCurrent.getValue()) ? DETECT_ON_PAINT : DETECT_OFF_PAINT;

     float currentWidth = getCurrentBarWidth(graphWidth, pointCount, point);
     float nextWidth = getNextBarWidth(graphWidth, pointCount, point);
     float prevWidth = getPreviousBarWidth(graphWidth, point);
     boolean canExtendSides = isExtendable(currentWidth, prevWidth, nextWidth);

     float extendLeft = 0;
     float withdrawNext = 0;

     // A narrow bar that qualifies is drawn widened on both sides, overlapping its neighbours.
     if (AlphaMode.isDetectGraphMinWidthEnabled() && canExtendSides) {
      extendLeft = getSideCompensation(currentWidth);
      canvas.drawRect(x1 + POINT.x - extendLeft , y1, x1 + POINT.x + currentWidth + extendLeft, y2, paint);
     }
     else {
      // A wide bar followed by a narrow one pulls back its right edge by the narrow bar's
      // compensation. The next bar then fills that strip, with its own widening or with the extra
      // rectangle below.
      if (AlphaMode.isDetectGraphMinWidthEnabled() && ((point + 1) < pointCount)){
       if((currentWidth > INVADABLE_MIN_WIDTH) &&
          (nextWidth < MIN_BAR_WIDTH)){
        withdrawNext = getSideCompensation(nextWidth);
       }
      }

      canvas.drawRect(x1 + POINT.x + widthExtend , y1, x1 + POINT.x + currentWidth - withdrawNext, y2, paint);
      // Paints the strip the previous bar gave up in this bar's colour, so the narrow bar grows
      // leftward.
      if((widthWithdrawLast > 0) && (paintLast != null)){
       canvas.drawRect(x1 + POINT.x - widthWithdrawLast,  y1, x1 + POINT.x, y2, paint);
      }
     }

     // If the previous bar starts on the same whole pixel as this one and the values differ, a
     // magenta line marks a change that would otherwise be invisible.
     if (((point - 1) >= 0) && !extLast) { // Don't compute multi colors if expanded matching previous.
      DataPoint dataPrev = mPointList.get(point - 1);
      // If bars are at odd pixels the coordinates may overlap otherwise need to use >= & <
      boolean multi = ((int)POINT.x == (int)PREV.x) && (dataCurrent.getValue() != dataPrev.getValue());
      // Draw a multi color line
      if(multi){
       canvas.drawLine(x1 + POINT.x, y1, x1 + POINT.x, y2, DETECT_MULTI_PAINT);
      }
     }

     // Outside min-width mode these stay 0 and false, so bars are drawn at their exact widths.
     if(AlphaMode.isDetectGraphMinWidthEnabled()){
      extLast = (AlphaMode.isDetectGraphMinWidthEnabled() && canExtendSides);
      widthExtend = extendLeft;
      widthWithdrawLast = withdrawNext;
      paintLast = paint;
     }
    }
   }

   // Draw selected area
   if(mPointSelected != -1){

    // The selected run is drawn again over its bars with a brighter paint, widened the same way as
    // in the pass above.
    Paint paintSelected = (mAreaSelected.multiState) ? DETECT_SELECT_MULTI_PAINT : DETECT_SELECT_PAINT;

    for(int point=mAreaSelected.startPoint; point<=mAreaSelected.endPoint; point++){
     float currentWidth = getCurrentBarWidth(graphWidth, pointCount, point);
     float nextWidth = getNextBarWidth(graphWidth, pointCount, point);
     float prevWidth = getPreviousBarWidth(graphWidth, point);
     boolean canExtendSides = isExtendable(currentWidth, prevWidth, nextWidth);

     float extendLeft = 0;

     if (AlphaMode.isDetectGraphMinWidthEnabled() && canExtendSides) {
      extendLeft = getSideCompensation(currentWidth);
     }

     canvas.drawRect(x1 + POINT.x - extendLeft, y1, x1 + POINT.x + currentWidth + extendLeft, y2, paintSelected);
    }
   }
  }
 }

 /**
  * Draws the outline and 25 ticks (0 to 24) at width / 24 spacing. When not zoomed, every third
  * hour is labelled. When zoomed, ticks fall every sub graduation, shifted left by the window
  * start's remainder so they sit on round minutes, and those on a multiple of the graduation are
  * labelled.
  */
 private void drawFrame(Canvas canvas, float x1, float x2, float y1, float y2){
  canvas.drawRect(x1, y1, x2, y2, LINES_PAINT);
  float step = (x2 - x1) / TIME_GRADUATION;

  if(mZoomed){ // Draw intermediate steps
   int minuteGraduation = ZOOM_SCALE[mZoomLevel-1].mMinuteGraduation;
   float subGraduation = ZOOM_SCALE[mZoomLevel-1].mMinuteSubGraduation;

   // At level 9 (grad 10, sub 2.5) with a start of 14:06 (846), offset is 1 and startOffset 845.
   // Ticks move 0.4 step left, so g = 0 falls before x1 and is skipped, and g = 2 is 850 min,
   // labelled 14:10.
   float startInMinute = mAreaZoomed.startHour * 60 + mAreaZoomed.startMinute;
   float offset=  startInMinute % subGraduation;
   float startOffset = startInMinute - offset;

   for(int g=0; g<(TIME_GRADUATION+1); g++){
    float x = x1 + (g * step) ;
    x -= (offset * step) / subGraduation;
    if(x < x1) {
     continue;
    }
    else if(x > x2) break;

    float minuteTime = (g * subGraduation) + startOffset;

    if(minuteTime % minuteGraduation == 0){
     canvas.drawLine(x, y2, x, y2 + VDASH_SIZE, LINES_PAINT);
     // The label time drops the offset minutes so it matches the shifted tick: min + 5 min - 1 min
     // gives 14:10 for g = 2 above.
     long time = mDataMinTime + ((g * mDataTimeRange) / TIME_GRADUATION);
     time -= TimeUnit.MINUTES.toMillis((int)offset); // Correct time for interpolation the time should match range.
     String time_str = getTimeString(time, true).toLowerCase();
     canvas.drawText(time_str, x, y2 + DECORATION_VPADDING - TEXT_PAINT_SMALL.descent(), TEXT_PAINT_SMALL);
    }
    else {
     canvas.drawLine(x, y2, x, y2 + VDASH_SIZE, LINES_PAINT);
    }
   }
  }
  else {
   for(int g=0; g<(TIME_GRADUATION+1); g++){
    float x = x1 + (g * step);
    canvas.drawLine(x, y2, x, y2 + VDASH_SIZE, LINES_PAINT);
    if ((g % 3) == 0) {
     String time_str = getHourString(g).toLowerCase();
     canvas.drawText(time_str, x, y2 + DECORATION_VPADDING - TEXT_PAINT_SMALL.descent(), TEXT_PAINT_SMALL);
    }
   }
  }
 }

 /**
  * x is relative to the graph's left edge, so callers add x1. Times outside the range give x below
  * 0 or above graphWidth. The math is done in float, so a zero range gives infinity or NaN instead
  * of throwing.
  */
 private void valueToCoordinates(final long time, final float graphWidth, PointF result){
  result.x = (((time - mDataMinTime) * graphWidth) / mDataTimeRange);
  result.y = 0f;
 }

 private String getHourString(int hour) {
  Calendar cal = Calendar.getInstance();
  cal.set(Calendar.HOUR_OF_DAY, hour);
  cal.set(Calendar.MINUTE, 0);
  // Gives "15", or in an English 12-hour locale "3PM", which callers lowercase to "3pm".
  String format = DateFormat.is24HourFormat(mContext) ? "H" : "ha";
  SimpleDateFormat fmt = new SimpleDateFormat(format);
  return fmt.format(cal.getTime());
 }

 private String getTimeString(long time, boolean shorter) {
  Calendar cal = Calendar.getInstance();
  cal.setTimeInMillis(time);
  String format = DateFormat.is24HourFormat(mContext) ? "H:mm" : "h:mma";
  SimpleDateFormat fmt = new SimpleDateFormat(format);
  String timeString = fmt.format(cal.getTime());

  if (shorter) {
   // Drops the M of AM/PM, so "2:10PM" becomes "2:10P" and then "2:10p" after the caller
   // lowercases it; 24-hour strings are unchanged.
   timeString = timeString.replace("M", "");
  }

  return timeString;
 }

 private boolean formatValue(float value){
  // Any nonzero value counts as on.
  return (value != 0);
 }

 private int getPointCount() {
  return (mPointList != null) ? mPointList.size() : 0;
 }

 private void getPadding(Rect padding){
  // Matches the insets used by onDraw, so a listener can line up with the graph area.
  padding.left = (int) DECORATION_HPADDING;
  padding.top = 0;
  padding.right = (int) DECORATION_HPADDING;
  padding.bottom = (int) DECORATION_VPADDING;
 }

 /*
 // ========================================================================
 // CALLBACKs
 // ========================================================================
 */

 @Override
 public void onDataSourceChanged(DataSource source) {
  // Only its own source counts. New data can shift point indices, so the selection is dropped and
  // the listener notified.
  if(source == mDataSource) {
   mDataLoading = false;

   if(mDataLoadingListener != null){
    Rect padding = new Rect();
    getPadding(padding);
    mDataLoadingListener.onDataLoading(this, mDataLoading, padding);
   }

   unselectArea();
   postInvalidate();
  }
 }

 /*
 // ========================================================================
 // PRIVATE METHODs
 // ========================================================================
 */

 private void initFontSize(){
  // These statics are shared, so each construction overwrites them for every instance and
  // recomputes both paddings from the resource size.
  SMALL_FONT_SIZE =  (int)getResources().getDimension(R.dimen.small_font_size);
  TEXT_PAINT_SMALL.setTextSize(SMALL_FONT_SIZE);
  DECORATION_HPADDING = TEXT_PAINT_SMALL.measureText("12:00pm") / 2;
  DECORATION_VPADDING = TEXT_PAINT_SMALL.getTextSize() + VDASH_SIZE + TEXT_PAINT_SMALL.descent();
 }

 /**
  * Inclusive index range of the selected run, and whether it is reported as DETECT_ON_OFF.
  */
 private class AreaSelected {
  public int startPoint;
  public int endPoint;
  public boolean multiState;
 }

 /**
  * Zoomed window bounds. endHour may reach 24, with endMinute 0, for a window ending at midnight.
  */
 private class AreaZoomed {
  public int startHour;
  public int startMinute;

  public int endHour;
  public int endMinute;
 }

}
