package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.insideperformance.insideperformance.insideperformance.R;

public class SeekArc extends View {

    private final int baseAngle = -90;
    private int maxValue = 100;
    private int startOffset = 0;
    private int sweepAngle = 260;
    private int rotation = 0;
    private int strokeWidth;
    private float strokeWidthRatio = 0.1f;
    private float thumbWidthRatio = 0.8f;
    public float progress = 0f;
    /**
     * Holds progress converted to degrees of sweep for onDraw; progress itself holds the value.
     */
    private float progressSweep = 0f;
    public int startAngle;
    private Paint backgroundPaint, thumbPaint, dashPaint;
    private Paint progressPaint;
    private String colorHex = App.getAppContext().getResources().getString(R.string.app_name).equals("SAMPLEBRAND") ? "#1E1D1D" : "#3F3D3D";
    private RectF arcBounds = new RectF();
    private RectF thumbBounds = new RectF();
    int screenWidth;
    private OnSeekArcChangeListener listener;

    private int centerX, centerY;

    int grayColor;
    int accentColor;

    public SeekArc(Context context) {
        super(context);
        screenWidth = App.getScreenWidth();
        initialize(context, null, 0);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenWidth = App.getScreenWidth();
        initialize(context, attrs, R.attr.seekArcStyle);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        screenWidth = App.getScreenWidth();
        initialize(context, attrs, defStyle);
    }

    // Angle of the touch point in degrees, measured from the start of the arc
    private double touchAngle(float touchX, float touchY) {
        float deltaX = touchX - centerX;
        float deltaY = touchY - centerY;
        // atan2 measures from 3 o'clock, clockwise on screen because y grows downward. Adding 90°
        // makes 12 o'clock zero, matching baseAngle in startAngle. The wrap happens before
        // startOffset is subtracted, so points before the arc start come out negative and clamp to
        // 0.
        double angle = Math.atan2(deltaY, deltaX);
        angle += (Math.PI / 2);
        angle -= Math.toRadians(rotation);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        return Math.toDegrees(angle) - startOffset;
    }

    private float clampedProgress(double degrees) {
        // Example with the defaults, max 100 and sweep 260: about 0.385 units per degree. So 130°
        // gives 50, and 300° gives 115, clamped to 100.
        float val = (float)(getUnitsPerDegree() * degrees);

        if (val > maxValue) {
            val = maxValue;
        }
        if (val < 0) {
            val = 0;
        }

        return val;
    }

    private void notifyTouchStart() {
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray seekArcAttrs = context.obtainStyledAttributes(
                    attrs, R.styleable.SeekArc, defStyle, 0);
            maxValue = seekArcAttrs.getInteger(R.styleable.SeekArc_max, maxValue);
            startOffset = seekArcAttrs.getInt(R.styleable.SeekArc_startOffset, startOffset);
            sweepAngle = seekArcAttrs.getInt(R.styleable.SeekArc_sweepAngle, sweepAngle);
            rotation = seekArcAttrs.getInt(R.styleable.SeekArc_rotation, rotation);
            seekArcAttrs.recycle();
        }

        grayColor = ContextCompat.getColor(context, R.color.gray);
        accentColor = ContextCompat.getColor(context, R.color.appColor);
        // Canvas angles start at 3 o'clock; adding baseAngle (-90) puts zero at 12 o'clock. With
        // offset 50 and rotation 0, the arc starts at -40.
        startAngle = startOffset + baseAngle + rotation;

