// Stand-in for the support library's DrawerLayout: a FrameLayout whose last child is the drawer,
// shown by e (open) and hidden by f (close); g tells whether it is open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As the library's: the layout takes the focus (and the back key) while no field has it.
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        drawer().setVisibility(View.GONE);
    }

    private View drawer() {
        return getChildAt(getChildCount() - 1);
    }

    public void e(int gravity) {
        drawer().setVisibility(View.VISIBLE);
        drawer().bringToFront();
    }

    public void f(int gravity) {
        drawer().setVisibility(View.GONE);
    }

    public boolean g(int gravity) {
        return drawer().getVisibility() == View.VISIBLE;
    }
}
