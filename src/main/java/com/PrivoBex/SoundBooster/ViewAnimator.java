/*
 * Static helpers for view animations: a rotation, a two-stage scale pulse, an endless alpha blink
 * held in one shared AnimatorSet, and a shake loaded from R.anim.shake.
 */
package com.PrivoBex.SoundBooster;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.insideperformance.insideperformance.insideperformance.R;

public class ViewAnimator {

	static AnimatorSet blinkAnimator = new AnimatorSet();

	public static void rotate(View view, float positionStart, float positionEnd, boolean useAnimation) {
		// Without animation the rotation still runs, but over 1 ms, so the view jumps to
		// positionEnd.
		long duration = 1;
		if(useAnimation) {
			duration = 450;
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", positionStart, positionEnd);
		
		animator.setDuration(duration);
		animator.start();
	}
	
	public static void pulse(final View view, final int delay0, float scale0, 
			final float scale1, final int duration0, final int delay1, 
			final float scale2, final int duration1) {
		// scale0 applies at once, before delay0; the first stage then scales to scale1 over
		// duration0.
		view.setScaleX(scale0);
		view.setScaleY(scale0);
		
		view.setVisibility(View.VISIBLE);
		
		final ObjectAnimator scaleXanim = ObjectAnimator.ofFloat(view, "scaleX", scale1);
    	final ObjectAnimator scaleYanim = ObjectAnimator.ofFloat(view, "scaleY", scale1);
    	
    	scaleXanim.setDuration(duration0);
    	scaleYanim.setDuration(duration0);
    	
    	scaleXanim.setStartDelay(delay0);
    	scaleYanim.setStartDelay(delay0);
    	
    	// Only the X animator carries the listener; X and Y use equal durations in both stages, so
    	// Y finishes at the same time. Animator calls onAnimationEnd after a cancel too, so a
    	// cancelled first stage still starts the second.
    	scaleXanim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animator) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A single value makes the second stage start from the current scale and go to
				// scale2 after delay1, over duration1.
				ObjectAnimator secondScaleXanim = ObjectAnimator.ofFloat(view, "scaleX", scale2);
		    	ObjectAnimator secondScaleYanim = ObjectAnimator.ofFloat(view, "scaleY", scale2);
		    	
		    	secondScaleXanim.setDuration(duration1);
		    	secondScaleYanim.setDuration(duration1);
		    	
		    	secondScaleXanim.setStartDelay(delay1);
		    	secondScaleYanim.setStartDelay(delay1);
		    	
		    	secondScaleXanim.start();
		    	secondScaleYanim.start();
			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}


			@Override
			public void onAnimationStart(Animator animator) {

			}

    	});
    	
 
    	
    	scaleXanim.start();
    	scaleYanim.start();
	}
	
	// uses one shared animator set, so starting a new blink cancels the previous one
	public static void blink(boolean startBlinking, View view, int duration) {
		
		blinkAnimator.cancel();
		// A new set each time, so the animators of earlier blinks are not started again.
		blinkAnimator = new AnimatorSet();
		
		ObjectAnimator fadeDown = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f);
		fadeDown.setDuration(duration);
		ObjectAnimator fadeUp = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1f);
		fadeUp.setDuration(duration);
		// fadeDown runs once, from 1 to 0.3; fadeUp then goes from 0.3 to 1.
		blinkAnimator.play(fadeUp).after(fadeDown);
		
		// Endless reversing repeats on fadeUp keep the set running, so after the first fade the
		// alpha swings between 1 and 0.3 every duration ms.
		fadeUp.setRepeatCount(ValueAnimator.INFINITE);
		fadeUp.setRepeatMode(ValueAnimator.REVERSE);
		
	    if(startBlinking)
	    	blinkAnimator.start();
	    else {
	    	blinkAnimator.cancel();
	    	// Cancelling leaves alpha wherever it stopped, so it is reset to fully opaque.
	    	view.setAlpha(1);
	    }
	}
	
	public static void shake(View view) {
		Animation shake = AnimationUtils.loadAnimation(App.getCurrentActivity(), R.anim.shake);
		view.startAnimation(shake);
	}
	
}
