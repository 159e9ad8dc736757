/*
 * Each language pick is checked in two steps: restart() rebuilds the activity from the intent the
 * old one started, and then the marked row and the drawer's second title are read in the new
 * language.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The language screen switches to German and back, restarting into the chosen strings. */
public class LanguageTest extends AppTestBase {
    @Test
    public void switchingLanguageRestartsIntoItsStrings() {
        start();
        openDrawerItem(1);
        tap("LanguageCell");
        tap("deRow");
        restart();
        assertTrue(screen() instanceof LanguageFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.de).getVisibility());
        assertEquals("Einstellungen", settingsRow());

        tap("enRow");
        restart();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.en).getVisibility());
        assertEquals("Settings", settingsRow());
    }

    private void restart() {
        assertTrue(activity.isFinishing());
        // Robolectric only records started activities and does not launch them, so the successor
        // is built by hand from the recorded intent after the old activity is torn down.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(1000);
    }

    private String settingsRow() {
        // Index 1 is the settings entry, so its title shows which strings are in use.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(1).getTitle().toString();
    }
}
