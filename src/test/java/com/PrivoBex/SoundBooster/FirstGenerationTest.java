/*
 * Connects a first-generation booster on protocol v1.0 that starts on profile 2. The first test
 * checks the values read during init, profile switching, the version texts in the download center
 * and the refusal of the PIN setting. The second test garbles the first init reply and checks that
 * init starts again.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;

import standin.Booster;

/** A first-generation booster, protocol v1.0, one byte a notification. */
public class FirstGenerationTest extends AppTestBase {
    private void startFirstGeneration(boolean garbled) {
        booster = new Booster();
        booster.firstGeneration = true;
        // When true, the booster's first init reply carries an unexpected byte after the values.
        booster.garbleNextInit = garbled;
        booster.currentProfile = 2;
        booster.powerOn();
        start();
        idle(3000);
    }

    @Test
    public void connectsOverV1AndShowsItsValues() {
        startFirstGeneration(false);
        assertEquals("v1.0", App.protocolVersion);
        String[] titles = booster.titles.split("&");
        for (int i = 1; i <= 5; i++) {
            assertEquals(titles[i - 1], text("id11" + i));
        }
        // The changing methods are stored with a trailing "&".
        assertEquals(booster.methods + "&", PrefsStore.getStringPref("changingMethodsList", false));
        assertTrue(activity.findViewById(R.id.id102).isSelected());
        // currentProfile 2 selects button id102 and shows profiles[1], because the profile numbers
        // start at 1 and the array indexes at 0.
        assertEquals(String.valueOf(booster.profiles[1][0]), text(R.id.seekArcProgress));
        tap(R.id.id103);
        assertEquals(3, booster.currentProfile);
        assertEquals(String.valueOf(booster.profiles[2][0]), text(R.id.seekArcProgress));

        openDrawerItem(6);
        assertEquals(string(R.string.dlcenter_booster_firmware) + string(R.string.infoWhenBLEv1), text(R.id.softwareVersionSoundboosterFW));
        assertEquals(string(R.string.dlcenter_ble_module_software) + "v1.0", text(R.id.softwareVersionBletooth));

        openDrawerItem(1);
        activity.findViewById(id("pinCell")).performClick();
        idle(300);
        // On this booster the PIN setting is refused, and the HUD shows the BLE update requirement
        // instead.
        assertEquals(string(R.string.updateRequirementBLE), hud());
    }

    @Test
    public void unexpectedByteAfterTheValuesRestartsTheInit() {
        startFirstGeneration(true);
        // Two init requests: the garbled reply is dropped and init is sent once more, after which
        // the first title reads normally.
        assertEquals(2, booster.initRequests);
        assertEquals(booster.titles.split("&")[0], text(R.id.id111));
    }
}
