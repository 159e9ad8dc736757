package com.PrivoBex.SoundBooster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the diagnosis transfer screen; shows the process image for the current state.
 */
@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView {
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImageResource(int resId) {
		setImageResource(resId);
	}
}