        backgroundPaint = new Paint();
        backgroundPaint.setColor(grayColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(accentColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(accentColor);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeJoin(Paint.Join.ROUND);
        thumbPaint.setStrokeCap(Paint.Cap.BUTT);

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        // The divisions are integer. A screen width of 1080 gives 7 on, 16 off and phase 7; widths
        // under 150 give a zero-length dash.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{screenWidth / 150, screenWidth / 67}, screenWidth / 150));
        dashPaint.setColor(Color.parseColor(colorHex));
    }

    private void handleTouchEnd(MotionEvent event) {
        float val = clampedProgress(touchAngle(event.getX(), event.getY()));
        if (listener != null) listener.onProgressPreview(this, val);
    }

    private float getUnitsPerDegree() {
        return (float)maxValue / (float)sweepAngle;
    }

    private void handleTouchMove(MotionEvent event) {
        float val = clampedProgress(touchAngle(event.getX(), event.getY()));
        // Moves of 30 units or more are ignored, so dragging across the gap between the arc ends
        // cannot jump between 0 and max. With the defaults, that is about 78°.
        if ((val - progress < 30 && progress - val < 30)) setProgress(val, false, true);
    }

    public float valueToAngle(float value){
        return (value / maxValue) * sweepAngle;
    }

    public void setProgress(float val, boolean animate, boolean fromUser) {
        // Equal values are a no-op. The listener gets the old angle, computed from progress before
        // it is overwritten, so progress must be assigned last. Both angles are canvas degrees
        // offset by startAngle.
        if (progress != val) {
            progressSweep = valueToAngle(val);
            invalidate();
            if (listener != null) {
                float prevAngle = startAngle + valueToAngle(progress);
                float currentAngle = startAngle + valueToAngle(val);

                listener.onProgressChanged(this, val, prevAngle, currentAngle, animate, fromUser);
            }
            progress = val;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, backgroundPaint);
        canvas.drawArc(arcBounds, startAngle, progressSweep, false, progressPaint);
        // The dashes are drawn last, over the whole sweep. Their stroke is 10% wider than the arc,
        // so they cover both edges.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, dashPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        // the arc is drawn in the top-left square of the shorter side, so touches are measured
        // from that square's centre
        centerX = (int) (min * 0.5f);
        centerY = (int) (min * 0.5f);
        // The stroke is 10% of the height. arcBounds is inset by half a stroke so the stroke stays
        // inside the square of the shorter side. A 300×300 view gives stroke 30 and bounds 15 to
        // 285.
        setStrokeWidth((int) (height * strokeWidthRatio));

        arcBounds.set(strokeWidth / 2, strokeWidth / 2, min - strokeWidth / 2, min - strokeWidth / 2);

        int thumbWidth = strokeWidth * 2 + (int) (strokeWidth * 0.2f);
        thumbBounds.set(thumbWidth, thumbWidth, min - thumbWidth, min - thumbWidth);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps scrolling parents from taking over the drag until UP or CANCEL releases it.
        // Returning true for every action keeps the following events coming here.
        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                notifyTouchStart();
                break;

            case MotionEvent.ACTION_UP:
                handleTouchEnd(event);
                getParent().requestDisallowInterceptTouchEvent(false);

                break;

            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;


            case MotionEvent.ACTION_CANCEL:
                // A cancel also reports a preview value, taken from the cancel event's position.
                handleTouchEnd(event);
                getParent().requestDisallowInterceptTouchEvent(false);

                break;
        }

        return true;
    }

    public void setDrag (float value){
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        listener = l;
    }

    public interface OnSeekArcChangeListener {
        /**
         * Called when the progress changes
         *
         * @param seekArc  The SeekArc view
         * @param progress The current progress between 0 and the max
         * @param previousAngle  The previous handle angle
         * @param currentAngle  The new handle angle
         * @param animate If the handle should animate to its new angle
         * @param fromUser If the change was made by the user
         */
        void onProgressChanged(SeekArc seekArc, float progress, float previousAngle, float currentAngle, boolean animate, boolean fromUser);
        /**
         * Called when the user initially touches the SeekArc
         *
         * @param seekArc The SeekArc view
         */

        void onStartTrackingTouch(SeekArc seekArc);
        /**
         * Called when the progress gets updates in stop dragging event
         *
         * @param seekArc The SeekArc view
         * @param progress The current progress between 0 and the max
         */
        void onProgressPreview(SeekArc seekArc, float progress);
    }

    void setStrokeWidth(int width) {
        strokeWidth = width;
        thumbPaint.setStrokeWidth(strokeWidth * thumbWidthRatio);
        dashPaint.setStrokeWidth(strokeWidth + (strokeWidth * 0.1f));
        progressPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeWidth(strokeWidth);
    }
}
