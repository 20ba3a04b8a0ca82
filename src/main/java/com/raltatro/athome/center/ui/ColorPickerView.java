/*
 * Draws a hue and saturation colour wheel with a darkening overlay for brightness, plus a round
 * pointer on the selected colour, and turns touches into a selection. All selection state lives in
 * mHSV. Touches set hue and saturation, setBrightness sets value and redraws the overlay bitmap,
 * and each draw works the pointer position back from hue and saturation. onSizeChanged must have
 * sized the wheel before drawing or setBrightness, since both use its radius and bitmap. Listeners
 * hear each selection change during a drag and the finger lift.
 */
package com.raltatro.athome.center.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private final static String TAG = "ColorPickerView";
    private final static boolean DBG = false;

    private static final float WHEEL_RADIUS_WEIGHT = 0.89f;
    private static final int MAIN_BORDER = 4;
    private static final int OUTTER_BORDER = 6;

    // Holds color selected. 1st component is hue [0-360] 2nd component is saturation [0-1] 3rd component is value [0-1]
    private float[] mHSV = new float[]{0, 0, 1};

    /**
     * Half the shorter side is split 89 to 11 between wheel and pointer. A 400 px side gives a 178
     * px wheel and a 22 px pointer, so a pointer at the rim stays inside the view.
     */
    private float mColorWheelRadius;
    private float mColorPointerRadius;
    
    private Paint mColorWheelPaint;
    private Bitmap mColorWheelBitmap;
    private Paint mBrightnessPaint;
    private Bitmap mColorWheelBrightnessBitmap;

    private Paint mColorPointerPaint;
    private float mColorPointerCenterX;
    private float mColorPointerCenterY;
    private Paint mBitmapPaint;

    /**
     * Pointer ring widths in pixels, converted from dp in init; at density 2 they are 8 and 12 px.
     */
    private float mMainBorder;
    private float mOutterBorder;

    /**
     * Alpha used for all three pointer circles, lowered by setEnabled(false).
     */
    private int mCursorAlpha = 0xFF;

    private OnSelectionChangeListener mOnSelectionChangeListener;
    private OnTouchActionUpListener mOnTouchActionUpListener;

    public interface OnSelectionChangeListener {
        void onSelectionChange();
    }
    
    public interface OnTouchActionUpListener {
        void onTouchActionUp();
    }
   

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ColorPickerView(Context context) {
        super(context);

        init(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Called by every constructor; it only sets up paints and border widths, because sizes are
     * unknown until onSizeChanged.
     */
    public void init(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        mMainBorder = MAIN_BORDER * displayMetrics.density;
        mOutterBorder = OUTTER_BORDER * displayMetrics.density;

        mColorPointerPaint = new Paint();
        mColorPointerPaint.setAntiAlias(true);

        mColorWheelPaint = new Paint();
        mColorWheelPaint.setAntiAlias(true);

        mBitmapPaint = new Paint();
        mBrightnessPaint = new Paint();
        mBrightnessPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBrightnessPaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawColorWheelBitmap(canvas);
        if (isEnabled()) {
            drawPointer(canvas);
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    /**
     * Draws three circles of the same radius: a light grey 6 dp stroke, a white 4 dp stroke over
     * it, then a fill in the selected colour. Strokes straddle the radius, so the fill hides their
     * inner halves. What shows is white from r to r+2 dp and grey from r+2 to r+3 dp.
     */
    private void drawPointer(Canvas canvas) {
        updatePointerPosition();

        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setColor(Color.LTGRAY);
        mColorPointerPaint.setAlpha(mCursorAlpha);
        mColorPointerPaint.setStrokeWidth(mOutterBorder);
        canvas.drawCircle(mColorPointerCenterX, mColorPointerCenterY, mColorPointerRadius, mColorPointerPaint);

        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setColor(Color.WHITE);
        mColorPointerPaint.setAlpha(mCursorAlpha);
        mColorPointerPaint.setStrokeWidth(mMainBorder);
        canvas.drawCircle(mColorPointerCenterX, mColorPointerCenterY, mColorPointerRadius, mColorPointerPaint);

        mColorPointerPaint.setStyle(Paint.Style.FILL);
        mColorPointerPaint.setColor(Color.HSVToColor(mHSV));
        mColorPointerPaint.setAlpha(mCursorAlpha);
        canvas.drawCircle(mColorPointerCenterX, mColorPointerCenterY, mColorPointerRadius, mColorPointerPaint);
    }

    private void drawColorWheelBitmap(Canvas canvas) {
        // The bitmap is a square of side 2r, so offsetting it by r from the view centre centres
        // the wheel. The brightness overlay is drawn after it so that it darkens the wheel.
        canvas.drawBitmap(mColorWheelBitmap, getWidth() / 2 - mColorWheelRadius, getHeight() / 2 - mColorWheelRadius, mBitmapPaint);
        if(mColorWheelBrightnessBitmap != null) {
            canvas.drawBitmap(mColorWheelBrightnessBitmap, getWidth() / 2 - mColorWheelRadius, getHeight() / 2 - mColorWheelRadius, mBitmapPaint);
        }
        
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The wheel bitmap is recreated at the new size on every size change, and the touch
        // mapping and pointer position use these radii.
        float smallSide = getWidth() > getHeight() ? getHeight() : getWidth();
        mColorWheelRadius = (smallSide / 2f) * WHEEL_RADIUS_WEIGHT;

        mColorPointerRadius = (smallSide / 2f) * (1f - WHEEL_RADIUS_WEIGHT);
        mColorWheelBitmap = Bitmap.createBitmap((int)(mColorWheelRadius*2),(int)(mColorWheelRadius*2) , Bitmap.Config.ARGB_8888);
        createColorWheelBitmap((int)(mColorWheelRadius*2),(int)(mColorWheelRadius*2));
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        mOnSelectionChangeListener = onSelectionChangeListener;
    }
    
    public void setOnTouchUpActionListener(OnTouchActionUpListener onTouchActionUpListener){
        mOnTouchActionUpListener = onTouchActionUpListener;
    }

    /**
     * Paints the wheel into mColorWheelBitmap with two shaders. A sweep gradient around the centre
     * gives hue. Over it, a radial gradient runs from opaque white at the centre to transparent
     * white at the rim, so saturation grows from 0 at the centre to 1 at the edge.
     */
    private void createColorWheelBitmap(int width, int height) {
        // Get the center x and y of the bitmap
        int centerX = width / 2;
        int centerY = height / 2;

        // Colors used to create the wheel
        int[] colors = new int[13];
        int angle = 30;
        float[] hsv = new float[]{0, 1, 1};

        // Create all colors of the wheel
        for(int i=0; i<colors.length; i++) {
            // Hues run 180, 210 … 150 in 30 degree steps. The sweep starts on the positive x axis,
            // so the right edge is hue 180, matching the atan2-plus-180 mapping in onTouchEvent.
            // The last entry repeats the first to close the loop.
            hsv[0] = ((i *  angle) + 180) % 360;
            colors[i] = Color.HSVToColor(hsv);
        }
        colors[12] = colors[0];
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, colors, null);

        float[] colorHSV = new float[]{0,0,0};
        colorHSV[2] = 1;
        // Value 1 with saturation 0 is white.
        int colorDeep = Color.HSVToColor(colorHSV);
        int colorLight = Color.argb(0x00, Color.red(colorDeep), Color.green(colorDeep), Color.blue(colorDeep));

        RadialGradient radialGradient = new RadialGradient(centerX, centerY, mColorWheelRadius, colorDeep, colorLight, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

        mColorWheelPaint.setShader(composeShader);

        Canvas canvas = new Canvas(mColorWheelBitmap);
        canvas.drawCircle(centerX, centerY, mColorWheelRadius, mColorWheelPaint);
    }

    /**
     * Redraws the overlay as a black disc whose alpha is 1 minus brightness; brightness 0.25 gives
     * alpha 0.75, i.e. 191. The CLEAR pass wipes the previous disc first, otherwise the alphas
     * would stack. It needs the radius from onSizeChanged, since a zero radius gives a zero-sized
     * bitmap, which Bitmap.createBitmap rejects.
     */
    private void changeBrightnessOfColorPicker(){
        if(mColorWheelBrightnessBitmap == null){
            mColorWheelBrightnessBitmap = Bitmap.createBitmap((int)(mColorWheelRadius*2),(int)(mColorWheelRadius*2) , Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(mColorWheelBrightnessBitmap);
        float alpha = 1 - mHSV[2];
        mBrightnessPaint.setColor(Color.argb((int)(255.0f * alpha), 0, 0, 0));
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        canvas.drawCircle(mColorWheelRadius, mColorWheelRadius, mColorWheelRadius, mBrightnessPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if(isEnabled()) {
            float x;
            float y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();

                    // Offsets from the view centre give the polar position. atan2 returns
                    // -180..180 degrees, and adding 180 makes hue 0..360. Distance over the wheel
                    // radius, clamped to 0..1, is the saturation. A touch straight below the
                    // centre gives atan2 90, hue 270; a touch outside the rim gives saturation 1.
                    float cx = x - getWidth() / 2;
                    float cy = y - getHeight() / 2;
                    double d = Math.sqrt(cx * cx + cy * cy);

                    mHSV[0] = (float) (Math.toDegrees(Math.atan2(cy, cx)) +180f);
                    mHSV[1] = Math.max(0f, Math.min(1f, (float) (d / mColorWheelRadius)));

                    invalidate();

                    handled = true;

                    if (mOnSelectionChangeListener != null) {
                        mOnSelectionChangeListener.onSelectionChange();
                    }
                    break;
                // The lift only notifies; the last DOWN or MOVE has already set the selection.
                case MotionEvent.ACTION_UP:

                    handled = true;
                    if(mOnTouchActionUpListener != null){
                        mOnTouchActionUpListener.onTouchActionUp();
                    }
                    break;
                // Other actions, and every event while disabled, get the View default handling.
                default:
                    handled = super.onTouchEvent(event);
                    break;
            }
        } else {
            handled = super.onTouchEvent(event);
        }
        
        return handled;
    }

    /**
     * Returns the live array, so a caller's changes alter the selection and show on the next draw.
     */
    public float[] getHSV() {
        return mHSV;
    }

    /**
     * Sets value only; the overlay bitmap is redrawn but this method issues no invalidate.
     */
    public void setBrightness(float brightness){
        mHSV[2] = brightness;
        changeBrightnessOfColorPicker();
    }
    
    /**
     * Copies all three components but neither invalidates nor updates the brightness overlay.
     */
    public void setHSVForPointerPosition(float hsv[]) {
        mHSV[0] = hsv[0];
        mHSV[1] = hsv[1];
        mHSV[2] = hsv[2];
    }

    /**
     * Inverts the touch mapping: with a = hue - 180, the pointer sits r*s from the centre along
     * angle a. 1/sqrt(tan²a+1) equals |cos a|, and the hue range picks the sign of x, since hues
     * 90..270 give a in -90..90 where cos is positive. Hue 180 with s 1 gives x offset r and y
     * offset 0, the right rim. Hue 270 gives a huge tan, x near 0 and y = x·tan near r, below the
     * centre.
     */
    private void updatePointerPosition() {
        float adjustAngle = mHSV[0];
        adjustAngle = adjustAngle - 180f;
        double tga = Math.tan(Math.toRadians(adjustAngle));
        float lx;
        if(90 <= mHSV[0] && mHSV[0] <= 270){
            lx = (float) (mColorWheelRadius * mHSV[1]/ Math.sqrt(tga * tga + 1));
        } else {
            lx = -(float) (mColorWheelRadius * mHSV[1] /  Math.sqrt(tga * tga + 1));
        }

        mColorPointerCenterX = lx + getWidth() / 2;
        mColorPointerCenterY = (float) (lx * tga) + getHeight() / 2;
    }

    @Override
    public void setEnabled(boolean enabled) {
        //MUST call super to update state
        super.setEnabled(enabled);

        if(isEnabled()) {
            mCursorAlpha  = 0xFF;
            mBitmapPaint.setAlpha(255);
        } else {
            mCursorAlpha = 0x50;
            mBitmapPaint.setAlpha(100);
        }

        //trigger refresh
        invalidate();
    }

}
