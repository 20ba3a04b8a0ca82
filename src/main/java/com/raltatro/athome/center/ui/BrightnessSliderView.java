/*
 * Draws a horizontal brightness track with a draggable cursor and turns the touch position into a
 * brightness fraction from 0 to 1. The track is a gradient from black to the current hue and
 * saturation at full value, and the cursor is filled with that colour at the selected brightness.
 * onSizeChanged derives track and cursor sizes from the view size minus the styled margins and
 * rebuilds the gradient, as setHSV also does. onDraw paints the track and, only when enabled, the
 * cursor, while touches move the progress and notify the two listeners.
 */
package com.raltatro.athome.center.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raltatro.athome.center.R;

/**
 * A single slider for the brightness.
 */
public class BrightnessSliderView  extends View {
    public interface OnSelectionChangeListener {
        void onSelectionChange();
    }

    public interface OnTouchActionUpListener {
        void onTouchActionUp();
    }

    /**
     * Sizes in dp, multiplied by screen density in init.
     */
    private static final int BORDER_ROUNDING = 2;
    private static final int MAIN_BORDER = 4;
    private static final int OUTTER_BORDER = 6;

    private OnSelectionChangeListener mOnSelectionChangeListener;
    private OnTouchActionUpListener mOnTouchActionUpListener;

    /**
     * Hue, saturation, value; only hue and saturation are read from it, since the value part
     * always comes from mProgress.
     */
    private float[] colorHSV = new float[]{0f, 0f, 1f};

    private TypedArray mTypeArray;
    private float mSliderMarginHorizontal;
    private float mSliderMarginVertical;
    private Paint mSlidePaint;
    private RectF mSlideRecf;
    private float mProgress = 0f;
    private float mSlideWidth;
    private float mSlideHeight;
    private float mCursorWidth;
    private int mCursorAlpha = 255;

    private Paint mCursorOuterPaint;
    private float mBorderRounding;
    private RectF mCursorRecf;
    private float mMainBorder;

    private Paint mCusorInnerPaint;
    private float mOutterBorder;

    public BrightnessSliderView(Context context) {
        super(context);
        init(context);
    }

