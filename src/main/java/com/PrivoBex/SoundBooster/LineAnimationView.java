/*
 * Draws white lines that grow from the screen edges and wrap around the top button, revealing them
 * over duration milliseconds; when App.getFirmwareVersionLimit() returns 237 it also wraps the
 * bottom button. onLayout reads the view size and the buttons' positions and builds the paths, and
 * startLineAnimation resets progress and invalidates. Each onDraw then lengthens a dash by the
 * elapsed time and invalidates again until the top dash covers its path, after which
 * stopLineAnimation reports onStop. The listener must be set before starting, because start and
 * stop call it directly.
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

public class LineAnimationView extends View {

	int duration = 600;
	int inset = 5;
	int strokeWidth = 5;
	Path leftTopPath, leftBottomPath, rightTopPath, rightBottomPath, lowerLeftPath, lowerRightPath;
	int viewHeight, viewWidth;
	/**
	 * Static, so every instance shares the two paints, and each constructor's initPaints replaces
	 * them.
	 */
	static Paint strokePaint;
	static Paint bottomPaint;
	Matrix matrix = new Matrix();
	/**
	 * topButton and bottomButton are read on each layout from HomeFragment's static button fields,
	 * reached through this instance.
	 */
	HomeFragment buttons = new HomeFragment();
	Button topButton, bottomButton;
	float topDashProgress = 0f, bottomDashProgress;
	float topPathLength, bottomPathLength;
	boolean running = false;
	long lastTimeStamp;

	public LineAnimationView(Context context) {
		super(context);
		initPaints();
	}

	private LineAnimationListener lineAnimationListener;

	public interface LineAnimationListener {
		public void onStart(LineAnimationView lineAnimationView);
		
		public void onStop(LineAnimationView lineAnimationView);
	}
	
	private void buildTopPaths() {
		RectF oval = new RectF();
		// The button's bounds grown by inset on each side; every top arc starts and ends on this
		// oval.
		oval.set(topButton.getLeft()-inset, topButton.getTop()-inset, topButton.getRight()+inset, topButton.getBottom()+inset);
		
		leftTopPath = new Path();
		leftTopPath.moveTo(0, viewHeight/2);
		leftTopPath.lineTo(viewWidth/2-(topButton.getWidth()/2+inset), viewHeight/2);
		// Left paths run along half the height to the oval, then sweep +90° from its left point
		// over the top or -90° under the bottom. The right paths mirror this from 0°, so the four
		// arcs meet at the oval's top and bottom. arcTo bridges with a straight segment if the
		// line does not end exactly at the arc start.
		leftTopPath.arcTo(oval, 180, 90);
		
		leftBottomPath = new Path();
		leftBottomPath.moveTo(0, viewHeight/2);
		leftBottomPath.lineTo(viewWidth/2-(topButton.getWidth()/2+inset), viewHeight/2);
		leftBottomPath.arcTo(oval, 180, -90);
		
		rightBottomPath = new Path();
		rightBottomPath.moveTo(viewWidth, viewHeight/2);
		rightBottomPath.lineTo(viewWidth/2+(topButton.getWidth()/2+inset+1), viewHeight/2);
		rightBottomPath.arcTo(oval, 0, 90);
		
		rightTopPath = new Path();
		rightTopPath.moveTo(viewWidth, viewHeight/2);
		rightTopPath.lineTo(viewWidth/2+(topButton.getWidth()/2+inset+1), viewHeight/2);
		rightTopPath.arcTo(oval, 0, -90);
		
		// Only one length is measured, because all four top paths share strokePaint's dash.
		topPathLength = new PathMeasure(leftTopPath, false).getLength();

	}

	private void buildBottomPaths() {
		RectF oval = new RectF();
		oval.set(bottomButton.getLeft()-inset, bottomButton.getTop()-inset, bottomButton.getRight()+inset, bottomButton.getBottom()+inset);
		
		lowerLeftPath = new Path();
		lowerLeftPath.moveTo(0, viewHeight*.6f);
		lowerLeftPath.lineTo((viewWidth * .2f) - (bottomButton.getWidth()/2 + inset), viewHeight*.6f);
		// Half-oval arcs go from the left point over the top and under the bottom, both ending at
		// the right point; the line leading to them is at 60% of the height.
		lowerLeftPath.arcTo(oval, 180, 180);
		
		
		lowerRightPath = new Path();
		lowerRightPath.moveTo(0, viewHeight*.6f);
		lowerRightPath.lineTo((viewWidth * .2f) - (bottomButton.getWidth()/2 + inset), viewHeight*.6f);
		lowerRightPath.arcTo(oval, 180, -180);
		
		bottomPathLength = new PathMeasure(lowerLeftPath, false).getLength();
		
	}
	
	public void stopLineAnimation(){
		lineAnimationListener.onStop(this);
		// No invalidate here, so the last drawn frame stays visible until the next redraw;
		// stopDrawing clears it.
		running = false;
	}

	public void initPaints() {

		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(true);

		bottomPaint = new Paint();
		bottomPaint.setColor(Color.WHITE);
		bottomPaint.setStyle(Paint.Style.STROKE);
		bottomPaint.setStrokeWidth(strokeWidth);
		bottomPaint.setStrokeJoin(Paint.Join.ROUND);
		bottomPaint.setStrokeCap(Paint.Cap.ROUND);
		bottomPaint.setAntiAlias(true);
	}
	
	public void startLineAnimation() {
		stopDrawing();
		topDashProgress = 0;
		bottomDashProgress = 0;
		running = true;
		lineAnimationListener.onStart(this);
		// Taken after onStart, so time spent in the listener is not counted.
		lastTimeStamp = getTimeStamp();
		invalidate();
	}
	
	public void stopDrawing() {
		running = false;
		invalidate();
	}

	public long getTimeStamp() {
		return System.currentTimeMillis();
	}

	@Override
	public void onDraw(Canvas canvas) {

		// drawing code
		if (running) {
			canvas.concat(matrix);
			canvas.drawPath(leftTopPath, strokePaint);
			canvas.drawPath(leftBottomPath, strokePaint);
			canvas.drawPath(rightBottomPath, strokePaint);
			canvas.drawPath(rightTopPath, strokePaint);
			
			if (App.getFirmwareVersionLimit() == 237) {
				canvas.drawPath(lowerLeftPath, bottomPaint);
				canvas.drawPath(lowerRightPath, bottomPaint);
			}

			if (topDashProgress <= topPathLength) {
				float speedTop = (topPathLength / duration) * (getTimeStamp() - lastTimeStamp);
				// Scaled so the bottom dash completes in the same time. With topPathLength 600,
				// duration 600 and a 16 ms frame, speedTop is 16, and a 300 px bottom path
				// advances 8.
				float speedBottom = (bottomPathLength / topPathLength) * speedTop;
				// Clamping on the step that would overshoot draws the full paths once. The
				// following increment pushes progress past the length, so the next frame stops.
				if (topDashProgress + speedTop > topPathLength) {
					topDashProgress = topPathLength;
					bottomDashProgress = bottomPathLength;
				}
				// An interval of {progress, pathLength} draws the first progress pixels and leaves
				// the rest blank.
				strokePaint.setPathEffect(new DashPathEffect(new float[] { topDashProgress, topPathLength }, 0f));
				bottomPaint.setPathEffect(new DashPathEffect(new float[] { bottomDashProgress, bottomPathLength }, 0f));
				topDashProgress += speedTop;
				bottomDashProgress += speedBottom;

				lastTimeStamp = getTimeStamp();
				invalidate();
			}else{
				stopLineAnimation();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		viewHeight = getHeight();
		viewWidth = getWidth();

		topButton = buttons.lineToggleButton;
		bottomButton = buttons.demoButton;

		buildTopPaths();
		buildBottomPaths();
	}
	
	public void setLineAnimationListener(LineAnimationListener listener){
	 this.lineAnimationListener = listener;
	}

}
