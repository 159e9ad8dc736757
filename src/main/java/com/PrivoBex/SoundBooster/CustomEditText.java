/*
 * Text field that catches the Back key before the input method gets it. Releasing Back leaves the
 * email screen, or shows a cancel status on the PIN screens.
 */
package com.PrivoBex.SoundBooster;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.insideperformance.insideperformance.insideperformance.R;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {
    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Starts as consumed, so every Back release returns true, even when the current fragment
        // matches neither branch and nothing happens.
        boolean retVal = true;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Fragment currentFragment = App.getCurrentFragment();
            if (currentFragment instanceof EmailFragment) {
                App.getCurrentActivity().getFragmentManager().popBackStack();
            } else if (currentFragment instanceof PinSetFragment || currentFragment instanceof PinEnterFragment) {
                App.showProgressMessage(App.getAppContext().getResources().getString(R.string.tab_cancel_status));
            }
        } else {
            // Every other event, including the Back press-down, goes through the view's normal key
            // dispatch, and that result is returned.
            retVal = super.dispatchKeyEvent(event);
        }

        return retVal;
    }
}