    public BrightnessSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTypeArray = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.BrightnessSliderView,
                        0, 0);
        readMargins();
        init(context);
    }

    public BrightnessSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTypeArray = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.BrightnessSliderView,
                        0, 0);
        readMargins();
        init(context);
    }

    /**
     * The TypedArray is recycled right after reading and the field cleared, so this can run only
     * once per instance; the one-argument constructor skips it and leaves both margins at 0.
     */
    private void readMargins() {
        mSliderMarginHorizontal = mTypeArray.getDimension(1, 0f);
        mSliderMarginVertical = mTypeArray.getDimension(0, 0f);
        mTypeArray.recycle();
        mTypeArray = null;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        mOnSelectionChangeListener = listener;
    }

    public void setOnTouchActionUpListener(OnTouchActionUpListener listener) {
        mOnTouchActionUpListener = listener;
    }

    public void init(Context context) {
        mSlidePaint = new Paint();
        mSlidePaint.setAntiAlias(true);
        mSlidePaint.setDither(true);

        mSlideRecf = new RectF();

        float density = context.getResources().getDisplayMetrics().density;
        mMainBorder = MAIN_BORDER * density;
        mOutterBorder = OUTTER_BORDER * density;
        mBorderRounding = BORDER_ROUNDING * density;

        mCursorOuterPaint = new Paint();
        mCursorOuterPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mCusorInnerPaint = new Paint();
        mCusorInnerPaint.setStyle(Paint.Style.FILL);
        mCusorInnerPaint.setStrokeWidth(mMainBorder);

        mCursorRecf = new RectF();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSlide(canvas);
        if (isEnabled())
            drawCursor (canvas);
    }

    private void drawCursor(Canvas canvas) {

        // The cursor is never drawn wider than the view.
        if (mCursorWidth > getWidth()) {
            mCursorWidth = getWidth();
        }

        // x is measured from the track start, where progress 0 puts the cursor centre.
        float x = (mSlideWidth ) * mProgress;

        // make sure we're half width to each side and make
        // sure we roundup to the size of the main line width
        float border = mMainBorder / 2f;

        float left = x - mCursorWidth / 2 + border;
        float top = 0 + border;
        float right = x + mCursorWidth / 2 - border;
        float bottom = mSlideHeight - border;

        // zeroX is the horizontal margin, moving the cursor into view coordinates. With a
        // 300px-wide view and 20px margins, mSlideWidth is 260, and progress 0.5 gives x 130 plus
        // 20, centring the cursor at 150.
        float zeroX = (getWidth()-mSlideWidth)/ 2;
        float zeroY = (getHeight()-mSlideHeight)/2;

        mCursorRecf.set(left, top, right, bottom);
        mCursorRecf.offset(zeroX, zeroY);

        // The rounded rect is stroked twice: first grey at the wider outer width, then white at
        // the narrower main width, leaving a thin grey edge around the white border. The fill in
        // the selected colour is drawn last.
        mCursorOuterPaint.setColor(0xFFCCCCCC);
        mCursorOuterPaint.setAlpha(mCursorAlpha);
        mCursorOuterPaint.setStrokeWidth(mOutterBorder);
        canvas.drawRoundRect(mCursorRecf, mBorderRounding, mBorderRounding, mCursorOuterPaint);

        mCursorOuterPaint.setColor(0xFFFFFFFF);
        mCursorOuterPaint.setAlpha(mCursorAlpha);
        mCursorOuterPaint.setStrokeWidth(mMainBorder);
        canvas.drawRoundRect(mCursorRecf, mBorderRounding, mBorderRounding, mCursorOuterPaint);

        mCusorInnerPaint.setColor(Color.HSVToColor(getHSV()));
        mCusorInnerPaint.setAlpha(mCursorAlpha);
        canvas.drawRoundRect(mCursorRecf, mBorderRounding, mBorderRounding, mCusorInnerPaint);
    }

    private void drawSlide (Canvas canvas) {
        canvas.drawRect(mSlideRecf, mSlidePaint);
    }

    private void setSlidePaint() {
        float left = 0;
        float top = mMainBorder;
        // The track rectangle is one cursor width wider than mSlideWidth and centred, so it
        // reaches half a cursor beyond each end and still lies under the cursor at progress 0 and
        // 1.
        float right = mSlideWidth + mCursorWidth;
        float bottom = mSlideHeight - mMainBorder;

        mSlideRecf.set(left, top, right, bottom);

        left = (getWidth()-mSlideWidth - mCursorWidth)/ 2;
        top = (getHeight()-mSlideHeight)/2;

        mSlideRecf.offset(left, top);

        float[] filler=new float[] {colorHSV[0],colorHSV[1],1.0f};
        // The gradient runs diagonally from the rectangle's top-left corner (black) to its
        // bottom-right corner (the colour at full brightness), and CLAMP holds the end colours
        // beyond those points.
        int topColor = 0xff000000;
        int bottomColor = Color.HSVToColor(filler);

        Shader sliderShader = new LinearGradient (mSlideRecf.left, mSlideRecf.top, mSlideRecf.right, mSlideRecf.bottom,
                                        new int[]{topColor,bottomColor}, null, Shader.TileMode.CLAMP);
        mSlidePaint.setShader(sliderShader);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // margins default to 0 when the view was created without attributes
        // Style index 1 is the horizontal margin, taken off both sides. Index 0 is the vertical
        // margin, taken off once.
        mSlideWidth = getWidth() - mSliderMarginHorizontal * 2;
        mSlideHeight = getHeight() - mSliderMarginVertical;

        // The cursor is two thirds of the track height, for example 40px for a 60px track.
        mCursorWidth = mSlideHeight / 3 * 2;

        setSlidePaint ();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (isEnabled()) {
            int action = event.getAction();
            float x, min;
            switch (action) {


                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Touch x is converted to track coordinates and clamped, so dragging past
                    // either end pins progress at 0 or 1. With a 260px track, a touch 65px into it
                    // gives 0.25.
                    x = event.getX() - (getWidth()-mSlideWidth)/ 2;
                    min = 0;
                    if (x < min) {
                        x = min;
                    }
                    if (x > mSlideWidth) {
                        x = mSlideWidth;
                    }
                    mProgress = x / mSlideWidth ;

                    invalidate();

                    if (mOnSelectionChangeListener != null) {
                        mOnSelectionChangeListener.onSelectionChange();
                    }
                    break;
                // The up event reports the end of a drag, separately from the per-move change
                // notifications.
                case MotionEvent.ACTION_UP:
                    if (mOnTouchActionUpListener != null) {
                        mOnTouchActionUpListener.onTouchActionUp();
                    }
                    break;

                default:
                    // Other actions, such as cancel, fall back to the default View handling.
                    handled = super.onTouchEvent(event);
                    break;
            }
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    public void setHSV (float[] HSV) {
        // The caller's array is held, not copied, so later changes to it alter the hue and
        // saturation read at the next draw. Its third value becomes the cursor position.
        colorHSV = HSV;
        mProgress = HSV[2];
        // Rebuilding the gradient applies the new hue and saturation to the track; before the
        // first size change the sizes are 0 and the rectangle is empty.
        setSlidePaint();
        invalidate();
    }

    public float[] getHSV() {
        // Returns a fresh array whose brightness comes from the cursor position, not from the
        // stored value.
        return new float[]{colorHSV[0], colorHSV[1], mProgress};
    }

    public float getBrightness() {
        return mProgress;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // dim the cursor and the slide when disabled
        if (isEnabled()) {
            mCursorAlpha = 255;
            // The alpha set on the slide paint stays in effect when setSlidePaint later replaces
            // only its shader.
            mSlidePaint.setAlpha(255);
        } else {
            mCursorAlpha = 80;
            mSlidePaint.setAlpha(100);
        }
        invalidate();
    }
}
