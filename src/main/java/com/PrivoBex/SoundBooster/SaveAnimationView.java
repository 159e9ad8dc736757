/*
 * Draws a white outline that grows from the right edge of the view toward the save button and then
 * wraps around it, one stroke over the top half and one under the bottom half. onLayout takes the
 * button and builds both paths. start() begins a run, onDraw reveals more of each path on every
 * frame through a dash effect, and finish() ends it. The listener is told at start and at end, and
 * must be set before start() is called.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;

// View, welche die Animation enthält. Wird um den bestehenden Speichern Button gezeichnet
public class SaveAnimationView extends View
{
    private SaveAnimationListener animationListener;
    Paint paint;
    Button button;
    Path leftPath, rightPath;
    float pathLength, drawnLength = 0;
    boolean running = false;
    /**
     * duration is the time in milliseconds for the full path; margin is the gap between the button
     * and the arc.
     */
    int duration = 300, height, width, margin = 5, strokeWidth = 5;
    long startTime;
    Matrix matrix = new Matrix();
    /**
     * onLayout reads the button from buttonHolder.saveButton.
     */
    HomeFragment buttonHolder = new HomeFragment();



    public SaveAnimationView(Context context)
    {
        super(context);
        initPaint();
    }

    /**
     * Both paths start at the right edge at 60% of the height and run left to x = 0.8 × width +
     * half the button width + margin. arcTo then adds a line to the arc start at 0° (right middle
     * of the rectangle) and sweeps −180° over the top or +180° underneath. Only leftPath is
     * measured, because both halves are of equal length.
     */
    private void buildPaths()
    {
        RectF arcRect = new RectF();
        arcRect.set(button.getLeft() - margin, button.getTop() - margin,
                    button.getRight() + margin, button.getBottom() + margin);
        leftPath = new Path();
        leftPath.moveTo(width, height * 0.6f);
        leftPath.lineTo(width * 0.8f + (button.getWidth() / 2 + margin), height * 0.6f);
        leftPath.arcTo(arcRect, 0, -180);

        rightPath = new Path();
        rightPath.moveTo(width, height * 0.6f);
        rightPath.lineTo(width * 0.8f + (button.getWidth() / 2 + margin), height * 0.6f);
        rightPath.arcTo(arcRect, 0, 180);

        PathMeasure pathMeasure = new PathMeasure(leftPath, false);
        pathLength = pathMeasure.getLength();
    }

    public void finish()
    {
        running = false;
        animationListener.onAnimationEnd(this);
    }

    public void initPaint()
    {
        // create the Paint and set its color

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);


    }

    public void start()
    {
        // starts the animation
        running = true;
        drawnLength = 0;
        animationListener.onAnimationStart(this);
        startTime = System.currentTimeMillis();
        invalidate();
    }

    public void reset()
    {
        // stops the animation
        drawnLength = 0;
        running = false;
        invalidate();
    }

    public long getTimeStamp()
    {
        return System.currentTimeMillis();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(running)
        {
            canvas.concat(matrix);

            if(drawnLength > 0)
            {
                canvas.drawPath(leftPath, paint);
                canvas.drawPath(rightPath, paint);
            }
            // Once drawnLength passes pathLength, the next frame draws the full paths once more and
            // calls finish() instead of advancing.
            if(drawnLength <= pathLength)
            {
                // Advances in proportion to the elapsed time, e.g. pathLength 600 and duration 300
                // give 2 px per ms, so a 16 ms frame adds 32.
                float increment = (getTimeStamp() - startTime) * (pathLength / duration);
                if((drawnLength + increment) > pathLength)
                    drawnLength = pathLength;

                // The dash is on for drawnLength and off for pathLength, so only the first
                // drawnLength of each path shows; the new effect is used on the next frame's draw.
                paint.setPathEffect(new DashPathEffect(new float[]{drawnLength, pathLength}, 0));
                drawnLength += increment;
                // Resetting startTime makes the next increment cover only the time since this
                // frame.
                startTime = getTimeStamp();
                invalidate();
            }
            else
                finish();
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Paths are rebuilt on every layout because they depend on the view size and the button
        // bounds.
        height = getHeight();
        width = getWidth();
        button = buttonHolder.saveButton;
        buildPaths();

    }

    public void setSaveAnimationListener(SaveAnimationListener listener) {
        animationListener = listener;
    }

    public interface SaveAnimationListener {
        void onAnimationStart(SaveAnimationView animation);
        void onAnimationEnd(SaveAnimationView animation);
    }
}
