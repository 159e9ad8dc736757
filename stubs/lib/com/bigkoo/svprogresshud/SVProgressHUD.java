// Stand-in for the progress HUD library: an overlay on the activity's window with a text and a
// progress bar. showWithStatus shows a label that stays and then calls the show listener;
// showWithProgress shows progress (getProgressBar is the bar); showSuccessWithStatus and
// showInfoWithStatus show a message that hides after a moment.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
    /** Called once a label shown by showWithStatus is on screen. */
    public interface OnShowListener {
        void onShow(SVProgressHUD hud);
    }

    /**
     * Only Black is defined here, while the library's mask type also has values such as None and
     * Clear.
     */
    public enum SVProgressHUDMaskType {
        Black
    }

    private final Activity activity;
    private final FrameLayout overlay;
    private final TextView textView;
    private final ProgressBar progressBar;
    private OnShowListener listener;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public SVProgressHUD(Context context) {
        activity = (Activity) context;
        overlay = new FrameLayout(context);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.argb(220, 0, 0, 0));
        box.setPadding(40, 40, 40, 40);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        box.addView(textView);
        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void show(String text, boolean progress) {
        overlay.removeCallbacks(hideRunnable);
        if (overlay.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        textView.setText(text);
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
    }

    public void showWithStatus(final String label) {
        show(label, false);
        overlay.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && isShowing() && label.equals(getText())) {
                    listener.onShow(SVProgressHUD.this);
                }
            }
        });
    }

    /**
     * The mask type is ignored here, unlike the library, which styles the overlay by it.
     */
    public void showWithProgress(String text, SVProgressHUDMaskType maskType) {
        show(text, true);
    }

    public void setOnShowListener(OnShowListener listener) {
        this.listener = listener;
    }

    /**
     * No success icon is shown here, unlike the library, which shows one before hiding.
     */
    public void showSuccessWithStatus(String message) {
        showInfoWithStatus(message);
    }

    public void showInfoWithStatus(String message) {
        show(message, false);
        overlay.postDelayed(hideRunnable, 2000);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public boolean isShowing() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        overlay.removeCallbacks(hideRunnable);
        overlay.setVisibility(View.GONE);
    }
}
