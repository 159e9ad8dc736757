// Part of the host (Robolectric plays the phone): back goes through Android's own
// Activity.onBackPressed, which pops the fragment back stack before it finishes the activity,
// and the focused view is the window's, as on a phone.
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        reflector(ActivityReflector.class, activity).onBackPressed();
    }

    @Implementation
    @Override
    public android.view.View getCurrentFocus() {
        return activity.getWindow().getCurrentFocus();
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onBackPressed();
    }
}
