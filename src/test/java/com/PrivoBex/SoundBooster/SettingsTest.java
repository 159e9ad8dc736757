/*
 * Opens Settings with a connected booster and checks three things: each row shows the booster's
 * values, rows that a booster does not offer are hidden, and each choice screen sends the picked
 * value and marks it. The effects are read back from the booster's public fields after each tap,
 * and views are looked up by their resource names.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;

import standin.Booster;

/** The Settings screen and its rows with a connected booster. */
public class SettingsTest extends AppTestBase {
    private void openSettings() {
        startConnected();
        openDrawerItem(1);
    }

    private boolean shown(String idName) {
        return activity.findViewById(id(idName)).getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingsRowsShowTheBoostersValues() {
        openSettings();
        // With the default code 114, the index is 114 - 0x71 = 1, so the row must show the second
        // short method name.
        assertEquals(booster.shortMethods.split("&")[booster.changingMethod - 0x71], text("Changing_Method_Variable"));
        assertEquals("3", text("Active_Profiles_Variable"));
        assertEquals(string(R.string.setting_lastUsedProfile), text("Starter_Profile_Variable"));
        assertEquals(string(R.string.off), text("City_Highway_Mode_Variable"));
        assertEquals(string(R.string.off), text("Volume_change_Variable"));
        assertEquals("en", text("Language_Variable"));
    }

    @Test
    public void rowsTheBoosterDoesNotOfferAreHidden() {
        booster = new Booster();
        // A changing method equal to the profile-sync code, together with -1 for both modes, makes
        // the app hide the starter, global, city-highway and volume rows.
        booster.changingMethod = booster.profileSync;
        booster.cityHighwayMode = -1;
        booster.volumeMode = -1;
        booster.powerOn();
        start();
        openDrawerItem(1);
        for (String row : new String[]{"Starter_Profile", "GlobalSet", "City_Highway_Mode", "Volume_change"}) {
            assertEquals(row, View.GONE, activity.findViewById(id(row)).getVisibility());
        }
        assertEquals(String.valueOf(booster.profileCount), text("Active_Profiles_Variable"));
    }

    @Test
    public void changingMethodIsSentAndMarked() {
        openSettings();
        tap("Changing_Method");
        assertTrue(shown("change2"));
        tap("cmrow3");
        // The third row sends 115, one above the default 114, and the mark moves from the second
        // row to the third.
        assertEquals(115, booster.changingMethod);
        assertTrue(shown("change3"));
        assertEquals(View.GONE, activity.findViewById(id("change2")).getVisibility());
    }

    @Test
    public void activeProfilesToggleButOneStays() {
        openSettings();
        tap("Active_Profiles");
        tap("prof4");
        assertEquals(1, booster.active[3]);
        assertTrue(shown("aktiv4"));
        // Starting from {1,1,1,1,0}, taps 1 to 3 turn those profiles off. The last tap, on prof4,
        // would leave none active, so it changes nothing and prof4 stays the only active profile.
        for (String profile : new String[]{"prof1", "prof2", "prof3", "prof4"}) {
            tap(profile);
        }
        assertEquals("[0, 0, 0, 1, 0]", java.util.Arrays.toString(booster.active));
        assertTrue(shown("aktiv4"));
    }

    @Test
    public void editedTitlesAreSentOnLeavingTheEditor() {
        openSettings();
        tap("Active_Profiles");
        tap(R.id.edit);
        ((EditText) activity.findViewById(id("editText1"))).setText("Road");
        tap(R.id.done);
        // Titles reach the booster only once the editor is left. They are also stored locally
        // joined by '&', and the first title is read back from there.
        back();
        assertTrue(booster.titles, booster.titles.startsWith("Road&Sport&"));
        assertEquals("Road", PrefsStore.getStringArray("titles", "&", true)[0]);
    }

    @Test
    public void starterProfileIsSentAndMarked() {
        openSettings();
        tap("Starter_Profile");
        assertTrue(shown("starter6"));
        tap("starter_prof2");
        assertEquals(2, booster.starterProfile);
        assertTrue(shown("starter2"));
    }

    @Test
    public void cityHighwayModeIsSentAndMarked() {
        openSettings();
        tap("City_Highway_Mode");
        tap("CH3");
        assertEquals(2, booster.cityHighwayMode);
        assertTrue(shown("city3"));
    }

    @Test
    public void volumeChangeModeIsSentAndMarked() {
        openSettings();
        tap("Volume_change");
        tap("Volume2");
        assertEquals(1, booster.volumeMode);
        assertTrue(shown("volume2"));
    }
}
